/*
 * Shows a password dialog for a locked channel. newInstance stores the channel as a serializable
 * argument, and onCreateView reads it back for the title and routes both buttons to onClick. The
 * OK button goes through checkPassword, which compares the typed text with the channel's stored
 * password. The listener has to be set with setOnCompleteListener before OK is pressed for it to
 * receive the channel; the setter returns this so it can be chained onto newInstance.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.R;

/**
 * Asks the password of a locked channel. The right one dismisses the dialog and reports the channel
 * through onCompleteListener; a wrong or empty one shows a toast and the dialog stays.
 * The caller sets the style.
 */
public class ChannelPasswordFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "ChannelPasswordFragment";
    private static final String ARG_CHANNEL = "channel";

    /**
     * Package-visible and null until set; while it is null, a correct password only dismisses the
     * dialog.
     */
    OnCompleteListener onCompleteListener;

    public static ChannelPasswordFragment newInstance(ChannelsEntity channel) {
        ChannelPasswordFragment fragment = new ChannelPasswordFragment();
        Bundle args = new Bundle();
        // The channel lives in the arguments rather than a field, so onCreateView and
        // checkPassword each read it back from the same Bundle, and the framework restores it when
        // the fragment is recreated.
        args.putSerializable(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_channel_password, container, false);

        ChannelsEntity channel = (ChannelsEntity) getArguments().getSerializable(ARG_CHANNEL);
        ((TextView) view.findViewById(R.id.cpTitleTv)).setText(channel.channel_number + ":" + channel.channel_title);

        view.findViewById(R.id.cpCancelBt).setOnClickListener(this);
        view.findViewById(R.id.cpOkBt).setOnClickListener(this);

        return view;
    }

    public ChannelPasswordFragment setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cpCancelBt:
                dismiss();
                break;
            case R.id.cpOkBt:
                checkPassword();
                break;
            default:
                break;
        }
    }

    void checkPassword() {
        ChannelsEntity channel = (ChannelsEntity) getArguments().getSerializable(ARG_CHANNEL);
        // getView is the view returned by onCreateView, so this lookup relies on the dialog's view
        // existing, which holds while its buttons can be clicked.
        EditText passwordEt = (EditText) getView().findViewById(R.id.cpPasswordEt);
        String password = passwordEt.getText().toString();

        // The isEmpty test refuses an empty entry even when the channel's stored password is
        // itself empty.
        if (password.isEmpty() || !password.equals(channel.channel_pw)) {
            // The field is cleared and refocused so the user can retype at once, and returning
            // early keeps the dialog open.
            passwordEt.setText("");
            Toast.makeText(getActivity(), "비밀번호가 맞지 않습니다.", Toast.LENGTH_SHORT).show();
            passwordEt.requestFocus();
            return;
        }

        // dismiss runs before the callback, so the listener runs with the dialog already closing.
        dismiss();
        if (onCompleteListener != null)
            onCompleteListener.onComplete(channel);
    }
}
