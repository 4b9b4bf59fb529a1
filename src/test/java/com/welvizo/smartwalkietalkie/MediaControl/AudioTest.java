/*
 * Exercises the audio classes under Robolectric with the PlayedTrack shadow, which gives the mic a
 * generated tone paced like real time and keeps every sample written to an AudioTrack. The MP3 and
 * Vorbis tests record the tone into a byte stream, play that stream back and compare the played
 * samples with the tone. The AAC tests check three cases: the recorder keeps running when every
 * write fails, it reports a stop when no mic buffer size is available, and the player frees itself
 * on a failing stream. counting tallies a recorder's handler messages by message code.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = PlayedTrack.class)
public class AudioTest extends AppTestBase {

    /** Mp3Recorder's LAME output, delimiters and all, played by Mp3Player gives back the mic's tone. */
    @Test
    public void mp3RecordedThroughLameIsPlayedBack() throws Exception {
        // A 1000 Hz sine peaking at 8000.
        PlayedTrack.micTone(1000, (short) 8000);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A one-element array so the anonymous handler can set the flag the wait reads.
        final boolean[] stopped = {false};
        Mp3Recorder recorder = Mp3Recorder.instence();
        recorder.setHandle(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == Mp3Recorder.MSG_REC_STOPPED) stopped[0] = true;
            }
        });
        recorder.startRecord(stream);
        runUntil("recording", 5000, recorder::isRecording);
        // 1.5 s of tone gives more than the 44100 played samples checked below.
        runFor(1500);
        recorder.stopRecord();
        runUntil("recorder stopped", 5000, () -> stopped[0]);
        byte[] mp3 = stream.toByteArray();
        assertTrue("mp3 bytes: " + mp3.length, mp3.length > 1000);
        // ISO-8859-1 maps each byte to one char, so the last 9 bytes compare directly with the
        // delimiter text.
        assertEquals("chunks end with the delimiter", "\r\ndelim\r\n", new String(mp3, mp3.length - 9, 9, "ISO-8859-1"));

        Mp3Player player = Mp3Player.instence();
        player.startPlay(new ByteArrayInputStream(mp3));
        // The track is taken now because the player clears getPlayer when the stream ends.
        AudioTrack track = player.getPlayer();
        runUntil("stream played to its end", 10000, () -> player.getPlayer() == null);
        short[] pcm = PlayedTrack.written(track);
        assertTrue("samples played: " + pcm.length, pcm.length > 44100);
        // A 1 kHz tone at 44100 Hz crosses zero 1000 times in half a second.
        int crossings = 0, peak = 0;
        // The window is samples 22050 to 44099, the second half-second: 500 cycles of 1 kHz with
        // two sign changes each gives 1000, with a tolerance of 50.
        for (int i = 22050; i < 44100; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(pcm[i]));
        }
        assertTrue("zero crossings in 1 s: " + crossings, Math.abs(crossings - 1000) < 50);
        // The peak must sit near the 8000 amplitude, between 6000 and 10000, allowing for lossy
        // coding.
        assertTrue("peak: " + peak, peak > 6000 && peak < 10000);
    }

    /** VorbisControl records the mic onto a stream and plays a stream back onto an AudioTrack. */
    @Test
    public void vorbisRecordedStreamIsPlayedBack() throws Exception {
        // A frequency of 0 makes every mic sample exactly 1234.
        PlayedTrack.micTone(0, (short) 1234);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        VorbisControl vorbis = new VorbisControl(new EncodeConfig());
        vorbis.startRecording(stream, new Handler(Looper.getMainLooper()));
        runFor(500);
        vorbis.stopRecording();
        byte[] recorded = stream.toByteArray();
        assertTrue("recorded bytes: " + recorded.length, recorded.length > 1000);

        final boolean[] closed = {false};
        vorbis.startPlay(new ByteArrayInputStream(recorded), null, new OnOpeaterListener() {
            public void onOperaterCame(String opStr) { }
            public void onSocketError(Socket socket) { }
            public void onChannelClosed() { closed[0] = true; }
        });
        runUntil("stream played to its end", 5000, () -> closed[0]);
        short[] pcm = PlayedTrack.written();
        // Half as many played samples as recorded bytes, each equal to 1234, means the stream
        // reaches the track as two bytes per sample with the level unchanged.
        assertEquals(recorded.length / 2, pcm.length);
        for (short s : pcm) assertEquals(1234, s);
    }

    /** The talk recorder goes on past frames it could not send. */
    @Test
    public void aacRecorderOutlivesFailedWrites() throws Exception {
        PlayedTrack.micTone(0, (short) 0x3A00);
        // Nine slots, indexed by message code, as counting requires.
        int[] messages = new int[9];
        AACRecorder recorder = AACRecorder.instence();
        recorder.setHandle(counting(messages));
        // Every write throws, so each encoded frame fails to send.
        recorder.startRecord(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("peer gone");
            }
        });
        // Eight encode errors with recording still on show the loop carries on past failed writes
        // and does not report a stop.
        runUntil("failed writes", 10000, () -> messages[AACRecorder.MSG_ERROR_AUDIO_ENCODE] >= 8);
        assertTrue(recorder.isRecording());
        assertEquals(0, messages[AACRecorder.MSG_REC_STOPPED]);
        recorder.stopRecord();
        runUntil("stopped", 5000, () -> messages[AACRecorder.MSG_REC_STOPPED] == 1);
    }

    /** Without a usable mic the talk recorder cleans up and says it stopped. */
    @Test
    @Config(shadows = NoMic.class)
    public void aacRecorderWithoutAMicReportsItsStop() throws Exception {
        int[] messages = new int[9];
        AACRecorder recorder = AACRecorder.instence();
        recorder.setHandle(counting(messages));
        recorder.startRecord(new ByteArrayOutputStream());
        runUntil("stop message", 5000, () -> messages[AACRecorder.MSG_REC_STOPPED] == 1);
        // NoMic makes the buffer-size query fail, giving exactly one MSG_ERROR_GET_MIN_BUFFERSIZE
        // before the single stop message.
        assertEquals(1, messages[AACRecorder.MSG_ERROR_GET_MIN_BUFFERSIZE]);
        assertFalse(recorder.isRecording());
    }

    /** A stream that fails while heard ends the playback and frees the player. */
    @Test
    public void aacPlayerEndsOnAFailedStream() throws Exception {
        AacMediaController player = AacMediaController.instence();
        player.startPlay(new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // Both conditions must hold: the player released and playback no longer flagged.
        runUntil("player freed", 5000, () -> player.getPlayer() == null && !player.isPlaying());
    }

    static Handler counting(int[] messages) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // msg.what is used directly as the index, so the array needs a slot for every code
                // the recorder sends.
                messages[msg.what]++;
            }
        };
    }

    /** A device whose mic reports no usable buffer size. */
    @Implements(AudioRecord.class)
    public static class NoMic {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Returning ERROR_BAD_VALUE from the native query makes AudioRecord report no usable
            // minimum buffer size.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }
}
