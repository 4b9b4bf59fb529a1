/*
 * Opens the Bluetooth setting dialog from the talk screen's preferences and checks its two
 * outcomes. With the adapter on, the bonded device is listed, and clicking it starts the SppClient
 * on that device, closes the dialog and turns the device's release message into the app's button
 * broadcast. With the adapter off, a message is shown and the list has no adapter. The adapter,
 * device and socket are set up through Robolectric shadows before the screen starts.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.welvizo.smartwalkietalkie.Bluetooth.SppClient;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothSettingTest extends AppTestBase {

    @Test
    public void choosingABondedDeviceStartsTheSppClientOnIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The enabled state and the bonded set are configured before the dialog opens, so its list
        // sees exactly this one device.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PTT-Button");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        storeAutoLogin(register("01020000005", "tester"));
        startTalkScreen(null);

        DialogFragment dialog = openBluetoothSetting(talk);
        ListView list = dialog.getView().findViewById(R.id.btsListview);
        assertEquals(1, list.getAdapter().getCount());
        // Each row reads as the device name followed by its address in parentheses.
        assertEquals("PTT-Button (00:11:22:33:44:55)", list.getAdapter().getItem(0));
        assertFalse(SppClient.sppInstance().isRunning());
        // The row is clicked through the adapter's own view for position 0, and only this click
        // starts the client, which was not running just before.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        runUntil("spp client running", 5000, () -> SppClient.sppInstance().isRunning());
        // The extra 200 ms lets the dialog finish dismissing before isAdded is checked.
        runFor(200);
        assertFalse(dialog.isAdded());

        // The device's release message reaches the app as its button broadcast.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertTrue(socket.isConnected());
        OutputStream button = shadowOf(socket).getInputStreamFeeder();
        // The test passes once any recorded broadcast carries the button action after this release
        // message arrives.
        button.write("+PTT=R".getBytes());
        button.flush();
        runUntil("button broadcast", 5000, () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents())
                if ("welvizo.smartwalkietalkie.seecodebutton".equals(intent.getAction())) return true;
            return false;
        });
    }

    @Test
    public void bluetoothOffIsToldInsteadOfAList() throws Exception {
        // The adapter is disabled before the screen starts, so the dialog takes the message path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        storeAutoLogin(register("01020000006", "tester"));
        startTalkScreen(null);

        DialogFragment dialog = openBluetoothSetting(talk);
        assertEquals("블루투스가 꺼져 있습니다.", text(dialog.getView(), R.id.btsMessageTv));
        // When Bluetooth is off the list gets no adapter at all, not an empty one.
        assertNull(((ListView) dialog.getView().findViewById(R.id.btsListview)).getAdapter());
    }

    /**
     * Opens preferences from the talk screen, waits for its Bluetooth button to exist, and clicks
     * it. It then waits up to 5 s for the BluetoothSettingFragment to be shown and returns that
     * fragment.
     */
    static DialogFragment openBluetoothSetting(TalkieFragment talk) throws InterruptedException {
        talk.getView().findViewById(R.id.tkPreferenceBt).performClick();
        runUntil("preferences", 5000, () -> talk.getActivity().findViewById(R.id.prefBluetoothBt) != null);
        talk.getActivity().findViewById(R.id.prefBluetoothBt).performClick();
        return shown(talk.getActivity(), BluetoothSettingFragment.class, 5000);
    }
}
