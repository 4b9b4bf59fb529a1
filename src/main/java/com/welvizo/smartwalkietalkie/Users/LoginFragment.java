/*
 * Login dialog that prefills the phone number and password from the cached current user and sends
 * them with UsersOperator.login. The reply's JSON message is decoded. An OK code with a nonzero
 * user id stores the user and the auto-login choice, reports success through the
 * DialogDismissListener and closes the dialog. Other replies show an error toast or an alert, and
 * one alert shuts the app down. Cancelling the dialog or pressing its cancel button finishes the
 * host activity.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.DialogDismissListener;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Key passed to the dismiss listener's setValue, with true, after a successful login.
     */
    public static final String KeyResultOk = "KeyResultOk";
    public static final String TAG = "LoginFragment";

    /**
     * Set by the host through setDismissListener and may stay null, so each use is null-checked.
     */
    DialogDismissListener onDismissListener;
    EditText phoneEt, passEt;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        // The arguments stay empty; nothing in this class reads them.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_login, container, false);
        v.findViewById(R.id.loginCancelBt).setOnClickListener(this);
        v.findViewById(R.id.loginLoginBt).setOnClickListener(this);
        v.findViewById(R.id.loginRegisterBt).setOnClickListener(this);

        phoneEt = (EditText) v.findViewById(R.id.loginPhonenumberEt);
        passEt = (EditText) v.findViewById(R.id.loginPasswordEt);

        // A successful login saves the entered password with the user, so after one both fields
        // come back filled.
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        phoneEt.setText(user.user_phone_number);
        passEt.setText(user.user_pw);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(android.view.View view) {
        switch (view.getId()) {
            case R.id.loginCancelBt:
                // Closes the whole host activity, not just the dialog.
                getActivity().finish();
                break;
            case R.id.loginRegisterBt:
                showRegisterDialog();
                break;
            case R.id.loginLoginBt:
                login();
                break;
        }
    }

    void login() {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        String phone = ((EditText) getView().findViewById(R.id.loginPhonenumberEt)).getText().toString();
        String password = ((EditText) getView().findViewById(R.id.loginPasswordEt)).getText().toString();
        // The entered values overwrite the fields of the object returned by getCurrentUser before
        // it is sent.
        user.user_phone_number = phone;
        user.user_pw = password;
        UsersOperator.login(user, new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Empty or unparseable replies and unknown codes go to onError with 404, which
                // shows the generic network error toast whatever the code.
                if (result == null || result.equals("")) {
                    onError(404, result);
                    return;
                }
                ResponseMessageEntity res = ResponseMessageEntity.parse(result);
                if (res == null) {
                    onError(404, result);
                    return;
                }
                switch(res.code){
                    case ResponseCodes.CodeOk:
                        // Auto-login is stored as the string true or false under the AutoLogin
                        // key.
                        CheckBox cb = (CheckBox) getView().findViewById(R.id.loginAutoLoginCb);
                        if(cb.isChecked()) {
                            SharedPreferencesCache.setData("AutoLogin", "true");
                        } else {
                            SharedPreferencesCache.setData("AutoLogin", "false");
                        }
                        Gson gs = new Gson();
                        // The msg field carries the user as JSON; the typed password is copied
                        // onto it so the cached user keeps it for the next prefill.
                        UserEntity resultUser = gs.fromJson(res.msg, UserEntity.class);
                        resultUser.user_pw = user.user_pw;
                        // A reply user with id 0 is rejected as error 202 and ends in the same
                        // error toast, before anything is cached.
                        if(resultUser.id == 0) {
                            onError(202, result);
                            return;
                        }
                        SharedPreferencesCache.setCurrentUser(resultUser);
                        // A dialog the system recreated has no listener.
                        if (onDismissListener != null)
                            onDismissListener.setValue(KeyResultOk, true);
                        dismiss();
                        return;
                    // Code 405 shows a non-cancellable alert whose only button closes both dialogs
                    // and calls BaseApplication.destroyApp.
                    case 405:
                        AlertDialog.Builder build = new AlertDialog.Builder(LoginFragment.this.getActivity());
                        build.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LoginFragment.this.dismiss();
                                BaseApplication.destroyApp();
                            }
                        });
                        build.setCancelable(false);
                        build.setMessage("앱을 실행할 수 없습니다.");
                        build.show();
                        break;
                    // For CodeSelectNone the alert keeps the login dialog open and returns focus
                    // to the phone field.
                    case ResponseCodes.CodeSelectNone:
                        AlertDialog.Builder build2 = new AlertDialog.Builder(LoginFragment.this.getActivity());
                        build2.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                phoneEt.requestFocus();
                            }
                        });
                        build2.setMessage("전화번호나 비밀번호가 잘못되었습니다.");
                        build2.show();
                        break;
                    default:
                        onError(404, result);
                        break;
                }
            }

            @Override
            public void onFail(String result) {
                // onFail uses the network_failure text and onError uses network_error; both toast
                // through the application context, so they do not depend on this dialog's
                // activity.
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(), getString(R.string.network_failure), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int code, String result) {
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog also finishes the host activity, the same as the cancel button.
        getActivity().finish();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears about every dismissal, successful or not, before the base class
        // handles it; success is told apart by the earlier setValue call.
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    void showRegisterDialog() {
        // Shown on top without a title under this class's TAG; the login dialog stays open beneath
        // it.
        RegisterFragment fragment = RegisterFragment.newInstance();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.show(getFragmentManager(), TAG);
    }

    /**
     * Must be set before the dialog is shown for the host to receive the result.
     */
    public void setDismissListener(DialogDismissListener listener) {
        onDismissListener = listener;
    }
}
