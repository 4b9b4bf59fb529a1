package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.speech.tts.TextToSpeech;

import com.google.gson.JsonObject;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.TalkScreenTestBase;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyTest extends TalkScreenTestBase {

    @Test
    public void confirmedEmergencyIsRefusedWhileAnotherRunsThenGrantedWithAnnouncement() throws Exception {
        UserEntity me = storeNewUser("01020000001", "tester");
        ChannelsEntity channel = createChannel(me, 501, "emergency", "");
        String cid = "" + channel.id;
        OtherMember other = new OtherMember(99, "other", cid);
        other.send(other.op(41, cid));
        other.await(43);
        TalkieFragment talkie = startInChannel(channel, other);

        // The other member's emergency started before we entered: ours is refused (44).
        confirmEmergency(talkie);
        runUntil("refusal", 5000, () -> "이미 키 잡은 사람이 있습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MicView.StateEnum.WAIT, talkie.micView.getState());
        assertFalse(talkie.emergencyCall);

        other.send(other.op(42, cid));
        runFor(700);
        confirmEmergency(talkie);
        JsonObject request = other.await(41);
        assertEquals(me.id, request.getAsJsonObject("user").get("id").getAsLong());
        runUntil("emergency talk", 5000, () -> talkie.micView.getState() == MicView.StateEnum.TALKING);
        assertTrue(talkie.emergencyCall);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        runUntil("announcement", 5000, () -> shadowOf(tts).getSpokenTextList().contains("tester 긴급호출"));
    }

    static void confirmEmergency(TalkieFragment talkie) throws InterruptedException {
        click(talkie.getView(), R.id.tkEmergencyBt);
        runFor(200);
        DialogFragment dialog = (DialogFragment) talkie.getFragmentManager().findFragmentByTag("EmergencyFragment");
        assertTrue(dialog.getDialog().isShowing());
        click(dialog.getView(), R.id.emOkBt);
        runFor(200);
        assertFalse(dialog.isAdded());
    }
}
