/*
 * Builds the settings screen. Seven toggles mirror the PreferenceEntity held by
 * SharedPreferencesCache, and each click writes all of them back at once. The screen also shows
 * the nickname, the app version and the user picture. Changing the picture runs through activity
 * results: gallery or camera, then crop, then an upload through UsersOperator. A successful upload
 * updates the cached user, clears the image caches, redraws the picture and sends the user info
 * over the socket on a background thread. The fragment is retained across recreation, and each
 * time its view is destroyed it reports null to an optional completion listener.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.ImageLoaderInit;
import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Entities.PreferenceEntity;
import com.welvizo.smartwalkietalkie.General.TakeFromCameraAndGallery;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;
import com.welvizo.smartwalkietalkie.Users.NicknameChangeFragment;
import com.welvizo.smartwalkietalkie.Users.PrivacyPolicyFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PreferenceFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "PreferenceFragment";

    /**
     * The arguments bundle is empty; it is set so that getArguments never returns null for this
     * fragment.
     */
    public static PreferenceFragment newInstance() {
        PreferenceFragment fragment = new PreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called with null from onDestroyView, so the caller learns each time the screen's view goes
     * away.
     */
    OnCompleteListener onCompleteListener;
    /**
     * Created in onCreate, so isOwnRequest must not be called before onCreate has run. The
     * lifecycle hooks check it for null instead.
     */
    TakeFromCameraAndGallery mCameraPicture;

    /**
     * Lets the host activity decide whether a request code belongs to the camera and gallery
     * helper before it routes results here.
     */
    public boolean isOwnRequest(int requestCode) {
        return mCameraPicture.isRequested(requestCode);
    }

    String pathPictureFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCameraPicture = new TakeFromCameraAndGallery(this);
        pathPictureFile = getActivity().getCacheDir().toString() + "/" + "temp" + ".png";


        // A retained instance keeps these fields, including the helper and the listener, when the
        // activity is recreated; onCreate does not run again for it.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);


        // The picture loads asynchronously. The prefPhoto background is set only when loading
        // finishes, and nothing is drawn if the user has no picture.
        drawUserPicture(view);

        view.findViewById(R.id.prefHomeIb).setOnClickListener(this);
        view.findViewById(R.id.prefCloseIb).setOnClickListener(this);
        view.findViewById(R.id.prefBluetoothBt).setOnClickListener(this);
        view.findViewById(R.id.prefPhotoBt).setOnClickListener(this);
        view.findViewById(R.id.prefNicknameBt).setOnClickListener(this);
        view.findViewById(R.id.prefNoticeBt).setOnClickListener(this);
        view.findViewById(R.id.prefQuestionBt).setOnClickListener(this);
        view.findViewById(R.id.prefPeraonalAgreementBt).setOnClickListener(this);
        view.findViewById(R.id.prefLanguageBt).setOnClickListener(this);

        // Read once here. Each toggle gets this click handler, its checked state from this entity,
        // and an On or Off label to match.
        PreferenceEntity pe = SharedPreferencesCache.getPreference();

        final ToggleButton txtPttToggle = (ToggleButton) view.findViewById(R.id.prefPttToggleTb);
        final ToggleButton txtTTS = (ToggleButton) view.findViewById(R.id.prefTtsTb);
        final ToggleButton txtMySpeed = (ToggleButton) view.findViewById(R.id.prefMySpeedTb);
        final ToggleButton txtBeep = (ToggleButton) view.findViewById(R.id.prefBeepTb);
        final ToggleButton txtMemberChannel = (ToggleButton) view.findViewById(R.id.prefMemberChannelTb);
        final ToggleButton txtPhotoAnimation = (ToggleButton) view.findViewById(R.id.prefPhotoAnimationTb);
        final ToggleButton txtLocation = (ToggleButton) view.findViewById(R.id.prefLocationTb);

        txtPttToggle.setOnClickListener(this);
        txtPttToggle.setChecked(pe.pttBtnToggle);
        txtPttToggle.setText(pe.pttBtnToggle ? getString(R.string.btn_on) : getString(R.string.btn_off));

        txtTTS.setOnClickListener(this);
        txtTTS.setChecked(pe.tts);
        txtTTS.setText(pe.tts ? getString(R.string.btn_on) : getString(R.string.btn_off));

        txtMySpeed.setOnClickListener(this);
        txtMySpeed.setChecked(pe.showMySpeed);
        txtMySpeed.setText(pe.showMySpeed ? getString(R.string.btn_on) : getString(R.string.btn_off));

        txtBeep.setOnClickListener(this);
        txtBeep.setChecked(pe.beepOnFinishTalk);
        txtBeep.setText(pe.beepOnFinishTalk ? getString(R.string.btn_on) : getString(R.string.btn_off));

        txtMemberChannel.setOnClickListener(this);
        txtMemberChannel.setChecked(pe.joinedChannel);
        txtMemberChannel.setText(pe.joinedChannel ? getString(R.string.btn_on) : getString(R.string.btn_off));

        txtLocation.setOnClickListener(this);
        txtLocation.setChecked(pe.showAddress);
        txtLocation.setText(pe.showAddress ? getString(R.string.btn_on) : getString(R.string.btn_off));

        // photo animation is forced off when it is found switched on
        if (pe.showPhotoAnimation) {
            // Saving keeps the stored value equal to the toggle, which is shown off. A later click
            // can still switch it on through changePreferences.
            pe.showPhotoAnimation = false;
            SharedPreferencesCache.setPreference(pe);
        }
        txtPhotoAnimation.setOnClickListener(this);
        txtPhotoAnimation.setChecked(pe.showPhotoAnimation);
        txtPhotoAnimation.setText(pe.showPhotoAnimation ? getString(R.string.btn_on) : getString(R.string.btn_off));

        UserEntity currentUser = SharedPreferencesCache.getCurrentUser();

        String channelNickName = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
        if(channelNickName.isEmpty()){//if channelNickName is empty, Set to UserNickName because ChannelNickName is optional.
            channelNickName=currentUser.user_nickname;
        }
        ((TextView) view.findViewById(R.id.prefNicknameTv)).setText(channelNickName);

        PackageInfo pi = null;
        try {
            // The version name of the installed package is read from the package manager and shown
            // in prefVersionTv.
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        String version = pi.versionName;

        ((TextView) view.findViewById(R.id.prefVersionTv)).setText(version);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The helper restores its state from the same bundle here and again in
        // onViewStateRestored. The null checks cover calls made before onCreate has created it.
        if (mCameraPicture != null) {
            mCameraPicture.onRestoreInstanceState(savedInstanceState);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper saves its pending request state before the base class writes the fragment
        // state, so it can be restored after the process is recreated.
        if (mCameraPicture != null) {
            mCameraPicture.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (mCameraPicture != null)
            mCameraPicture.onRestoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This also runs when the home or close buttons remove the fragment, because removal
        // destroys the view.
        if (onCompleteListener != null)
            onCompleteListener.onComplete(null);
    }

    /**
     * Returns this, so the call can be chained after newInstance.
     */
    public PreferenceFragment setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Home and close do the same thing: they remove this fragment with a transaction. All
        // seven toggle IDs share changePreferences, which saves every toggle rather than only the
        // one clicked.
        switch (view.getId()) {
            case R.id.prefHomeIb:
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                break;
            case R.id.prefCloseIb:
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                break;
            case R.id.prefPhotoBt:
                getImageFromGallery();
                break;
            case R.id.prefNicknameBt:
                callNicknameFragment();
                break;
            case R.id.prefBluetoothBt:
                // The Bluetooth options open in a separate dialog, shown from this fragment's
                // manager and tagged with that dialog's TAG.
                DialogFragment newFragment = BluetoothSettingFragment.newInstance();
                newFragment.show(this.getFragmentManager(), BluetoothSettingFragment.TAG);
                break;
            case R.id.prefPttToggleTb:
            case R.id.prefTtsTb:
            case R.id.prefMySpeedTb:
            case R.id.prefPhotoAnimationTb:
            case R.id.prefLocationTb:
            case R.id.prefBeepTb:
            case R.id.prefMemberChannelTb:
                changePreferences(view);
                break;
            case R.id.prefNoticeBt:
                ((MainActivity) getActivity()).externalViewToOpenURL(getResources().getString(R.string.url_notice));
                break;
            case R.id.prefQuestionBt:
                ((MainActivity) getActivity()).externalViewToOpenURL(getResources().getString(R.string.url_question));
                break;
            case R.id.prefPeraonalAgreementBt:
                personalAgreements();
                break;
            case R.id.prefLanguageBt:
                showLanguageSetting();
                break;
        }
    }

    /**
     * show the change nickname setting fragment
     */
    public void callNicknameFragment() {
        (NicknameChangeFragment.newInstance().setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Object message) {
                ((TextView) getView().findViewById(R.id.prefNicknameTv)).setText(String.valueOf(message));
            }
        })).show(getFragmentManager(), "NicknameChangeFragment");
    }

    /**
     * get image from gallery
     */
    public void getImageFromGallery() {
        // getTempFile creates a new empty file in the cache directory on each call. Its path is
        // handed to the helper as the save target before the gallery intent starts.
        mCameraPicture.setSaveFilePath(getTempFile().toString());
        mCameraPicture.startIntentGallery();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WsLog.w(requestCode + "???" + resultCode);
        // Only successful results are handled. Cancelled or failed results from any request fall
        // through silently.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case TakeFromCameraAndGallery.REQUEST_GALLERY:// 사진 선택읍 선택하면 crop을 호출해준다.
                    try {
                        // call the standard crop action intent (the user device
                        // may not support it)
                        Uri uri = data.getData();
                        // Some gallery apps return no data URI, so the helper resolves one from
                        // the intent instead. The crop then asks for a square image at 200 × 200.
                        if (uri == null) {
                            uri = mCameraPicture.getResultUri(data);
                        }

                        // Double-brace initialisation: this anonymous HashMap subclass fills in
                        // the crop options inside its instance initialiser.
                        mCameraPicture.startIntentCrop(uri, new HashMap<String, Integer>() {
                            {
                                put("aspectX", 1);
                                put("aspectY", 1);
                                put("outputX", 200);
                                put("outputY", 200);
                            }
                        });
                    }
                    // respond to users whose devices do not support the crop
                    // action
                    catch (ActivityNotFoundException anfe) {
                        // display an error message
                        String errorMessage = "이미지가 올바르지 않습니다.";
                        Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                errorMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                case TakeFromCameraAndGallery.REQUEST_CAMERA:

                    // A camera result is cropped only when the helper resolves a URI. Null options
                    // leave the crop settings to the helper.
                    Uri uri = mCameraPicture.getResultUri(data);
                    if (uri != null) {
                        try {
                            // call the standard crop action intent (the user device
                            // may not support it)
                            mCameraPicture.startIntentCrop(uri, null);
                        }
                        // respond to users whose devices do not support the crop
                        // action
                        catch (ActivityNotFoundException anfe) {
                            // display an error message
                            String errorMessage = "이미지가 올바르지 않습니다.";
                            Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                    errorMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    break;

                case TakeFromCameraAndGallery.REQUEST_CROP:
                    // After cropping, the helper's temp file path is uploaded; uploadPicture
                    // handles a null path itself.
                    String path = mCameraPicture.getTempFile();
                    uploadPicture(path);

                    break;
                case TakeFromCameraAndGallery.REQUEST_CAMERA_UPLOAD:
                case TakeFromCameraAndGallery.REQUEST_GALLERY_UPLOAD:
                    // Both codes upload the file the resolved URI names. Nothing happens when it is
                    // null.
                    Uri resultUri = mCameraPicture.getResultUri(data);
                    if (resultUri != null) {
                        uploadPicture(resultUri.getPath());
                    }
                    break;

            }
        }
    }

    /**
     * upload a picture for a user
     *
     * @param path path to a picture
     */
    void uploadPicture(String path) {
        // A null path shows an invalid-image toast and returns before any upload starts.
        if (path == null) {
            Toast.makeText(getActivity(), "올바르지 않은 이미지입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The upload listener turns the JSON reply into either a success path that updates local
        // state or a network-failure toast.
        UsersOperator.uploadPicture(getActivity(), new File(path), new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onSuccess(String jsonMessage) {
                // A reply that parses but carries a code other than CodeOk goes to onFail, so the
                // user sees the same failure toast.
                ResponseMessageEntity resultmsg = new GsonBuilder().create().fromJson(jsonMessage, ResponseMessageEntity.class);
                if (resultmsg.code != ResponseCodes.CodeOk) {
                    onFail(jsonMessage);
                } else {
                    // On success, the reply's msg field holds the new picture name, which replaces
                    // the one in the cached user.
                    UserEntity currentUser = SharedPreferencesCache.getCurrentUser();
                    currentUser.user_picture = resultmsg.msg;

                    SharedPreferencesCache.setCurrentUser(currentUser);
                    ImageLoaderInit.initIfNeeded(BaseApplication.getApplication());
                    // Evicting both the memory and disk entries for the picture URL keeps a stale
                    // copy cached under the same URL from being drawn in place of the new upload.
                    MemoryCacheUtils.removeFromCache(GlobalVars.GetUserPictureFullPath(currentUser.user_picture), ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(GlobalVars.GetUserPictureFullPath(currentUser.user_picture), ImageLoader.getInstance().getDiskCache());
                    // Drawn only while the screen is still open.
                    if (getView() != null)
                        drawUserPicture(getView());

                    // sendUserInfo does socket I/O, so it runs on a new thread rather than the
                    // callback's thread. An IOException is only printed and is not reported to the
                    // user.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                SocketMediaControl.socketInstence().sendUserInfo();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

            }

            @Override
            public void onFail(String jsonMessage) {
                // Failure and error replies show the same network message, from the application,
                // as the screen may be closed by now.
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
                        BaseApplication.getApplication().getString(R.string.network_failure), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int type, String error) {
                // Errors show the same message as failures, so the user cannot tell the two apart.
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
                        BaseApplication.getApplication().getString(R.string.network_failure), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Save picture temporarily
     *
     * @param bitmap to be saved
     * @return a bitmap file
     */
    File saveBitmapTempFile(Bitmap bitmap) {
        // Writes the bitmap as PNG, which is lossless, so the quality value 90 has no effect. If
        // getTempFile returned null, the stream constructor throws, the catch absorbs it and null
        // is returned. A failed write returns the file anyway.
        File tempFile = getTempFile();

        OutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return tempFile;
    }

    private File getTempFile() {
        File cacheDir = getActivity().getCacheDir();
        File tempfile = null;
        try {
            // createTempFile inserts a unique string between "temp" and ".png", so every call
            // makes a distinct new empty file. On IOException the method returns null.
            tempfile = File.createTempFile("temp", ".png", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempfile;
    }

    /**
     * Change preference
     *
     * @param view the toggle button that was clicked
     */
    void changePreferences(View view) {
        // A ToggleButton flips its checked state before the click listener runs, so isChecked
        // already holds the new value here. The label is updated to match it.
        ToggleButton toggleButton = (ToggleButton) view;
        ((ToggleButton) view).setText(toggleButton.isChecked() ? getString(R.string.btn_on) : getString(R.string.btn_off));

        PreferenceEntity preference = SharedPreferencesCache.getPreference();
        // All seven toggles are read back and saved together, so the stored entity always equals
        // what the screen shows after any single click.
        preference.pttBtnToggle = ((ToggleButton) getView().findViewById(R.id.prefPttToggleTb)).isChecked();
        preference.tts = ((ToggleButton) getView().findViewById(R.id.prefTtsTb)).isChecked();
        preference.beepOnFinishTalk = ((ToggleButton) getView().findViewById(R.id.prefBeepTb)).isChecked();
        preference.showMySpeed = ((ToggleButton) getView().findViewById(R.id.prefMySpeedTb)).isChecked();
        preference.joinedChannel = ((ToggleButton) getView().findViewById(R.id.prefMemberChannelTb)).isChecked();
        preference.showPhotoAnimation = ((ToggleButton) getView().findViewById(R.id.prefPhotoAnimationTb)).isChecked();
        preference.showAddress = ((ToggleButton) getView().findViewById(R.id.prefLocationTb)).isChecked();

        SharedPreferencesCache.setPreference(preference);
    }


    /**
     * load a user's picture and display it on the view
     *
     * @param view the root view holding the picture
     */
    void drawUserPicture(final View view) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        // Nothing is drawn without a picture name. The image loader is set up first if needed, and
        // the loaded bitmap is set as the background of prefPhoto inside the view passed in.
        if (user.user_picture != null) {
            ImageLoaderInit.initIfNeeded(getActivity());
            ImageLoader.getInstance().loadImage(GlobalVars.GetUserPictureFullPath(user.user_picture), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, v, loadedImage);
                    (view.findViewById(R.id.prefPhoto)).setBackground(new BitmapDrawable(getResources(), loadedImage));
                }
            });
        }
    }

    /**
     * Display the dialog about the agreements security and privacy
     */
    void personalAgreements() {
        Bundle extras = new Bundle();
        // The "one button" flag is passed to the privacy dialog, which is then shown without a
        // title.
        extras.putBoolean("one button", true);
        PrivacyPolicyFragment dlg = new PrivacyPolicyFragment();
        dlg.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dlg.setArguments(extras);
        dlg.show(getFragmentManager(), "PersonalInformationAgreementFragment");
    }

    /**
     * Call the settings for the languages
     */
    void showLanguageSetting() {
        // Language changes happen in the system locale settings outside the app; this screen does
        // not learn the result.
        Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
        startActivity(intent);
    }
}
