/*
 * Runs the test screen against a local server that acts as an Icecast mount on port 8010. The mic
 * tone is published as MP3, and the request headers and the stream are checked frame by frame. The
 * same stream is then listened to and played through Mp3Player. Icecast serves one source and then
 * one listener, in that order, on a background thread, so publishing must end (sourceClosed)
 * before listening starts; its buffer is shared under a lock on itself.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.media.AudioTrack;
import android.widget.SeekBar;

import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Player;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = PlayedTrack.class)
public class TestScreenTest extends AppTestBase {

    /**
     * The test screen publishes the mic as MP3 at the slider's bitrate to an Icecast mount (the test
     * plays Icecast on port 8010), shows the traffic time, and listens back to what it published.
     */
    @Test
    public void publishesToIcecastAndListensBack() throws Exception {
        PlayedTrack.micTone(1000, (short) 8000);
        Icecast icecast = new Icecast();
        activity = startMain().get();
        // The test screen is opened by calling MainActivity's private testFragment through
        // reflection.
        java.lang.reflect.Method open = MainActivity.class.getDeclaredMethod("testFragment");
        open.setAccessible(true);
        open.invoke(activity);
        runFor(300);

        SeekBar slider = activity.findViewById(R.id.seekBar);
        // Position 4 must read as 48 bps, the rate whose bitrate index is then checked in every
        // frame header.
        slider.setProgress(4);
        assertEquals("48bps", text(R.id.txtBitrate));
        // The bitrate bar maps its positions the same way, from 16 at the first one.
        assertEquals(16, new BitrateControlSeekbar(activity).getProgress());
        activity.findViewById(R.id.btnPublish).performClick();
        assertEquals("중지", text(R.id.btnPublish));
        // The slider is locked while publishing.
        assertFalse(slider.isEnabled());
        runUntil("streaming", 10000, () -> text(R.id.socket).equals("Streaming"));
        runUntil("mp3 at the mount", 10000, () -> icecast.size() > 20000);
        runUntil("traffic time", 3000, () -> text(R.id.txtTrafficTime).startsWith("통화시간: "));
        activity.findViewById(R.id.btnPublish).performClick();
        assertEquals("말하기", text(R.id.btnPublish));
        // Waits for the source socket to reach end of stream, which is also what lets the server
        // thread move on to accept a listener.
        runUntil("source closed", 5000, () -> icecast.sourceClosed);

        // Expected Basic credentials: user and password joined by a colon and Base64-encoded, as
        // HTTP Basic authentication requires.
        String auth = Base64.getEncoder().encodeToString("source:hackme".getBytes(StandardCharsets.UTF_8));
        assertTrue(icecast.request, icecast.request.startsWith("PUT /mp3list HTTP/1.1\r\n"));
        assertTrue(icecast.request, icecast.request.contains("\r\nAuthorization: Basic " + auth + "\r\n"));
        assertTrue(icecast.request, icecast.request.contains("\r\nContent-Type: audio/mpeg\r\n"));
        // Whole MPEG-2.5 Layer III frames of 48 kbps back to back, nothing in between.
        byte[] mp3 = icecast.published();
        int frames = 0;
        // Walks the stream one frame at a time. Each header must begin with 0xFF, and its second
        // byte with the protection bit masked off must be 0xE2, meaning MPEG-2.5 Layer III. The
        // high nibble of the third byte is the bitrate index, 6 for 48 kbps.
        for (int at = 0; at < mp3.length; frames++) {
            assertEquals("frame " + frames + " sync", 0xFF, mp3[at] & 0xFF);
            assertEquals("frame " + frames + " MPEG-2.5 Layer III", 0xE2, mp3[at + 1] & 0xFE);
            assertEquals("frame " + frames + " bitrate index of 48 kbps", 6, (mp3[at + 2] >> 4) & 15);
            // A Layer III frame of MPEG-2 or 2.5 is 72 * bitrate / sample rate bytes plus the
            // padding bit. Here 72 * 48000 / 11025 = 313 in integer division, so each frame is 313
            // or 314 bytes, and any gap or stray byte puts the next header check out of step.
            at += 72 * 48000 / 11025 + ((mp3[at + 2] >> 1) & 1);
        }
        assertTrue(frames > 30);

        // Listening: the mount's stream is played through Mp3Player.
        activity.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("중지", text(R.id.btnSubscribe));
        // Playback counts as started only once the player exists and has been given more than
        // 11025 samples.
        runUntil("playing", 10000, () -> Mp3Player.instence().getPlayer() != null
                && PlayedTrack.written(Mp3Player.instence().getPlayer()).length > 11025);
        AudioTrack track = Mp3Player.instence().getPlayer();
        assertTrue(icecast.listenRequest, icecast.listenRequest.startsWith("GET /mp3list HTTP/1.1\r\n"));
        int peak = 0;
        for (short s : PlayedTrack.written(track)) peak = Math.max(peak, Math.abs(s));
        // A peak above 4000 shows that decoded sound was played, not silence.
        assertTrue("peak " + peak, peak > 4000);
        activity.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("듣기", text(R.id.btnSubscribe));
        // Stopping listening releases the player, leaving instence() with no AudioTrack.
        assertEquals(null, Mp3Player.instence().getPlayer());
        // Closing the socket ends the server thread through its IOException if that thread is
        // still blocked.
        icecast.server.close();
    }

    /** Plays Icecast: takes a source's PUT and its stream, then serves that stream to a listener. */
    static class Icecast {
        /**
         * Bound to the address resolved from GlobalVars.Domain, with a backlog of 5.
         */
        final ServerSocket server = new ServerSocket(8010, 5, InetAddress.getByName(GlobalVars.Domain));
        private final ByteArrayOutputStream source = new ByteArrayOutputStream();
        volatile String request, listenRequest;
        volatile boolean sourceClosed;

        Icecast() throws IOException {
            // Handles one source and then one listener; the second accept runs only after the
            // source's stream ends, so a listener that connects earlier waits in the backlog.
            Thread t = new Thread(() -> {
                try {
                    Socket put = server.accept();
                    request = header(put.getInputStream());
                    put.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    byte[] buffer = new byte[4096];
                    // read returns -1 once the publisher closes, which ends the copy; each chunk
                    // is written under the same lock that size and published take.
                    for (int n; (n = put.getInputStream().read(buffer)) > 0; ) {
                        synchronized (source) {
                            source.write(buffer, 0, n);
                        }
                    }
                    sourceClosed = true;
                    Socket get = server.accept();
                    listenRequest = header(get.getInputStream());
                    get.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // The listener gets everything published so far in one write, right after the
                    // response header.
                    get.getOutputStream().write(published());
                    get.getOutputStream().flush();
                    // Stays open as a live mount does, until the listener leaves.
                    while (get.getInputStream().read() >= 0) ;
                } catch (IOException e) { /* closed */ }
            });
            // Daemon, so a socket left blocking never keeps the test JVM alive.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Reads one byte at a time, taking each as one Latin-1 char, until the blank line that
         * ends the header or end of stream; any body stays in the stream for the caller.
         */
        static String header(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            while (!text.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) break;
                text.append((char) c);
            }
            return text.toString();
        }

        int size() {
            synchronized (source) {
                return source.size();
            }
        }

        byte[] published() {
            synchronized (source) {
                return source.toByteArray();
            }
        }
    }
}
