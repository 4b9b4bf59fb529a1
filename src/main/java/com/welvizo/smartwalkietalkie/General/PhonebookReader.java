/*
 * Queries the contacts provider's phone rows and turns each row into a Member with a display name
 * and a number. needMobilePhone and flatNumber only set flags, so they have to be called before
 * getMemberList to take effect. Each call to getMemberList runs a fresh query and returns a new
 * list.
 */
package com.welvizo.smartwalkietalkie.General;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts as members with a name and a phone number.
 */
public class PhonebookReader {

    private final Context context;
    private boolean mobileOnly = false;
    private boolean digitsOnly = false;

    public PhonebookReader(Context context) {
        this.context = context;
    }

    /** 휴대폰 번호만 읽는다. */
    public void needMobilePhone() {
        mobileOnly = true;
    }

    /** 번호에서 숫자만 남긴다. */
    public void flatNumber() {
        digitsOnly = true;
    }

    public List<Member> getMemberList() {
        List<Member> list = new ArrayList<>();
        // The cursor is read by index, so this order fixes the name at 0, the number at 1 and the
        // type at 2.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        // A null cursor from the provider gives an empty list rather than an error.
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                // With mobileOnly set, rows of any other phone type are skipped; since rows are
                // per number, a contact with two mobile numbers still yields two members.
                if (mobileOnly && cursor.getInt(2) != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    continue;
                }
                Member member = new Member();
                member.name = cursor.getString(0);
                member.mobilePhone = cursor.getString(1);
                if (digitsOnly && member.mobilePhone != null) {
                    // Every non-digit is removed: 010-1234-5678 becomes 01012345678, and a leading
                    // plus sign is dropped too.
                    member.mobilePhone = member.mobilePhone.replaceAll("[^0-9]", "");
                }
                list.add(member);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }

    public static class Member implements Comparable<Member> {
        public String name;
        public String mobilePhone;

        @Override
        public int compareTo(Member other) {
            // String.valueOf turns a null name into the text "null", so a member without a name
            // sorts as if it were named null instead of throwing.
            return String.valueOf(name).compareTo(String.valueOf(other.name));
        }
    }
}
