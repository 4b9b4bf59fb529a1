/*
 * Stand-in for org.xiph.vorbis.player.VorbisPlayer: a plain replacement so the app runs; not the
 * real library. The native Vorbis library is not rebuilt, so the stream is taken as the raw
 * little-endian 16-bit mono samples the VorbisRecorder stand-in writes, at 11025 Hz (the default
 * EncodeConfig rate), and played on an AudioTrack.
 */
package org.xiph.vorbis.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;

import java.io.IOException;
import java.io.InputStream;

public class VorbisPlayer {

	private static final int SAMPLE_RATE = 11025;

	private final InputStream inputStream;
	private final OnOpeaterListener listener;
	private volatile boolean stopped = true;

	public VorbisPlayer(InputStream inputStream, Handler handler, OnOpeaterListener listener) {
		this.inputStream = inputStream;
		this.listener = listener;
	}

	public synchronized void start() {
		if (!stopped)
			return;
		stopped = false;
		Thread thread = new Thread() {
			@Override
			public void run() {
				int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				byte[] bytes = new byte[size];
				short[] samples = new short[size / 2];
				int kept = 0;
				try {
					audioTrack.play();
					while (!stopped) {
						int read = inputStream.read(bytes, kept, bytes.length - kept);
						if (read < 0) {
							if (listener != null)
								listener.onChannelClosed();
							break;
						}
						kept += read;
						int count = kept / 2;
						for (int i = 0; i < count; i++)
							samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
						audioTrack.write(samples, 0, count);
						// an odd byte waits for its pair
						bytes[0] = bytes[kept - 1];
						kept = kept % 2;
					}
				} catch (IOException | IllegalStateException e) {
					e.printStackTrace();
				} finally {
					audioTrack.release();
					stopped = true;
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	/** Back to the stopped state, so start can play again. */
	public void resetState() {
		stopped = true;
	}
}
