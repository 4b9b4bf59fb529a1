package com.welvizo.smartwalkietalkie.Channels;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.TalkScreenTestBase;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChannelPasswordTest extends TalkScreenTestBase {

    @Test
    public void lockedChannelAsksItsPasswordUntilOneJoinSucceeds() throws Exception {
        UserEntity me = storeNewUser("01020000003", "tester");
        ChannelsEntity channel = createChannel(me, 503, "locked", "4321");
        TalkieFragment talkie = startTalkScreen();

        pickFirstChannel(talkie);
        DialogFragment password = (DialogFragment) talkie.getFragmentManager().findFragmentByTag("ChannelPasswordFragment");
        typePassword(password, "1111");
        assertEquals("비밀번호가 맞지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(password.getDialog().isShowing());
        assertEquals("", GlobalVars.ChannelId);

        typePassword(password, "4321");
        runUntil("joined", 10000, () -> GlobalVars.ChannelId.equals("" + channel.id));
        runFor(200);
        assertFalse(password.isAdded());
        assertNull(talkie.getFragmentManager().findFragmentByTag("ChannelListFragment"));
        assertEquals("채널 503", ((TextView) talkie.getView().findViewById(R.id.tkChannelsBt)).getText().toString());

        // Joined once with the password: the next join asks no more.
        int toasts = ShadowToast.shownToastCount();
        pickFirstChannel(talkie);
        assertNull(talkie.getFragmentManager().findFragmentByTag("ChannelPasswordFragment"));
        runUntil("joined again", 10000, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("503:locked에 연결되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    static void pickFirstChannel(TalkieFragment talkie) throws InterruptedException {
        talkie.getView().findViewById(R.id.tkChannelsBt).performClick();
        runUntil("channel list", 5000, () -> talkie.getFragmentManager().findFragmentByTag("ChannelListFragment") != null);
        DialogFragment list = (DialogFragment) talkie.getFragmentManager().findFragmentByTag("ChannelListFragment");
        RecyclerView rows = list.getView().findViewById(R.id.itemlist_list);
        runUntil("channel rows", 10000, () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        runFor(300);
    }

    static void typePassword(DialogFragment password, String text) throws InterruptedException {
        ((EditText) password.getView().findViewById(R.id.cpPasswordEt)).setText(text);
        password.getView().findViewById(R.id.cpOkBt).performClick();
        runFor(200);
    }
}
