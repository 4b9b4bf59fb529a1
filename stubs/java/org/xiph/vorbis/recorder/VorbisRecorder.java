/*
 * Stand-in for org.xiph.vorbis.recorder.VorbisRecorder: a plain replacement so the app runs; not
 * the real library. The native Vorbis library is not rebuilt, so the mic's 16-bit samples are
 * written raw (little-endian) to the stream instead of Ogg Vorbis.
 */
package org.xiph.vorbis.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;

public class VorbisRecorder {

	private final OutputStream outputStream;
	private volatile boolean recording = false;

	public VorbisRecorder(OutputStream outputStream, Handler handler) {
		this.outputStream = outputStream;
	}

	/** quality only matters to a real Vorbis encoder. */
	public synchronized void start(final int sampleRate, final int channels, float quality) {
		if (recording)
			return;
		recording = true;
		Thread thread = new Thread() {
			@Override
			public void run() {
				int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
				int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
						channelConfig, AudioFormat.ENCODING_PCM_16BIT, size);
				short[] samples = new short[size / 2];
				byte[] bytes = new byte[size];
				try {
					audioRecord.startRecording();
					while (recording) {
						int read = audioRecord.read(samples, 0, samples.length);
						if (read < 0)
							break;
						for (int i = 0; i < read; i++) {
							bytes[2 * i] = (byte) samples[i];
							bytes[2 * i + 1] = (byte) (samples[i] >> 8);
						}
						outputStream.write(bytes, 0, read * 2);
						outputStream.flush();
					}
				} catch (IOException | IllegalStateException e) {
					e.printStackTrace();
				} finally {
					audioRecord.release();
					recording = false;
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isStopped() {
		return !recording;
	}
}
