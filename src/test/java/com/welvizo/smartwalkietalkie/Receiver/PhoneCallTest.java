/*
 * Drives one talk screen through phone-call broadcasts against an OtherMember on the test server.
 * A ring while talking ends the talk. An outgoing call while hearing pauses the playback track,
 * and idle resumes it. An off-hook call state set on the shadow TelephonyManager keeps a mic press
 * from asking for the channel. The phases share one session, so each phase starts from the mic
 * state the previous one left.
 */
package com.welvizo.smartwalkietalkie.Receiver;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PhoneCallTest extends AppTestBase {

    @Test
    public void callsStopTalkingAndPauseListeningThenListeningResumes() throws Exception {
        storeAutoLogin(register("01040000001", "me"));
        ChannelsEntity channel = createChannel(401, "calls");
        // The other member joins first, and its constructor returns only after that member has
        // received op 32.
        OtherMember other = new OtherMember(900, "other", channel);
        startInChannel(channel, other);
        awaitMicEnabled();
        Context app = talk.getActivity();
        View mic = talk.getView().findViewById(R.id.tkLayoutMic);

        // Talking when a call rings: the talk ends and the channel is free for the others.
        press(mic, MotionEvent.ACTION_DOWN);
        // Waits for the press to reach the other member as op 11 and for recording to start, so
        // that the ring hits a talk in progress.
        other.await(11);
        runUntil("talking", 5000, () -> SocketMediaControl.socketInstence().isRecording());
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // Either 13 or 12 is accepted, because await returns the first unseen op with any of the
        // listed codes and skips the rest.
        other.await(13, 12);
        runUntil("mic back to wait", 5000, () -> mic() == MicView.StateEnum.WAIT);
        // The other member asks with 20 and must get 21 back, which shows the channel is now free
        // to it.
        other.send(20);
        other.await(21);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));

        // Listening when a call is made: playback pauses, and resumes after the call.
        runUntil("hearing", 5000, () -> mic() == MicView.StateEnum.HEARING && playState() == AudioTrack.PLAYSTATE_PLAYING);
        // An outgoing-call broadcast precedes off-hook. Playback must only pause, not end the
        // hearing, as the HEARING assertion after idle confirms.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01099990000"));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        runUntil("paused", 5000, () -> playState() == AudioTrack.PLAYSTATE_PAUSED);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        runUntil("listening again", 5000, () -> playState() == AudioTrack.PLAYSTATE_PLAYING);
        assertEquals(MicView.StateEnum.HEARING, mic());

        // While the phone reports a call, a mic press asks for nothing.
        other.send(12);
        runUntil("hearing ended", 5000, () -> mic() == MicView.StateEnum.WAIT);
        awaitMicEnabled();
        // No broadcast is sent in this phase; only the call state the TelephonyManager reports is
        // changed, so the press has to be refused on that state alone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        press(mic, MotionEvent.ACTION_DOWN);
        // A full second gives any request time to change the mic, yet the mic must still be in
        // WAIT.
        runFor(1000);
        assertEquals(MicView.StateEnum.WAIT, mic());
    }

    /**
     * Returns -1 when there is no player; no AudioTrack play state equals -1, so conditions keep
     * waiting until a track exists.
     */
    private static int playState() {
        AudioTrack track = SocketMediaControl.socketInstence().getPlayer();
        return track == null ? -1 : track.getPlayState();
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01088887777");
    }
}
