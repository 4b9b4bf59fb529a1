/*
 * Checks that phone-state and outgoing-call broadcasts drive WtCallReceiver's isOnCall flag and
 * the start and end messages it posts to a registered handler, and that headset plug broadcasts
 * change the talk screen's earphone label. After each broadcast the app runs briefly, so the
 * receivers have handled it before the next assertion.
 */
package com.welvizo.smartwalkietalkie.Receiver;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Phone call and headset broadcasts, sent as the device sends them, with the talk screen up. */
public class CallReceiverTest extends AppTestBase {

    @Test
    public void callsReachTheCallHandlerAndTheHeadsetReachesTheTalkScreen() throws Exception {
        storeAutoLogin(register("01077770001", "tester"));
        startTalkScreen(null);

        final List<Integer> events = new ArrayList<Integer>();
        // The handler records only message.what on the main looper, so the list holds the event
        // codes in posting order. It is registered before any broadcast so that no event is lost.
        WtCallReceiver.setCallEventHandler(new Handler(Looper.getMainLooper(), message -> events.add(message.what)));
        // Ringing alone already sets isOnCall, before any off-hook state arrives.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);           // incoming, answered
        assertTrue(WtCallReceiver.isOnCall);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(WtCallReceiver.isOnCall);
        // A ringing call that goes straight back to idle still yields a start and end pair, as the
        // second pair in the expected list shows.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);           // missed
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01099990000"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);           // outgoing
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // This extra run lets any queued handler messages land before the list is compared.
        runFor(100);
        int start = WtCallReceiver.CallEvent_CallStarted, end = WtCallReceiver.CallEvent_CallEnded;
        // Three calls (answered, missed and outgoing) each give exactly one start followed by one
        // end, which is six events in all.
        assertEquals(Arrays.asList(start, end, start, end, start, end), events);

        TextView earphone = (TextView) talk.getView().findViewById(R.id.tkMyEarphoneTxt);
        // State 1 plugs the headset and state 0 unplugs it. The label first shows the
        // earphone-state string and is then cleared to empty.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        runFor(100);
        assertEquals(app.getString(R.string.earphonestate), earphone.getText().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        runFor(100);
        assertEquals("", earphone.getText().toString());
    }

    /**
     * Sends a phone-state broadcast with a fixed incoming number, then runs the app for 100 ms so
     * the receiver acts before the caller asserts.
     */
    void phoneState(String state) throws InterruptedException {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01088880000"));
        runFor(100);
    }
}
