/*
 * Drives the talk screen through joining a password-locked channel. pickFirstChannel opens the
 * channel list and taps its first row, which for a locked channel brings up the password dialog,
 * and typePassword fills in and submits that dialog. The test checks three things: a wrong
 * password keeps the dialog open and leaves GlobalVars.ChannelId empty; the right one joins and
 * closes both dialogs; and a second join of the same channel shows no dialog at all.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChannelPasswordTest extends AppTestBase {

    @Test
    public void lockedChannelAsksItsPasswordUntilOneJoinSucceeds() throws Exception {
        storeAutoLogin(register("01020000003", "tester"));
        ChannelsEntity channel = createChannel(503, "locked", "4321");
        startTalkScreen(null);

        pickFirstChannel(talk);
        // The dialog is looked up by its tag straight after the tap, so pickFirstChannel's closing
        // pause must leave time for it to be added.
        DialogFragment password = (DialogFragment) talk.getFragmentManager().findFragmentByTag("ChannelPasswordFragment");
        typePassword(password, "1111");
        assertEquals("비밀번호가 맞지 않습니다.", toast());
        assertTrue(password.getDialog().isShowing());
        assertEquals("", GlobalVars.ChannelId);

        typePassword(password, "4321");
        // The channel id is set asynchronously once the server accepts the password, so this polls
        // instead of asserting at once; the following short run lets both dialogs finish closing.
        runUntil("joined", 10000, () -> GlobalVars.ChannelId.equals("" + channel.id));
        runFor(200);
        assertFalse(password.isAdded());
        assertNull(talk.getFragmentManager().findFragmentByTag("ChannelListFragment"));
        assertEquals("채널 503", text(talk.getView(), R.id.tkChannelsBt));

        // Joined once with the password: the next join asks no more.
        int toasts = ShadowToast.shownToastCount();
        pickFirstChannel(talk);
        assertNull(talk.getFragmentManager().findFragmentByTag("ChannelPasswordFragment"));
        // No dialog appears on a repeat join, so the wait is on the toast count rising above the
        // value taken just before it, which singles out the join's own toast.
        runUntil("joined again", 10000, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("503:locked에 연결되었습니다.", toast());
    }

    static void pickFirstChannel(TalkieFragment talk) throws InterruptedException {
        talk.getView().findViewById(R.id.tkChannelsBt).performClick();
        DialogFragment list = shown(talk.getActivity(), ChannelListFragment.class, 5000);
        RecyclerView rows = list.getView().findViewById(R.id.itemlist_list);
        // Rows are bound asynchronously after the list is shown, so child 0 only exists once this
        // wait ends.
        runUntil("channel rows", 10000, () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        runFor(300);
    }

    static void typePassword(DialogFragment password, String text) throws InterruptedException {
        type(password.getView(), R.id.cpPasswordEt, text);
        click(password.getView(), R.id.cpOkBt);
        // The short run lets the click's handling and any toast post before the caller checks
        // them.
        runFor(100);
    }
}
