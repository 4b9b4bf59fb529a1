package com.welvizo.smartwalkietalkie.Individual;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.TalkScreenTestBase;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class IndividualCallTest extends TalkScreenTestBase {

    @Test
    public void oneToOneCallSwitchesToThePrivateChannelBothWays() throws Exception {
        UserEntity me = storeNewUser("01020000004", "tester");
        ChannelsEntity channel = createChannel(me, 504, "group", "");
        String cid = "" + channel.id;
        OtherMember other = new OtherMember(99, "other", cid);
        TalkieFragment talkie = startInChannel(channel, other);

        pickMember(talkie, "tester");
        assertEquals("본인입니다", ShadowToast.getTextOfLatestToast());
        assertEquals(cid, GlobalVars.ChannelId);

        pickMember(talkie, "other");
        JsonObject call = other.await(52);
        String mine = "i" + me.id + "99";
        assertEquals(mine, call.get("cid").getAsString());
        assertEquals(me.id, call.getAsJsonObject("user").get("id").getAsLong());
        assertEquals(mine, GlobalVars.ChannelId);
        assertEquals("채널 " + mine, text(talkie, R.id.tkChannelsBt));
        assertEquals("개별통화 (tester)", text(talkie, R.id.tkChannelNameTv));

        // The other member calls us in their private channel: we follow.
        String theirs = "i99" + me.id;
        JsonObject incoming = other.op(52, theirs);
        incoming.addProperty("indiUid", me.id);
        other.send(incoming);
        other.await(34);
        assertEquals(theirs, GlobalVars.ChannelId);
        assertEquals("채널 " + theirs, text(talkie, R.id.tkChannelsBt));
        assertEquals("개별통화 (other)", text(talkie, R.id.tkChannelNameTv));
    }

    static void pickMember(TalkieFragment talkie, String nickname) throws InterruptedException {
        talkie.getView().findViewById(R.id.tkIndividualChannelBt).performClick();
        runUntil("member list", 5000, () -> talkie.getFragmentManager().findFragmentByTag("IndividualFragment") != null);
        DialogFragment dialog = (DialogFragment) talkie.getFragmentManager().findFragmentByTag("IndividualFragment");
        RecyclerView rows = dialog.getView().findViewById(R.id.indiListview);
        runUntil("member rows", 5000, () -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (nickname.equals(((TextView) row.findViewById(R.id.indiNametxt)).getText().toString())) {
                row.findViewById(R.id.indiConnBtn).performClick();
                runUntil("member list closed", 5000, () -> talkie.getFragmentManager().findFragmentByTag("IndividualFragment") == null);
                return;
            }
        }
        fail(nickname + " not listed");
    }

    static String text(TalkieFragment talkie, int id) {
        return ((TextView) talkie.getView().findViewById(id)).getText().toString();
    }
}
