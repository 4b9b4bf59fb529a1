/*
 * Checks the figures and controls of the talk screen after it rejoins a stored channel: channel
 * number, title, own name and speed, received traffic, and the volume slider, bound to music and
 * then to the call stream once a headset connects. It also checks speed and address from a GPS
 * fix, the link button and shutdown. Two shadows supply what Robolectric lacks: Traffic returns a
 * byte counter the test raises, and Places answers every reverse geocode with one fixed address.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {TalkScreenTest.Traffic.class, TalkScreenTest.Places.class})
public class TalkScreenTest extends AppTestBase {

    /** The device's byte counters for this app, which Robolectric leaves unsupported. */
    @Implements(TrafficStats.class)
    public static class Traffic extends ShadowTrafficStats {
        /**
         * Volatile because the test thread raises it while the app may read it from another
         * thread; only the growth since the screen opened is shown, so the start value is
         * arbitrary.
         */
        static volatile long received = 50000;

        @Implementation
        protected static long getUidRxBytes(int uid) { return received; }
    }

    /** A geocoder that knows one place, where Robolectric's knows none. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.KOREA);
            a.setAdminArea("서울특별시");
            a.setLocality("중구");
            a.setThoroughfare("세종대로");
            a.setFeatureName("110");
            return Collections.singletonList(a);
        }
    }

    @Test
    public void talkScreenShowsItsFiguresAndButtonsWork() throws Exception {
        storeAutoLogin(register("01020000001", "무전왕"));
        ChannelsEntity channel = createChannel(5501, "산악회");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 4 before the screen starts, so the slider's starting position can
        // be checked against a known value.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);

        // The last channel is joined again on start: its number and title, and the member count.
        startTalkScreen(channel);
        waitForMembers(1);
        assertEquals(activity.getString(R.string.channel) + 5501, text(R.id.tkChannelsBt));
        assertEquals("산악회", text(R.id.tkChannelNameTv));
        assertEquals("무전왕", text(R.id.tkMyNameTv));
        assertEquals("0", text(R.id.tkMySpeedTxt));

        // Traffic since the screen opened, in whole KB.
        Traffic.received += 3 * 1024 + 1000;
        runUntil("traffic 3KB", 3000, () -> "3KB".equals(text(R.id.tkTrafficTx)));

        // The slider starts at the music volume and a user's move sets it.
        SeekBar seek = (SeekBar) view(R.id.tkVolumeSeek);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.getMax());
        assertEquals(4, seek.getProgress());
        // One D-pad step moves the slider from 4 to 5, and the music stream volume must follow it.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, seek.getProgress());
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A GPS fix: own speed in km/h and the address in the talker line.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5663);
        fix.setLongitude(126.9779);
        // 5 m/s times 3.6 gives the 18 km/h expected below.
        fix.setSpeed(5f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Time, elapsed time and accuracy are all set so that the simulated fix is a complete
        // Location.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        runUntil("speed", 3000, () -> "18\nKm/h".equals(text(R.id.tkMySpeedTxt)));
        assertEquals("서울특별시 중구 세종대로 110", text(R.id.tkTalkerTxt));

        // A Bluetooth headset connects: the indicator turns on and the slider moves the call volume.
        ImageView bluetooth = (ImageView) view(R.id.tkBluetoothImg);
        // The shadow's headset state is set before the broadcast is sent, so the screen finds it
        // connected when it reacts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        activity.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
        runUntil("bluetooth on", 5000, () -> bluetooth.getDrawable() != null
                && shadowOf(bluetooth.getDrawable()).getCreatedFromResId() == R.drawable.bluetooth_on);
        SeekBar callSeek = (SeekBar) view(R.id.tkVolumeSeek);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), callSeek.getMax());
        assertEquals(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL), callSeek.getProgress());
        callSeek.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(callSeek.getProgress(), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Music volume is still 5, so once the headset is connected the slider moves only the call
        // stream.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The link button opens the browser; the shutdown button ends the app.
        view(R.id.tkBlogLinkBt).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + activity.getString(R.string.url_TBus), browser.getAction() + " " + browser.getDataString());
        assertFalse(activity.isFinishing());
        view(R.id.tkShutdownBt).performClick();
        // Finishing is polled because it may follow the click only after the looper runs.
        runUntil("app finishing", 3000, activity::isFinishing);
    }
}
