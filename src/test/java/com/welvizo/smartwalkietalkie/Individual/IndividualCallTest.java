/*
 * Tests one-to-one calls between the logged-in user and OtherMember, a scripted chat-socket peer
 * joined to the same group channel. pickMember opens the member dialog, waits for both rows, taps
 * the call button on the row with the given nickname, and waits for the dialog to close. Picking
 * oneself only shows a toast and keeps the group channel. Picking the other sends op 52 with the
 * private id "i<caller>_<callee>", and the app moves there. When the peer sends its own op 52
 * naming us in indiUid, the app follows into the peer's id.
 */
package com.welvizo.smartwalkietalkie.Individual;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class IndividualCallTest extends AppTestBase {

    @Test
    public void oneToOneCallSwitchesToThePrivateChannelBothWays() throws Exception {
        UserEntity me = storeAutoLogin(register("01020000004", "tester"));
        ChannelsEntity channel = createChannel(504, "group");
        String cid = "" + channel.id;
        OtherMember other = new OtherMember(99, "other", channel);
        startInChannel(channel, other);

        pickMember(talk, "tester");
        assertEquals("본인입니다", toast());
        assertEquals(cid, GlobalVars.ChannelId);

        pickMember(talk, "other");
        // The peer waits for the app's op 52, whose cid and user fields are checked below.
        JsonObject call = other.await(52);
        // The caller's id comes first: for me.id 5 this gives "i5_99".
        String mine = "i" + me.id + "_99";
        // Ids that run together the same way still give different private channels.
        assertNotEquals(IndividualClass.buildChannelId(1, 23), IndividualClass.buildChannelId(12, 3));
        assertEquals(mine, call.get("cid").getAsString());
        assertEquals(me.id, call.getAsJsonObject("user").get("id").getAsLong());
        assertEquals(mine, GlobalVars.ChannelId);
        assertEquals("채널 " + mine, text(R.id.tkChannelsBt));
        assertEquals("개별통화 (tester)", text(R.id.tkChannelNameTv));

        // The other member calls us in their private channel: we follow.
        String theirs = "i99_" + me.id;
        JsonObject incoming = other.op(52);
        incoming.addProperty("cid", theirs);
        incoming.addProperty("indiUid", me.id);
        other.send(incoming);
        // The wait for op 34 on the peer's socket comes before the checks, so the switch to the
        // peer's channel has had time to happen.
        other.await(34);
        assertEquals(theirs, GlobalVars.ChannelId);
        assertEquals("채널 " + theirs, text(R.id.tkChannelsBt));
        assertEquals("개별통화 (other)", text(R.id.tkChannelNameTv));
    }

    static void pickMember(TalkieFragment talk, String nickname) throws InterruptedException {
        talk.getView().findViewById(R.id.tkIndividualChannelBt).performClick();
        DialogFragment dialog = shown(talk.getActivity(), IndividualFragment.class, 5000);
        RecyclerView rows = dialog.getView().findViewById(R.id.indiListview);
        // Two rows: the logged-in user and the other member.
        runUntil("member rows", 5000, () -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (nickname.equals(text(row, R.id.indiNametxt))) {
                row.findViewById(R.id.indiConnBtn).performClick();
                // Waiting for the dialog to close means the caller's assertions see the channel
                // after the pick has been handled.
                runUntil("member list closed", 5000, () -> talk.getFragmentManager().findFragmentByTag("IndividualFragment") == null);
                return;
            }
        }
        // Reached only when no row shows the nickname.
        fail(nickname + " not listed");
    }
}
