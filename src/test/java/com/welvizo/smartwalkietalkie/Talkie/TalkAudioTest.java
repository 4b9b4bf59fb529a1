package com.welvizo.smartwalkietalkie.Talkie;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TalkAudioTest extends ChannelAudioBase {

    /** Mic press -> 20 -> 21: the mic's AAC frames reach the other member, with 19 each second; release -> 12. */
    @Test
    public void grantedTalkSendsTheMicToTheOtherMember() throws Exception {
        enterChannel("말하는이", 701);
        // Steady mic level: the stand-in codec keeps the high byte of every fourth sample.
        PlayedTrack.micTone(0, (short) 0x3A00);
        View mic = activity.findViewById(R.id.tkLayoutMic);
        touch(mic, MotionEvent.ACTION_DOWN);
        runUntil("talking", 10000, () -> talk.micView.getState() == MicView.StateEnum.TALKING);

        JsonObject started = member.await(11, 5000);
        assertEquals("말하는이", started.getAsJsonObject("user").get("user_nickname").getAsString());
        assertEquals(60, member.await(19, 5000).get("time").getAsInt());
        assertEquals(59, member.await(19, 5000).get("time").getAsInt());
        int shown = Integer.parseInt(((Button) activity.findViewById(R.id.tkTimeRemainsBt)).getText().toString());
        assertTrue("countdown shown: " + shown, shown <= 59 && shown > 50);

        runUntil("frames heard", 10000, () -> member.frames().size() >= 20);
        List<byte[]> frames = member.frames();
        for (byte[] frame : frames) {
            assertEquals(256, frame.length);
            for (byte b : frame) assertEquals(0x3A, b);
        }

        runUntil("stop allowed", 5000, () -> talk.enableMic);
        touch(mic, MotionEvent.ACTION_UP);
        member.await(12, 5000);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
    }
}
