/*
 * Checks the talk screen's members button and member count against the test server. Before
 * joining, the button only shows a toast and opens no list. After joining, the count follows an
 * OtherMember's arrival and departure, and the list dialog names both members. A second test cuts
 * the input of the app's chat socket and checks that the next members request still opens the
 * list.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.support.v7.widget.RecyclerView;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;
import com.welvizo.smartwalkietalkie.Users.UsersInChannelFragment;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ChannelMembersTest extends AppTestBase {

    @Test
    public void membersButtonListsTheChannelAndTheCountFollowsArrivalsAndDepartures() throws Exception {
        storeAutoLogin(register("01020000011", "첫째"));
        ChannelsEntity channel = createChannel(5511, "동호회");
        startTalkScreen(null);

        // Without a channel the button only asks to join one.
        view(R.id.tkUsersCounterBt).performClick();
        runFor(500);
        assertEquals("채널에 입장해주세요", toast());
        assertNull(activity.getFragmentManager().findFragmentByTag("UsersInChannelFragment"));

        talk.joinChannel(channel);
        // The count must read 1 before the second member connects; otherwise the later wait for 2
        // would not prove an arrival.
        waitForMembers(1);
        // Try-with-resources closes both of the member's sockets when the block ends, and that is
        // the departure the final wait for 1 checks.
        try (OtherMember second = new OtherMember(99, "둘째", channel)) {
            waitForMembers(2);

            view(R.id.tkUsersCounterBt).performClick();
            UsersInChannelFragment list = shown(activity, UsersInChannelFragment.class, 5000);
            RecyclerView rows = (RecyclerView) list.getDialog().findViewById(R.id.listsListview);
            // Rows are read once both are laid out, and names go into a set, so the row order does
            // not matter.
            runUntil("rows", 3000, () -> rows.getChildCount() == 2);
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < rows.getChildCount(); i++)
                names.add(text(rows.getChildAt(i), R.id.ucNametxt));
            assertEquals(Set.of("첫째", "둘째"), names);

            list.getDialog().findViewById(R.id.listsCloseBt).performClick();
            runFor(300);
            assertNull(activity.getFragmentManager().findFragmentByTag("UsersInChannelFragment"));
        }
        waitForMembers(1);
    }

    @Test
    public void aDroppedChatConnectionIsOpenedAndReadAgainByTheNextOp() throws Exception {
        storeAutoLogin(register("01020000012", "첫째"));
        ChannelsEntity channel = createChannel(5512, "재접속");
        try (OtherMember second = new OtherMember(99, "둘째", channel)) {
            startInChannel(channel, second);
            waitForMembers(2);
            // Shutting down the chat socket's input ends the app's reads on it, and the
            // network-restart alert must follow.
            SocketMediaControl.socketInstence().getChatSocket().shutdownInput();
            waitAlert(activity.getString(R.string.restart_cause_network));

            // The members button's op opens the sockets again, and its reply is read.
            view(R.id.tkUsersCounterBt).performClick();
            shown(activity, UsersInChannelFragment.class, 5000);
        }
    }
}
