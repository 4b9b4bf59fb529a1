/*
 * Drives the profile photo flow end to end on the talk screen's preferences: the photo button
 * starts an image pick, the picked URI goes to a square crop into a cache file, and the crop or
 * gallery result uploads that file. The test writes the cropped PNG itself, toggles the stored
 * user's ifkey between a wrong and the real value to get a refused or an accepted upload, and
 * checks the toast, the stored user_picture and the server's copy. The last two uploads are
 * answered after the preferences screen has been closed.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.TakeFromCameraAndGallery;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Talkie.PreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PhotoTest extends AppTestBase {

    @Test
    public void photoIsPickedCroppedUploadedAndShownFromTheServer() throws Exception {
        // The returned user is changed and stored again below, so the next upload carries
        // whichever ifkey it holds.
        UserEntity me = storeAutoLogin(register("01020000041", "사진맨"));
        startTalkScreen(null);
        PreferenceFragment prefs = openPreferences();
        // Kept so a later wait can detect by reference that the background was replaced.
        Drawable empty = view(R.id.prefPhoto).getBackground();

        view(R.id.prefPhotoBt).performClick();
        // Takes the recorded start-for-result request, so the next call of this method returns the
        // crop request, not the pick again.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The picked picture is cropped square into a file of the app's cache.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(200, crop.getIntExtra("outputY", 0));
        // Nothing performs the crop here, so the test writes the picture itself into the
        // EXTRA_OUTPUT file.
        File saved = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(activity.getCacheDir(), saved.getParentFile());
        // 200 by 200 matches outputY, which is why the shown bitmap's width is expected to be 200.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A server that refuses the upload leaves the picture as it was.
        String key = me.ifkey;
        me.ifkey = "wrong";
        // Writing the user back is what makes the changed key reach the upload.
        SharedPreferencesCache.setCurrentUser(me);
        // The crop result carries no data intent, because the picture is read from the output
        // file.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        waitToast(activity.getString(R.string.network_failure));
        // A refused upload must not set user_picture.
        assertNull(SharedPreferencesCache.getCurrentUser().user_picture);

        me.ifkey = key;
        SharedPreferencesCache.setCurrentUser(me);
        // Delivered straight to the fragment with the crop request code, which bypasses the
        // activity's result dispatch.
        prefs.onActivityResult(TakeFromCameraAndGallery.REQUEST_CROP, Activity.RESULT_OK, null);
        // The upload runs asynchronously, so this polls for up to 10000 ms until a name is stored.
        runUntil("uploaded", 10000, () -> SharedPreferencesCache.getCurrentUser().user_picture != null);
        try (InputStream in = new URL(GlobalVars.GetUserPictureFullPath(SharedPreferencesCache.getCurrentUser().user_picture)).openStream()) {
            // Byte equality shows the file went up unchanged and the stored name points to it.
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }
        runUntil("photo shown", 10000, () -> view(R.id.prefPhoto).getBackground() != empty);
        Bitmap shown = ((BitmapDrawable) view(R.id.prefPhoto).getBackground()).getBitmap();
        assertEquals(200, shown.getWidth());

        // A picture handed back as it is goes up from the file its URI names, also when the
        // screen is closed before the server answers.
        String first = SharedPreferencesCache.getCurrentUser().user_picture;
        prefs.onActivityResult(TakeFromCameraAndGallery.REQUEST_GALLERY_UPLOAD, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        view(R.id.prefCloseIb).performClick();
        // Runs the close transaction now, so the fragment is gone before the server answers.
        activity.getFragmentManager().executePendingTransactions();
        runUntil("uploaded after closing", 10000, () -> !first.equals(SharedPreferencesCache.getCurrentUser().user_picture));
        // Leaves a second for work that follows the answer before the key is changed again.
        runFor(1000);

        // A refusal that comes after closing only shows the error.
        me.ifkey = "wrong";
        SharedPreferencesCache.setCurrentUser(me);
        // Clears earlier toasts, so the next wait cannot match the first failure message.
        ShadowToast.reset();
        // A new preferences fragment is opened, because the previous one was closed.
        openPreferences().onActivityResult(TakeFromCameraAndGallery.REQUEST_GALLERY_UPLOAD, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        view(R.id.prefCloseIb).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // The failure message still appears although its fragment is no longer shown.
        waitToast(activity.getString(R.string.network_failure));
    }
}
