package com.welvizo.smartwalkietalkie.Talkie;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.TalkScreenTestBase;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EmergencyReceiveTest extends TalkScreenTestBase {

    @Test
    public void anotherMembersEmergencyBlinksTheBadgeUntil42() throws Exception {
        UserEntity me = storeNewUser("01020000002", "tester");
        ChannelsEntity channel = createChannel(me, 502, "emergency", "");
        String cid = "" + channel.id;
        OtherMember other = new OtherMember(99, "other", cid);
        TalkieFragment talkie = startInChannel(channel, other);

        other.send(other.op(41, cid));
        runUntil("hearing the emergency", 5000, () -> talkie.micView.getState() == MicView.StateEnum.HEARING);
        assertEquals("other", ((TextView) talkie.getView().findViewById(R.id.tkTalkerTxt)).getText().toString());
        runUntil("badge shown at 60", 2000, () -> badge(talkie));
        for (int time : new int[]{59, 58}) {
            JsonObject tick = other.op(19, cid);
            tick.addProperty("time", time);
            other.send(tick);
            runUntil("badge blink at " + time, 3000, () -> badge(talkie) == (time % 2 == 0)
                    && ((TextView) talkie.getView().findViewById(R.id.tkTimeRemainsBt)).getText().toString().equals("" + time));
        }

        // No emergency of our own while one is heard.
        click(talkie.getView(), R.id.tkEmergencyBt);
        runFor(200);
        assertNull(talkie.getFragmentManager().findFragmentByTag("EmergencyFragment"));

        other.send(other.op(42, cid));
        runUntil("emergency ended", 5000, () -> talkie.micView.getState() == MicView.StateEnum.WAIT);
        assertFalse(badge(talkie));
        assertFalse(talkie.emergencyReceived);
        click(talkie.getView(), R.id.tkEmergencyBt);
        runFor(200);
        assertNotNull(talkie.getFragmentManager().findFragmentByTag("EmergencyFragment"));
    }

    static boolean badge(TalkieFragment talkie) {
        try {
            Field emergency = MicView.class.getDeclaredField("emergency");
            emergency.setAccessible(true);
            return emergency.getBoolean(talkie.micView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
