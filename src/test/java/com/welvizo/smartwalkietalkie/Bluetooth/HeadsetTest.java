package com.welvizo.smartwalkietalkie.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Units.MicView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeadsetTest extends AppTestBase {

    @Test
    public void headsetTakesBeepsAnnouncementsAndTalkToTheVoiceCallStream() throws Exception {
        // The beeps the app hands its player, told apart by where each raw file starts (the host's
        // player knows no media, so it refuses them after noting them).
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        List<DataSource> beeps = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps.add(source);
            return null;
        });
        storeAutoLogin(register("01050000001", "me"));
        ChannelsEntity channel = createChannel(501, "headset");
        OtherMember other = new OtherMember(900, "other", channel);
        // The headset service is there, with no headset connected yet.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        startInChannel(channel, other);
        awaitMicEnabled();
        Context app = talk.getActivity();
        View view = talk.getView();
        View mic = view.findViewById(R.id.tkLayoutMic);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(R.drawable.bluetooth_off, icon(view));
        runUntil("speaker without a headset", 5000, audio::isSpeakerphoneOn);
        assertFalse(audio.isBluetoothScoOn());

        // The headset connects: icon on, audio routed over SCO.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:66"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset); // the app closed the first one
        app.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        runUntil("bluetooth icon on", 5000, () -> icon(view) == R.drawable.bluetooth_on);
        runUntil("sco on", 5000, audio::isBluetoothScoOn);

        // A talk tells the others about the headset; it starts with the dd beep and ends with tt.
        press(mic, MotionEvent.ACTION_DOWN);
        assertTrue(other.await(11).get("blu").getAsBoolean());
        runUntil("key-on beep", 5000, () -> beeps.size() == 1);
        assertEquals(raw(app, R.raw.dd), beeps.get(0));
        awaitMicEnabled();
        press(mic, MotionEvent.ACTION_UP);
        other.await(12);
        runUntil("key-off beep", 5000, () -> beeps.size() == 2);
        assertEquals(raw(app, R.raw.tt), beeps.get(1));

        // The other member is cut off: the announcement is spoken on the voice-call stream.
        other.send(20);
        other.await(21);
        runUntil("hearing", 5000, () -> mic() == MicView.StateEnum.HEARING);
        other.send(13);
        String offhook = app.getString(R.string.publisher_offhook);
        runUntil("announcement", 5000, () -> offhook.equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM, -1));

        // A wired headset with a mic, as its plug broadcast tells it.
        HeadsetStateBroadcastReceiver wired = new HeadsetStateBroadcastReceiver();
        wired.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        assertEquals(HeadsetStateBroadcastReceiver.STATE_PLUGGED, wired.ConnectState());
        assertEquals(HeadsetStateBroadcastReceiver.DEVICE_MICROPHONE, wired.ConnectDevice());
    }

    private static int icon(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.tkBluetoothImg)).getDrawable()).getCreatedFromResId();
    }

    private static DataSource raw(Context app, int raw) {
        return DataSource.toDataSource("raw@" + app.getResources().openRawResourceFd(raw).getStartOffset());
    }
}
