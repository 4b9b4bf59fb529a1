/*
 * Checks one granted talk turn against another member in the channel, with the mic fed a steady
 * tone. The press must reach TALKING, and the member must learn the talker's nickname and get two
 * countdown messages of 60 and 59. Every audio frame the member receives must be 256 bytes of the
 * tone's high byte, and releasing the mic must deliver code 12 and return the mic to WAIT.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = PlayedTrack.class)
public class TalkAudioTest extends AppTestBase {

    /** Mic press -> 20 -> 21: the mic's AAC frames reach the other member, with 19 each second; release -> 12. */
    @Test
    public void grantedTalkSendsTheMicToTheOtherMember() throws Exception {
        storeAutoLogin(register("0109701", "말하는이"));
        ChannelsEntity channel = createChannel(701, "ch701");
        OtherMember member = new OtherMember(1601, "상대방", channel);
        startInChannel(channel, member);
        runUntil("waiting mic", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
        // Steady mic level: the stand-in codec keeps the high byte of every fourth sample.
        PlayedTrack.micTone(0, (short) 0x3A00);
        View mic = activity.findViewById(R.id.tkLayoutMic);
        press(mic, MotionEvent.ACTION_DOWN);
        runUntil("talking", 10000, () -> talk.micView.getState() == MicView.StateEnum.TALKING);

        JsonObject started = member.awaitWithin(5000, 11);
        assertEquals("말하는이", started.getAsJsonObject("user").get("user_nickname").getAsString());
        assertEquals(60, member.awaitWithin(5000, 19).get("time").getAsInt());
        assertEquals(59, member.awaitWithin(5000, 19).get("time").getAsInt());
        int shown = Integer.parseInt(text(R.id.tkTimeRemainsBt));
        // The shown count is read after two countdown messages, so it is checked against a range,
        // 51 to 59, not one value.
        assertTrue("countdown shown: " + shown, shown <= 59 && shown > 50);

        // At least 20 frames are awaited, so the byte check below covers a run of audio and not a
        // single packet.
        runUntil("frames heard", 10000, () -> member.frames().size() >= 20);
        List<byte[]> frames = member.frames();
        for (byte[] frame : frames) {
            assertEquals(256, frame.length);
            for (byte b : frame) assertEquals(0x3A, b);
        }

        // The release is sent only after enableMic turns true, the point the wait's label calls
        // stop allowed.
        runUntil("stop allowed", 5000, () -> talk.enableMic);
        press(mic, MotionEvent.ACTION_UP);
        member.awaitWithin(5000, 12);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
    }
}
