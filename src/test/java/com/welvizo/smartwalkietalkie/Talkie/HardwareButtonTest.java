package com.welvizo.smartwalkietalkie.Talkie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.welvizo.smartwalkietalkie.Bluetooth.SppClient;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HardwareButtonTest extends AppTestBase {

    @Test
    public void mediaButtonSerialButtonAndVolumeKeysTalk() throws Exception {
        UserEntity me = storeAutoLogin(register("01030000001", "me"));
        ChannelsEntity channel = createChannel(301, "buttons");
        // A paired serial push-to-talk button; Robolectric hands every RFCOMM connect the same socket.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice button = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(button).setName("SCP960-PTT");
        // Paired first, a device whose name is not known yet.
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(nameless, button)));
        BluetoothSocket socket = button.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream serial = shadowOf(socket).getInputStreamFeeder();
        OtherMember other = new OtherMember(900, "other", channel);

        startInChannel(channel, other);
        awaitMicEnabled();

        // Another app sending the app's own button action does not reach the mic.
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        app.createPackageContext(otherApp.packageName, 0).sendBroadcast(new Intent(GlobalVars.IntentKeyMediaButton));
        runFor(300);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());

        // Headset button: the press (down) does nothing, the release asks for the channel.
        talk.getActivity().sendBroadcast(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        runFor(300);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
        talk.getActivity().sendBroadcast(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(me.id, other.await(11).getAsJsonObject("user").get("id").getAsLong());
        runUntil("talking", 5000, () -> talk.micView.getState() == MicView.StateEnum.TALKING);

        // Volume key ends the talk once the minimum talk time has passed.
        awaitMicEnabled();
        talk.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        other.await(12);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());

        // Serial button: only the release message counts.
        awaitMicEnabled();
        serial.write("+PTT=P".getBytes(StandardCharsets.US_ASCII));
        serial.flush();
        runFor(500);
        assertEquals(MicView.StateEnum.WAIT, talk.micView.getState());
        serial.write("+PTT=R".getBytes(StandardCharsets.US_ASCII));
        serial.flush();
        assertEquals(me.id, other.await(11).getAsJsonObject("user").get("id").getAsLong());
        runUntil("talking", 5000, () -> talk.micView.getState() == MicView.StateEnum.TALKING);

        // The button goes away (its last bytes came from a writer that is gone): the session
        // ends and its socket is closed, so a later start connects again.
        Thread last = new Thread(() -> {
            try {
                serial.write('x');
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        last.start();
        last.join();
        runUntil("serial session ended", 5000, () -> !SppClient.sppInstance().isRunning() && !socket.isConnected());
        assertEquals("[]", crashes.toString());
    }

    private static Intent mediaButton(int action, int key) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
    }
}
