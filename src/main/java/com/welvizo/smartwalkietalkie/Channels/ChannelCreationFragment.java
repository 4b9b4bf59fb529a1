/*
 * Collects a channel number, title and password in a dialog, checks them locally, and submits them
 * through ChannelsOperator.create. The server's reply decides the outcome. A success carries the
 * new channel's ID as text, which is written into the entity before it is passed to the listener
 * set with setOnCompleteLister, and the dialog then closes. Replies arrive later through an
 * HttpRequestAsync callback, possibly after the dialog is gone, so the toasts there use the
 * application context.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.R;

public class ChannelCreationFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "RegisterFragment";

    /**
     * Optional; when it is null, a created channel only produces a toast and is not reported
     * anywhere.
     */
    OnClickChannelChangeListener onCompleteListener;

    public static ChannelCreationFragment newInstance() {
        ChannelCreationFragment fragment = new ChannelCreationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_create_channel, container, false);

        view.findViewById(R.id.ccCancelBt).setOnClickListener(this);
        view.findViewById(R.id.ccOkBt).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ccCancelBt:
                dismiss();
                break;
            case R.id.ccOkBt:
                create();
                break;
            default:
                break;
        }
    }

    void create() {
        final EditText numberEt = (EditText) getView().findViewById(R.id.ccNumber);
        // Fewer than three characters is rejected before any parsing.
        if (numberEt.getText().length() < 3) {
            Toast.makeText(getActivity(), "채널번호를 입력해주세요", Toast.LENGTH_SHORT).show();
            numberEt.requestFocus();
            return;
        }
        long number = Long.parseLong(numberEt.getText().toString());
        // Length alone is not enough: "100" parses to 100 and "099" to 99, and both are cleared
        // and refused, so only numbers from 101 upward go on.
        if (number <= 100) {
            numberEt.setText("");
            Toast.makeText(getActivity(), "채널번호를 입력해주세요", Toast.LENGTH_SHORT).show();
            numberEt.requestFocus();
            return;
        }
        EditText titleEt = (EditText) getView().findViewById(R.id.ccTitle);
        String title = titleEt.getText().toString();
        // The title needs at least two characters. The password has no check, so an empty one is
        // accepted, and ChannelListAdapter then shows the channel without its lock icon.
        if (title.length() < 2) {
            Toast.makeText(getActivity(), "채널명을 입력해주세요.", Toast.LENGTH_SHORT).show();
            titleEt.requestFocus();
            return;
        }
        final EditText passwordEt = (EditText) getView().findViewById(R.id.ccPassword);
        String password = passwordEt.getText().toString();
        final ChannelsEntity channel = new ChannelsEntity();
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = password;
        ChannelsOperator.create(channel, new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // A null or empty reply is handled like an unknown one and sent to onError.
                if (result == null || result.equals("")) {
                    onError(404, result); // not found
                }
                else {
                    Gson gson = new Gson();
                    ResponseMessageEntity res = gson.fromJson(result, ResponseMessageEntity.class);

                    if (res == null) {
                        onError(404, result); // not found
                    }
                    else {
                        switch (res.code) {
                            case ResponseCodes.CodeOk:
                                // On success the message field holds the new channel ID as decimal
                                // text; an ID of zero or less is still treated as a failure and
                                // reported with code 202.
                                int channelId = Integer.parseInt(res.msg);
                                if (channelId > 0) {
                                    Toast.makeText(BaseApplication.getApplication().getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG).show();
                                    if (onCompleteListener != null)  {
                                        // The ID from the server is copied into the local entity
                                        // so the listener gets a channel it can actually switch
                                        // to.
                                        channel.id = channelId;
                                        onCompleteListener.changeChannel(channel);
                                    }
                                    // The dialog closes only here; every other outcome leaves it
                                    // open so the user can correct the input.
                                    dismiss();
                                }
                                else {
                                    onError(202, result);
                                }
                                break;
                            case ResponseCodes.CodeInsertionExist:
                                // A dialog closed in the meantime has nothing to ask.
                                if (getActivity() == null)
                                    break;
                                // The number is already taken, so an alert asks for another one
                                // and puts focus back on the number field once it is closed.
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        numberEt.requestFocus();
                                    }
                                });
                                alert.setMessage(getString(R.string.InputAnother));
                                alert.show();
                                break;
                            default:
                                // Any code not handled above ends up as the generic error toast.
                                onError(404, result);
                        }
                    }
                }
            }

            @Override
            public void onFail(String result) {
                // The application's strings, as the dialog may be closed by now.
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(), BaseApplication.getApplication().getString(R.string.network_failure), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int code, String result) {
                // The code and reply text are not shown, so every error path gives the user the
                // same message.
                Toast.makeText(BaseApplication.getApplication().getApplicationContext(), BaseApplication.getApplication().getString(R.string.network_error) , Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setOnCompleteLister(OnClickChannelChangeListener onCompleteLister) {
        this.onCompleteListener = onCompleteLister;
    }
}
