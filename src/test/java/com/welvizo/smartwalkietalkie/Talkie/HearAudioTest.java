/*
 * Plays another member's talk through the app's AudioTrack, with PlayedTrack shadowing the track
 * so the written PCM can be read back. startHearing sends 20, waits for 21, then waits until the
 * app is hearing with a player. It then sends frames until at least 4096 samples have been written
 * and checks each one. The test runs this twice around a Bluetooth headset connection, which must
 * release the first track and lead to a new one.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioTrack;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.MediaControl.AacMediaController;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayedTrack replaces the AudioTrack shadow so the samples written to a track can be read back.
 */
@Config(shadows = PlayedTrack.class)
public class HearAudioTest extends AppTestBase {
    /**
     * Assigned by the test before startHearing, which sends through it.
     */
    OtherMember member;

    /**
     * The member talks (20 -> 11, frames, 19, 12): the app hears them on its AudioTrack. A Bluetooth
     * headset change then releases the player, the next talk plays through a new track, and 13 ends it.
     */
    @Test
    public void anotherMembersTalkIsHeard() throws Exception {
        storeAutoLogin(register("0109702", "듣는이"));
        ChannelsEntity channel = createChannel(702, "ch702");
        member = new OtherMember(1602, "상대방", channel);
        startInChannel(channel, member);
        runUntil("waiting mic", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
        AudioTrack before = startHearing();
        assertEquals("상대방", text(R.id.tkTalkerTxt));
        JsonObject tick = member.op(19);
        tick.addProperty("time", 4);
        member.send(tick);
        // Op 19 with time 4 sets the remaining-time button to 4.
        runUntil("countdown", 5000, () -> text(R.id.tkTimeRemainsBt).equals("4"));
        member.send(12);
        runUntil("talk ended", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
        // After 12, the talker field no longer shows the member.
        assertNotEquals("상대방", text(R.id.tkTalkerTxt));

        // The headset is marked connected before the change broadcast is sent. The player must
        // then become null and the old track uninitialized.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        activity.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
        runUntil("player released", 10000, () -> AacMediaController.instence().getPlayer() == null);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, before.getState());
        // The second hearing must use a different track object.
        assertNotEquals(before, startHearing());

        // Op 13 during the second talk also returns the mic to WAIT.
        member.send(13);
        runUntil("talk interrupted", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
    }

    /** 20 from the member -> 11 to the app: waits for hearing, sends frames until the track plays them. */
    AudioTrack startHearing() throws Exception {
        member.send(20);
        member.awaitWithin(5000, 21);
        runUntil("hearing", 5000, () -> talk.micView.getState() == MicView.StateEnum.HEARING
                && AacMediaController.instence().isPlaying() && AacMediaController.instence().getPlayer() != null);
        AudioTrack track = AacMediaController.instence().getPlayer();
        // Each 512-byte frame of 0x3A decodes to 1024 samples of 0x3A00.
        for (int i = 0; i < 40 && PlayedTrack.written(track).length < 4096; i++) {
            member.talk(512, 0x3A);
            runFor(100);
        }
        short[] pcm = PlayedTrack.written(track);
        assertTrue("samples played: " + pcm.length, pcm.length >= 4096);
        // Every sample must equal 0x3A00, so any other written data fails the test.
        for (short sample : pcm) assertEquals(0x3A00, sample);
        return track;
    }
}
