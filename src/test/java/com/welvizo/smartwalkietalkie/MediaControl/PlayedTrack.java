package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Test shadow: keeps the 16-bit samples the app writes to each AudioTrack (Robolectric's own
 * shadow reports byte writes only). Also a mic that gives a steady tone in real time.
 */
@Implements(AudioTrack.class)
public class PlayedTrack extends ShadowAudioTrack {
    private short[] samples = new short[0];
    private static PlayedTrack latest;

    @Implementation
    protected synchronized int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        latest = this;
        int at = samples.length;
        samples = Arrays.copyOf(samples, at + size);
        System.arraycopy(data, offset, samples, at, size);
        return size;
    }

    /** The samples of the track written to last. */
    public static short[] written() {
        synchronized (latest) {
            return latest.samples.clone();
        }
    }

    public static synchronized short[] written(AudioTrack track) {
        PlayedTrack shadow = Shadow.extract(track);
        synchronized (shadow) {
            return shadow.samples.clone();
        }
    }

    /**
     * The mic hears a tone of the given frequency (0: a steady level) at 44100 Hz, paced like a real
     * one, and gives at most 1024 samples a read as a device's mic does.
     */
    public static void micTone(final int hz, final short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            short next() {
                return hz == 0 ? level : (short) (level * Math.sin(2 * Math.PI * hz * n++ / 44100));
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                size = Math.min(size, 1024);
                for (int i = 0; i < size; i++) data[offset + i] = next();
                pace(size);
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                size = Math.min(size, 2048) & ~1;
                for (int i = 0; i < size; i += 2) {
                    short s = next();
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                pace(size / 2);
                return size;
            }
        });
    }

    static void pace(int samples) {
        try {
            Thread.sleep(samples * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
