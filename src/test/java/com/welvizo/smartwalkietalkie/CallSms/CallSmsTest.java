/*
 * Checks the contact picker and SMS invitation end to end. A content provider serves four phone
 * numbers, and a registered user starts in a channel that has a stored nickname. The test opens
 * the picker from the talk screen and asserts which rows are listed and how the search box filters
 * them. It then picks a row, checks the invitation text in the confirm dialog, and checks the SMS
 * intent that agreeing starts.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CallSmsTest extends AppTestBase {

    @Test
    public void contactsAreListedSearchedAndInvitedBySms() throws Exception {
        // Registers Contacts under the contacts authority so the app's phone query reaches its
        // rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        storeAutoLogin(register("01060000001", "me"));
        ChannelsEntity channel = createChannel(601, "sms");
        // The channel nickname appears in the invitation as "(boss)" after the user's nickname.
        SharedPreferencesCache.setChannelNickname("" + channel.id, "boss");
        startTalkScreen(channel);
        runUntil("channel joined", 10000, () -> GlobalVars.ChannelId.equals("" + channel.id));

        // Mobile numbers only, digits only, ordered by name; the search box filters by name or number.
        activity.findViewById(R.id.tkCallSmsBt).performClick();
        DialogFragment list = shown(activity, CallSmsListFragment.class, 5000);
        RecyclerView rows = list.getDialog().findViewById(R.id.itemlist_list);
        EditText search = list.getDialog().findViewById(R.id.itemlist_search);
        // The home number is absent, and "+82 10-9876-5432" shows as 821098765432 once every
        // non-digit is removed.
        assertEquals(Arrays.asList("Bob 821098765432", "김철수 01022223333", "홍길동 01012345678"), rows(rows));
        // Searching "2222" leaves only the row whose number contains it, and clearing the box
        // brings all three back.
        search.setText("2222");
        assertEquals(Arrays.asList("김철수 01022223333"), rows(rows));
        search.setText("길동");
        assertEquals(Arrays.asList("홍길동 01012345678"), rows(rows));
        search.setText("");
        assertEquals(3, rows(rows).size());

        // Picking a contact shows the invitation; agreeing opens the SMS app with it.
        rows.getChildAt(1).performClick();
        DialogFragment confirm = shown(activity, CallSmsConfirmDialog.class, 5000);
        assertFalse(list.isAdded());
        // Expected text built from the app name, the user's nickname, the channel nickname, the
        // channel id and the channel title.
        String invitation = "[" + activity.getString(R.string.app_name) + "] \nme (boss) 님의 호출: \n" + channel.id + " - sms";
        assertEquals(invitation, ((TextView) confirm.getDialog().findViewById(R.id.callsmsContentsTxt)).getText().toString());
        confirm.getDialog().findViewById(R.id.okBtn).performClick();
        // Agreeing starts an ACTION_VIEW on an sms: URI with the invitation in the sms_body extra.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:01022223333", sms.getDataString());
        assertEquals(invitation, sms.getStringExtra("sms_body"));
    }

    /** The rows on screen as "name number". */
    private static List<String> rows(RecyclerView rows) throws InterruptedException {
        // Lets the main looper lay out the list after a search change before its rows are read.
        runFor(100);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.smsNameTxt)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.smsPhoneTxt)).getText());
        return shown;
    }

    /** The phone's contacts as ContactsContract serves its phone numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * The rows cover a home number, a number with a country code, and numbers written with
         * dashes or spaces.
         */
        static final Object[][] people = {
                {"홍길동", "010-1234-5678", Phone.TYPE_MOBILE},
                {"Alice", "02-555-0000", Phone.TYPE_HOME},
                {"Bob", "+82 10-9876-5432", Phone.TYPE_MOBILE},
                {"김철수", "010 2222 3333", Phone.TYPE_MOBILE}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            for (Object[] person : people) cursor.addRow(person);
            // Any other URI gets null, so only the phone-number query sees these rows.
            return Phone.CONTENT_URI.equals(uri) ? cursor : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
