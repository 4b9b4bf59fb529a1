/*
 * Stand-in for the net.sourceforge.lame MP3 decoder binding: a plain replacement so the app runs;
 * not the real library. Frames are read here and decoded by LAME's hip decoder through the small
 * JNI library "lame" (src/main/jni/lame.c), which Mp3Player loads.
 */
package net.sourceforge.lame;

import com.welvizo.smartwalkietalkie.MediaControl.Mp3Player;
import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;

import java.io.IOException;
import java.io.InputStream;

public class Lame {

	public static Mp3Player.PlayerState playerState = Mp3Player.PlayerState.STOPPED;

	private static OnOpeaterListener listener;
	private static boolean streamEnded = false;

	// Layer III bitrates in kbit/s, MPEG-1 then MPEG-2/2.5
	private static final int[][] BITRATES = {
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLERATES = {44100, 48000, 32000};

	private static native void nativeInitializeDecoder();
	private static native void nativeCloseDecoder();
	private static native int nativeDecode(byte[] frame, int length, short[] left, short[] right);

	public static void setOnOperaterListener(OnOpeaterListener l) {
		listener = l;
	}

	public static synchronized void initializeDecoder() {
		streamEnded = false;
		nativeInitializeDecoder();
	}

	public static synchronized void closeDecoder() {
		nativeCloseDecoder();
	}

	public static boolean isPlaying() {
		return !streamEnded && playerState == Mp3Player.PlayerState.PLAYING;
	}

	/**
	 * Reads the next MP3 frame from the stream, skipping bytes that are not one, and decodes it.
	 * Returns its samples per channel; 0 at the end of the stream or while the decoder is closed.
	 */
	public static int decodeFrame(InputStream in, short[] left, short[] right) throws IOException {
		byte[] frame = new byte[1441];
		try {
			int header = 0, length = 0;
			for (int read = 0; length <= 0; read++) {
				int b = in.read();
				if (b < 0) {
					ended();
					return 0;
				}
				header = (header << 8) | b;
				if (read >= 3)
					length = frameLength(header);
			}
			for (int i = 0; i < 4; i++)
				frame[i] = (byte) (header >> (24 - 8 * i));
			for (int off = 4; off < length; ) {
				int n = in.read(frame, off, length - off);
				if (n < 0) {
					ended();
					return 0;
				}
				off += n;
			}
			synchronized (Lame.class) {
				return Math.max(0, nativeDecode(frame, length, left, right));
			}
		} catch (IOException e) {
			ended();
			throw e;
		}
	}

	/** Bytes of the Layer III frame this header starts, or 0 if it is none. */
	private static int frameLength(int h) {
		int version = (h >> 19) & 3, layer = (h >> 17) & 3;
		int bitrateIndex = (h >> 12) & 15, rateIndex = (h >> 10) & 3, padding = (h >> 9) & 1;
		if ((h >>> 21) != 0x7ff || version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return 0;
		// version 3 is MPEG-1, 2 MPEG-2 (half rate), 0 MPEG-2.5 (quarter rate)
		int samplerate = SAMPLERATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int bitrate = BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000;
		return (version == 3 ? 144 : 72) * bitrate / samplerate + padding;
	}

	private static void ended() {
		streamEnded = true;
		if (listener != null)
			listener.onChannelClosed();
	}
}
