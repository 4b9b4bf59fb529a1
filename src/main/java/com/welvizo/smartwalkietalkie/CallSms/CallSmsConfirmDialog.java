/*
 * Shows the text of a call message for the current channel and, once the user agrees, opens the
 * device's messaging app addressed to one phonebook member with that text filled in. The member
 * must be passed in through setMember before the dialog is shown. onCreateView builds the message
 * from the current user and the global channel fields and keeps it. onClick sends that same stored
 * text, so what the user confirms is exactly what the draft contains.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.ObjectRecursivelyInfo;
import com.welvizo.smartwalkietalkie.General.PhonebookReader;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

public class CallSmsConfirmDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "CallSmsConfirmDialog";

    Button btnAgree;
    Button btnCancel;
    TextView smsContentsTxt;

    /**
     * Set by the list that opens this dialog; if it stays null, agreeing simply closes the dialog.
     */
    PhonebookReader.Member member;

    String message ;

    public void setMember(PhonebookReader.Member member) {
        this.member = member;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_callsms_confirm, container, false);

        smsContentsTxt = (TextView) v.findViewById(R.id.callsmsContentsTxt);

        btnAgree = (Button) v.findViewById(R.id.okBtn);
        btnCancel = (Button) v.findViewById(R.id.cancelBtn);

        btnAgree.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        UserEntity user =  SharedPreferencesCache.getCurrentUser();

        // Logging the user's fields is only diagnostic, so a failure while rendering them is
        // printed and otherwise ignored.
        try {
            WsLog.i(ObjectRecursivelyInfo.toStringRecursive(user));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A nickname saved for this channel wins; an empty one falls back to the account's own
        // nickname.
        String nick = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
        if (nick.isEmpty()) {
            nick = user.user_nickname;
        }

        // Stored in a field so that onClick puts into the SMS body the same text the user is
        // looking at.
        message = "["+ getString(R.string.app_name) + "] \n" + user.user_name + " (" + nick + ") 님의 호출: \n" + GlobalVars.ChannelId + " - " + GlobalVars.ChannelTitle;

        smsContentsTxt.setText(message);
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnCancel.getId()){
            dismiss();
        }
        else if(v.getId() == btnAgree.getId()){

            // Without a member or a mobile number there is no recipient, so the dialog just closes
            // and nothing is launched.
            if (member != null && member.mobilePhone != null) {
                // An "sms:" URI plus the "sms_body" extra asks the messaging app for a draft to
                // that number with the message prefilled; the user still sends it there.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + member.mobilePhone));
                intent.putExtra("sms_body", message);
                startActivity(intent);
                dismiss();

            }
            else {
                dismiss();
            }
        }
    }
}
