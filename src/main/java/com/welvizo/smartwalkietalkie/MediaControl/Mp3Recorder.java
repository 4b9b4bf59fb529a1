/*
 * Captures mono 16-bit microphone audio at 44100 Hz, encodes it to MP3 and writes each encoded
 * chunk, followed by a delimiter, to a caller-supplied stream. One shared instance owns the
 * AudioRecord and a daemon RecordThread. startRecord, pauseRecord and stopRecord change the shared
 * state field, which the thread polls to decide whether to read, wait or finish. Progress and
 * failures go to the Handler from setHandle as the MSG_ constants and are skipped when none is
 * set. When its loop ends, the thread flushes and closes the encoder and releases the recorder.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Util.Lame;

import java.io.IOException;
import java.io.OutputStream;

public class Mp3Recorder implements AudioRecorder {
	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_STREAM_INIT = 7;
	public static final int MSG_ERROR_CLOSE_STREAM = 8;
	static final int PcmSamplerate = 44100;

	AudioRecord audioRecord;

	RecordThread recordThread;

	public EncodeConfig config;

	static {
		System.loadLibrary("lamemp3");

	}

	/**
	 * Created eagerly when the class loads.
	 */
	private static Mp3Recorder instence = new Mp3Recorder();

	public static Mp3Recorder instence() {
		return instence;
	}

	@Override
	public AudioRecord getRecorder() {
		return audioRecord;
	}

	@Override
	public void startRecord(OutputStream os) {
		// Nothing happens while a running thread is recording. A pause resumes on the existing
		// thread by restarting capture and changing state. Otherwise a new thread is started on
		// os, with a default EncodeConfig if none was set.
		if (recordThread == null || !recordThread.isRun || !isRecording()) {
			if (state == State_Paused) {
				if (audioRecord == null) {
					initAudioRecord();
				}

				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					audioRecord.startRecording();
				state = State_Recording;
			} else {
				if (config == null)
					config = new EncodeConfig();
				recordThread = new RecordThread(os);
				recordThread.setDaemon(true);
				recordThread.start();
			}
		}
	}

	@Override
	public void stopRecord() {
		// The state change alone does not end the loop; stopRun clears the flag and interrupts any
		// 100 ms wait, then the thread's cleanup releases the recorder.
		state = State_Stopped;
		if (recordThread != null) {
			recordThread.stopRun();
		}
	}

	/**
	 * Pausing works through the state field, which makes the loop wait, and by stopping capture;
	 * audioRecord must already exist here.
	 */
	public void pauseRecord() {
		state = State_Paused;
		if (recordThread != null) {
			recordThread.pause();
		}
		if (audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
	}

	@Override
	public boolean isRecording() {
		// Compares against the AudioRecord constant that the thread stores when it starts and
		// replaces on exit.
		return state == AudioRecord.RECORDSTATE_RECORDING;
	}

	class RecordThread extends Thread {
		boolean isRun = false;
		OutputStream outputStream;

		RecordThread(OutputStream stream) {
			this.outputStream = stream;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			int readSize = 0;
			int encodeSize = 0;
			// 22664 shorts per read; mp3buffer is 7200 + 22664 × 2 × 1.25 = 63860 bytes, which
			// also holds the delimiter appended after each chunk.
			short[] buffer = new short[22664];
			byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 2 * 1.25)];
			// The returned size is also the sample count each read requests, so it must not exceed
			// buffer.length; a negative value means setup failed, and the loop retries it.
			int minBufferSize = initAudioRecord();
			if (minBufferSize < 0 && mHandler != null)
				mHandler.sendEmptyMessage(MSG_ERROR_STREAM_INIT);

			WsLog.e("pcm buffer:" + buffer.length + " / mp3buffer:" + mp3buffer.length);
			// Input and output sample rates are both config.sampleRate.
			Lame.init(config.sampleRate, config.channels, config.sampleRate, config.bitrate);

			try {
				// Set before the loop so isRecording is true once the thread is running.
				state= AudioRecord.RECORDSTATE_RECORDING;
                isRun = true;
				if (mHandler != null)
					mHandler.sendEmptyMessage(MSG_REC_STARTED);

					while (isRun && !isInterrupted()) {
						// Setup is retried on each pass, with a 100 ms wait between passes, until
						// a recorder exists and a valid size is returned; each failure reports
						// MSG_ERROR_REC_START.
						if (audioRecord == null || minBufferSize < 0 ) {
							minBufferSize = initAudioRecord();
							if (minBufferSize < 0 && mHandler != null) {
								mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
							}
						}
						// While paused, without a mic, or not yet capturing, poll every 100 ms instead of reading.
						if( state == State_Paused || audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
							try {
								Thread.sleep(100);
							}catch (Exception e){
								;
							}
						} else {
                            // A negative count is an AudioRecord error and ends recording; a zero
                            // count is skipped.
                            readSize = audioRecord.read(buffer, 0, minBufferSize);
							if (readSize < 0) {
								if (mHandler != null)
									mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
								break;
							} else if (readSize == 0) {
								;
							} else {
								// The mono buffer is passed as both left and right input; a zero
								// result means the encoder has kept the samples without emitting a
								// frame yet.
								encodeSize = Lame.encode(buffer, buffer, readSize, mp3buffer);
								if (encodeSize < 0) {
									if (mHandler != null)
										mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
									break;
								}
								if (encodeSize != 0) {
									try {
										writeChunk(mp3buffer, encodeSize);
									} catch (Exception e) {
										if (mHandler != null)
											mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
										break;
									}
								}
							}
						}
					}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Whatever ends the loop, the encoder is flushed (its last bytes written like any
				// chunk) and closed, the recorder released and state set to stopped. The next
				// startRecord then builds a fresh thread.
				isRun = false;
				int flushResult = Lame.flush(mp3buffer);
				if (flushResult < 0 && mHandler != null)
					mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
				else if (flushResult > 0) {
					try {
						writeChunk(mp3buffer, flushResult);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				Lame.close();
				state = AudioRecord.RECORDSTATE_STOPPED;
			}

			// Sent only after cleanup, so the recorder is already released when it is posted.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MSG_REC_STOPPED);
			}
		}

		// Each encoded chunk is followed by a delimiter
		private void writeChunk(byte[] mp3buffer, int size) throws IOException {
			// The 9-byte delimiter is copied into mp3buffer right after the encoded bytes so both
			// go out in one write; size plus 9 must fit in mp3buffer.
			byte[] delimiter="\r\ndelim\r\n".getBytes();
			System.arraycopy(delimiter, 0, mp3buffer, size, delimiter.length);
			outputStream.write(mp3buffer, 0,size + delimiter.length);
			outputStream.flush();
		}

		public void stopRun() {
			isRun = false;
			interrupt();
		}

		public void pause(){

		}
	}

	private Handler mHandler;
	private int state;

	public void setHandle(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Pending messages are cleared and the handler dropped, after which the thread's null checks
	 * skip sending.
	 */
	public void destroy() {
		stopRecord();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	/**
	 * Returns the read size: the platform minimum buffer size scaled by
	 * GlobalVars.EncodeBuffersizeMultiplier, e.g. 3584 × 2.0 = 7168, or -1 when the minimum cannot
	 * be obtained or a new recorder fails to start. An existing recorder is only restarted; a new
	 * one is given 100 bytes beyond that size.
	 */
	private int initAudioRecord()
	{
		int optimalFrameRateInHz = PcmSamplerate;

		int minInternalBufferSize = AudioRecord.getMinBufferSize(
				optimalFrameRateInHz,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT
		);

		int recordingBufferSize = -1;

		if (minInternalBufferSize < 0) {
			recordingBufferSize = -1;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
			}
		} else {
			recordingBufferSize = (int)(minInternalBufferSize * GlobalVars.EncodeBuffersizeMultiplier);

			if (audioRecord != null){
				if( audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
					audioRecord.startRecording();
				}
			}else {
				audioRecord = new AudioRecord(
						AudioSource.MIC,
						optimalFrameRateInHz,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						recordingBufferSize+100
				);
				try {
					audioRecord.startRecording();
				}catch (IllegalStateException e){
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
					}
					return -1;
				}
			}
		}
		return recordingBufferSize;
	}
}
