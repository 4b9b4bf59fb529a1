/*
 * Plays a stream of MP3 frames through one shared mono 16-bit AudioTrack at 44100 Hz. startPlay
 * stores the input stream and starts a daemon PlayThread, which decodes frames with the static
 * Lame decoder, damps near-clipping samples and writes only the right-channel samples to the
 * track. The state field gates output: samples are written only while PLAYING, pausePlay flushes
 * the track and closes the decoder, and a later startPlay reopens it. releasePlayer ends the
 * thread and releases the track, which initAudioTrack or setVolume rebuild on demand.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import com.welvizo.smartwalkietalkie.Bluetooth.BluetoothManager;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.io.InputStream;

import net.sourceforge.lame.Lame;

public class Mp3Player implements AudioPlayer {

	public static enum PlayerState {
		PLAYING, STOPPED, READING_HEADER, BUFFERING, PAUSED
	}

	int Pcm_SAMPLE_RATE = 44100;
	public AudioTrack audioTrack;

	/**
	 * Creates the shared player on the first call; later calls return the same object.
	 */
	public static Mp3Player instence() {
		if (instence == null) {
			instence = new Mp3Player();
		}
		return instence;
	}
	
	static Mp3Player instence;

	float audioTrackVolume = 1.0f;

	PlayThread playThread;
	PlayerState state;

	static {
		System.loadLibrary("lame");
	}

	/**
	 * Sizes the buffer to the platform minimum, uses the stream type BluetoothManager reports,
	 * starts the track and reapplies the stored volume; setVolume then finds a non-null track, so
	 * it only sets the gain.
	 */
	void initAudioTrack(){
		int audioTrackBufferSize = AudioTrack.getMinBufferSize(Pcm_SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(
				BluetoothManager.btInstance().getAudioTrackStreamType(),
				Pcm_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, audioTrackBufferSize,
				AudioTrack.MODE_STREAM);
		audioTrack.play();
		setVolume(audioTrackVolume);
	}


	/**
	 * Logs the track state once, one second later, from a separate thread.
	 */
	public void whatchAudioTreakState() {
		new Thread() {
			public void run() {
				try {
					sleep(1000L);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				WsLog.i("///audiotrack state:" + audioTrack.getState());
			}
		}.start();
	}

	/**
	 * Running total of decoder restarts across play threads, used only in the log message.
	 */
	int pcmErrorCounter = 0;
	public void writePCMData(short[] pcmData, int amountToRead) {
		// Nothing is written unless the state is PLAYING, so after stopPlay the thread keeps
		// decoding but its output is dropped.
		if (pcmData != null && amountToRead > 0 && audioTrack != null && isPlaying()) {
			audioTrack.write(pcmData, 0, amountToRead);
		}
	}

	@Override
	public synchronized boolean isPlaying() {
		return state == PlayerState.PLAYING;
	}

	@Override
	public void setVolume(double volume) {
		setVolume((float) volume);
	}

	public void setVolume(float volume) {
		// Stored first so a track built later starts at this volume.
		audioTrackVolume = volume;
		if (audioTrack == null) {
			initAudioTrack();
		} else {
			// AudioTrack.setVolume exists from API 21; older devices set both stereo gains to the
			// same value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioTrack.setVolume(audioTrackVolume);
			} else {
				audioTrack.setStereoVolume(audioTrackVolume, audioTrackVolume);
			}
		}
	}

	InputStream inputStream;

	@Override
	public void startPlay(InputStream io) {
		// After a Bluetooth change the track is rebuilt so it picks up the new stream type;
		// clearing the flag makes this happen once per change.
		if (BluetoothManager.btInstance().bBluetoothStateChanged) {
			BluetoothManager.btInstance().bBluetoothStateChanged = false;
			if (audioTrack != null || playThread != null) {
				releasePlayer();
			}
			initAudioTrack();
		}
		// A live thread is reused: after a pause the decoder closed by pausePlay is reopened,
		// otherwise the track is restarted. The io argument is not used on this path, so the
		// thread keeps reading its first stream.
		if (playThread != null && playThread.isRunning()) {
			if (state == PlayerState.PAUSED) {
				state = PlayerState.PLAYING;
				Lame.initializeDecoder();
				Lame.playerState = PlayerState.PLAYING;
			} else
				audioTrack.play();
			state = PlayerState.PLAYING;
		} else {
			Lame.playerState = PlayerState.PLAYING;
			this.inputStream = io;

			WsLog.w("startPlay mp3 player");
			if (audioTrack == null) {
				initAudioTrack();
			}
			state = PlayerState.PLAYING;
			playThread = new PlayThread();
			playThread.setDaemon(true);
			playThread.start();
		}
	}

	@Override
	public void stopPlay() {
		// Only a playing track is stopped; the thread keeps running until releasePlayer.
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		state = PlayerState.STOPPED;
	}

	public void pausePlay() {
		state = PlayerState.PAUSED;
		Lame.playerState = PlayerState.PAUSED;
		if (audioTrack != null) {
			audioTrack.flush();
		}
		Lame.closeDecoder();
	}

	public synchronized boolean isStopped() {
		return state == PlayerState.STOPPED;
	}

	@Override
	public void releasePlayer() {
		// The thread is signalled and dropped before the track is released, so the next startPlay
		// builds both anew.
		if (playThread != null) {
			playThread.stopRun();
			playThread = null;
		}

		stopPlay();
		state = PlayerState.STOPPED;

		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}

	}

	@Override
	public AudioTrack getPlayer() {
		return audioTrack;
	}

	class PlayThread extends Thread {

		/**
		 * Becomes true only once run has begun, so a thread that was started but not yet scheduled
		 * reports false.
		 */
		boolean isRunning = false;

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Each decodeFrame call fills up to 4096 samples per channel and returns the count.
			short[] pcmAudioLeftToPlay = new short[4096];
			short[] pcmAudioRightToPlay = new short[4096];

			Lame.initializeDecoder();
			int pcmForIntSize=0;
			isRunning = true;
			while (isRunning && !interrupted()) {
				pcmForIntSize=0;

				try {
					WsLog.v("ready listen");
					pcmForIntSize = Lame.decodeFrame(inputStream, pcmAudioLeftToPlay, pcmAudioRightToPlay);
					WsLog.v("decoded:" + pcmForIntSize);

					// Count near-clipping samples and pull them back from the limit
					int noizCount = 0;
					int errorPositionSum = 0;
					// A sample beyond ±32760 is pulled 1000 toward zero, so 32765 becomes 31765;
					// errorPositionSum counts such samples among the first 10.
					for (int i = 0; i < pcmForIntSize; i++) {
						if (pcmAudioRightToPlay[i] > 32760 || pcmAudioRightToPlay[i] <-32760) {
							noizCount++;
							if(i<10){
								errorPositionSum++;
							}
							pcmAudioRightToPlay[i] += pcmAudioRightToPlay[i] > 0 ? -1000 : 1000;
						}
					}

					// A frame is treated as corrupt when more than 3 of its first 10 samples are
					// near clipping, or more than a fifth overall: for 1152 samples the limit is
					// 1152/5 = 230, so 231 triggers a decoder restart and the frame is dropped. An
					// empty frame never triggers it.
					if ( errorPositionSum > 3 || noizCount > pcmForIntSize/5) {
						pcmErrorCounter++;
						WsLog.e("PCM error" +":decoder reinitialize:"+noizCount+":total:"+pcmErrorCounter);
						Lame.closeDecoder();
						Lame.initializeDecoder();

						continue;
					}

				} catch (IOException e) {
					// The count was reset to 0 before the read, so a failed read writes nothing.
					e.printStackTrace();
				}
				WsLog.v("pcm left:" + pcmForIntSize + "///" + pcmAudioLeftToPlay.length);
				WsLog.v("pcm right:" + pcmForIntSize + "///" + pcmAudioRightToPlay.length);

				// While paused, decoded data is discarded: both buffers are replaced with zeroed
				// arrays and the track is flushed.
				if(state == PlayerState.PAUSED){
					pcmAudioLeftToPlay = new short[4096];
					pcmAudioRightToPlay= new short[4096];
					audioTrack.flush();
					continue;
				}

				// Only the right channel reaches the mono track.
				writePCMData(pcmAudioRightToPlay, pcmForIntSize);

				// Once the decoder reports it is no longer playing, the thread releases the whole
				// player itself, which also nulls playThread and the track, and then exits.
				if (!Lame.isPlaying()) {
					releasePlayer();
					break;
				}
			}
		}

		/**
		 * The loop checks both the flag and the interrupt, so it ends at its next pass.
		 */
		public void stopRun() {
			isRunning = false;
			interrupt();
		}

		public boolean isRunning() {
			return isRunning;
		}
	}
}
