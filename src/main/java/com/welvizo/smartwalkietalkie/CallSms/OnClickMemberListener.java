/*
 * Callback through which CallSmsListAdapter hands the tapped phonebook member to whoever owns the
 * list.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import com.welvizo.smartwalkietalkie.General.PhonebookReader;

public interface OnClickMemberListener {
    public void onClick(PhonebookReader.Member member);
}
