/*
 * Follows an emergency started by another member. Op 41 puts the mic into HEARING and shows the
 * member's name. Each op 19 tick sets the remaining time and toggles the mic view's emergency
 * badge. Our own emergency button opens nothing while the emergency lasts, and op 42 returns the
 * mic to WAIT and clears the badge. Finally, an op 41 without user info is fed directly to the
 * socket listener to check that nothing crashes.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class EmergencyReceiveTest extends AppTestBase {

    @Test
    public void anotherMembersEmergencyBlinksTheBadgeUntil42() throws Exception {
        storeAutoLogin(register("01020000002", "tester"));
        ChannelsEntity channel = createChannel(502, "emergency");
        OtherMember other = new OtherMember(99, "other", channel);
        startInChannel(channel, other);

        other.send(41);
        runUntil("hearing the emergency", 5000, () -> talk.micView.getState() == MicView.StateEnum.HEARING);
        assertEquals("other", text(R.id.tkTalkerTxt));
        // The badge is already on before any tick arrives.
        runUntil("badge shown at 60", 2000, () -> badge(talk));
        // The badge is on at even times and off at odd ones: 59 hides it and 58 shows it again.
        // The time button shows the number as text.
        for (int time : new int[]{59, 58}) {
            JsonObject tick = other.op(19);
            tick.addProperty("time", time);
            other.send(tick);
            runUntil("badge blink at " + time, 3000, () -> badge(talk) == (time % 2 == 0)
                    && text(R.id.tkTimeRemainsBt).equals("" + time));
        }

        // No emergency of our own while one is heard.
        click(talk.getView(), R.id.tkEmergencyBt);
        runFor(100);
        assertNull(talk.getFragmentManager().findFragmentByTag("EmergencyFragment"));

        other.send(42);
        runUntil("emergency ended", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
        assertFalse(badge(talk));
        assertFalse(talk.emergencyReceived);
        click(talk.getView(), R.id.tkEmergencyBt);
        runFor(100);
        assertNotNull(talk.getFragmentManager().findFragmentByTag("EmergencyFragment"));

        // An emergency that comes without its member's info is heard without an announcement.
        OnOpeaterListener reader = (OnOpeaterListener) field(SocketMediaControl.socketInstence(), "listener");
        reader.onOperaterCame("{\"code\":41,\"cid\":\"" + channel.id + "\"}");
        runUntil("hearing the emergency", 5000, () -> talk.micView.getState() == MicView.StateEnum.HEARING);
        // 1.5 s gives any announcement step time to run, after which the crash list must still be
        // empty.
        runFor(1500);
        assertEquals("[]", crashes.toString());
    }

    /**
     * Reads the private emergency flag of micView by reflection.
     */
    static boolean badge(TalkieFragment talk) {
        return (Boolean) field(talk.micView, "emergency");
    }
}
