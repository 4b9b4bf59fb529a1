/*
 * Checks our own emergency against another member's. While the other member's emergency, begun
 * before we joined, is active, confirming ours shows a refusal toast and leaves the mic waiting.
 * After the member sends 42, a confirmed emergency sends op 41 with our user id, switches the mic
 * to TALKING, sets emergencyCall and speaks our nickname with the call phrase through
 * TextToSpeech.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyTest extends AppTestBase {

    @Test
    public void confirmedEmergencyIsRefusedWhileAnotherRunsThenGrantedWithAnnouncement() throws Exception {
        UserEntity me = storeAutoLogin(register("01020000001", "tester"));
        ChannelsEntity channel = createChannel(501, "emergency");
        OtherMember other = new OtherMember(99, "other", channel);
        // The member starts its emergency and waits for 43 before the app enters, so the emergency
        // is already running on arrival.
        other.send(41);
        other.await(43);
        startInChannel(channel, other);

        // The other member's emergency started before we entered: ours is refused (44).
        confirmEmergency(talk);
        runUntil("refusal", 5000, () -> "이미 키 잡은 사람이 있습니다.".equals(toast()));
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
        assertFalse(talk.emergencyCall);

        other.send(42);
        // 700 ms lets the app process 42 before the second attempt.
        runFor(700);
        confirmEmergency(talk);
        // Waits for the next 41 the member receives; the user id in it must be ours, which marks
        // it as our request.
        JsonObject request = other.await(41);
        assertEquals(me.id, request.getAsJsonObject("user").get("id").getAsLong());
        runUntil("emergency talk", 5000, () -> talk.micView.getState() == MicView.StateEnum.TALKING);
        assertTrue(talk.emergencyCall);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The spoken text joins the nickname registered above, tester, with the call phrase.
        runUntil("announcement", 5000, () -> shadowOf(tts).getSpokenTextList().contains("tester 긴급호출"));

        // Ending our own emergency tells the channel 42 (emergency finished), not 12.
        awaitMicEnabled();
        press(talk.getView().findViewById(R.id.tkLayoutMic), MotionEvent.ACTION_UP);
        // Awaiting either 42 or 12 and then asserting 42 shows which of the two codes the release
        // actually sent.
        assertEquals(42, other.await(42, 12).get("code").getAsInt());
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
        assertFalse(talk.emergencyCall);
    }

    /**
     * Opens the emergency dialog, requires it to be showing, presses OK and requires the dialog to
     * be gone. A 100 ms run follows each click so it takes effect.
     */
    static void confirmEmergency(TalkieFragment talk) throws InterruptedException {
        click(talk.getView(), R.id.tkEmergencyBt);
        runFor(100);
        DialogFragment dialog = (DialogFragment) talk.getFragmentManager().findFragmentByTag("EmergencyFragment");
        assertTrue(dialog.getDialog().isShowing());
        click(dialog.getView(), R.id.emOkBt);
        runFor(100);
        assertFalse(dialog.isAdded());
    }
}
