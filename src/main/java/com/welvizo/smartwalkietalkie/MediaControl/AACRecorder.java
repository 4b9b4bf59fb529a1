/*
 * Captures microphone PCM, encodes it to AAC on a background thread and writes each encoded frame,
 * followed by a text delimiter, to the caller's OutputStream. startRecord does one of two things.
 * If capture is paused, it resumes it on the running thread. Otherwise it joins any old thread and
 * starts a new RecordThread, which sets up the mic and codec through initAudioRecord and
 * initEncoder, then loops reading, queuing and draining the codec. The singleton's encoder,
 * AudioRecord and state fields are shared between the caller's thread and the worker; the worker's
 * finally releases both objects and nulls them, so each new start builds fresh ones. Progress and
 * failures go to the optional Handler as the MSG_ constants.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AACRecorder implements AudioRecorder {

    /**
     * Single shared instance; every caller reaches the same mic, codec and thread through
     * instence().
     */
    private static AACRecorder instence = new AACRecorder();
    private Handler mHandler;

    /**
     * One of AudioRecorder's State_ values; pauseRecord, stopRecord and the worker write it, and
     * the worker's loop reads it to decide whether to read the mic.
     */
    private int state;

    /**
     * Codes sent as empty messages to the Handler given to setHandle; nothing is sent while it is
     * null.
     */
    public static final int MSG_REC_STARTED = 0;
    public static final int MSG_REC_STOPPED = 1;
    public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
    public static final int MSG_ERROR_REC_START = 4;
    public static final int MSG_ERROR_AUDIO_RECORD = 5;
    public static final int MSG_ERROR_AUDIO_ENCODE = 6;
    public static final int MSG_ERROR_STREAM_INIT = 7;
    public static final int MSG_ERROR_CLOSE_STREAM = 8;


    RecordThread recordThread;
    AudioRecord audioRecord;
    private MediaCodec encoder;

    public static AACRecorder instence(){
        return instence;
    }


    @Override
    public AudioRecord getRecorder(){
        return audioRecord;
    }

    @Override
    public void startRecord(final OutputStream outputStream){
        // Ignored while a thread is live and capturing; a paused recorder reports not recording,
        // so it falls through to the resume branch.
        if(recordThread != null && recordThread.isRun && isRecording() ) {
            return;
        }

        // Resume: the worker is still looping and only sleeps while paused, so restarting the mic
        // and setting State_Recording makes it read again; the new outputStream is not used in
        // this branch.
        if(state == AudioRecorder.State_Paused){

            if(audioRecord == null) initAudioRecord();
            if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                audioRecord.startRecording();
            }
            state = State_Recording;

        }else{
            // An earlier thread releases the shared encoder and mic in its finally, so it is
            // stopped and waited for before the new one starts.
            if(recordThread != null) {
                recordThread.stopRun();
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Daemon, so this thread does not by itself keep the process from exiting.
            recordThread = new RecordThread(outputStream);
            recordThread.setDaemon(true);
            recordThread.start();
        }
    }

    class RecordThread extends Thread{

        /**
         * Loop flag cleared by stopRun and by the finally; startRecord also checks it before
         * returning early.
         */
        boolean isRun = false;
        /**
         * Holds one encoded frame plus the delimiter. packetSize is the write offset and goes back
         * to 0 after each write, sent or failed.
         */
        byte[] packetData = new byte[1024];
        OutputStream outputStream;
        int maxPacketSize = 120, packetSize = 0;

        RecordThread(OutputStream os){
            outputStream = os;
        }

        @Override
        public void run() {

            ByteBuffer[] inputBuffers;
            ByteBuffer[] outputBuffers;

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); // Use this, thread priority for audio
            // Creates and configures the encoder if none exists and starts the mic; the returned
            // size is the number of bytes read per loop pass.
            int recordingSize = initAudioRecord();
            if(recordingSize < 0) {
                WsLog.e("recordingSize error::" + recordingSize);
                if(mHandler != null) mHandler.sendEmptyMessage(MSG_ERROR_STREAM_INIT);
            }

            try{
                // A failed init ends here, and the finally below cleans up and reports the stop.
                byte micBuffer[] = new byte[recordingSize];
                state = State_Recording;

                isRun = true;

                if(mHandler != null)
                    mHandler.sendEmptyMessage(MSG_REC_STARTED);

                // initEncoder only configures the codec, so it must be started here before any
                // buffer is dequeued.
                encoder.start();

                // These arrays are indexed only on releases before API 21; later ones fetch each
                // buffer by index.
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();

                while( isRun && !isInterrupted() ) {

                    // Rebuilds the mic after it was dropped or after a failed setup; a failure is
                    // reported but the pass continues.
                    if(audioRecord == null || recordingSize < 0){
                        recordingSize = initAudioRecord();
                        if(recordingSize < 0){
                            WsLog.e("aacrecorder: recordingSize < 0");
                            if(mHandler != null) mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
                        }
                    }

                    // Reads only when not paused and the mic is running; otherwise the else branch
                    // sleeps 200 ms so a paused thread does not spin.
                    if(state != AudioRecorder.State_Paused && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                        WsLog.v("audioRecord started");

                        // Blocks until up to recordingSize bytes of 16-bit mono PCM are available.
                        int readSize = audioRecord.read( micBuffer, 0, recordingSize ); // read audio data to buffer

                        if (readSize < 0) {
                            // Bad read! one of AudioRecord.ERROR bad value, or ERROR_INVALID_OPERATION
                            if(mHandler != null) {
                                mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
                            }
                            WsLog.e("--- audio record end ---");
                            break;

                        } else if (readSize == 0) {
                            // Nothing read: go to the next pass without touching the codec.
                            WsLog.e("audioRecord size:" + readSize);
                            continue;
                        }

                        try {

                            WsLog.i("AudioRecoder:" + readSize + " bytes read");
                            // Waits at most 1000 microseconds for a free input buffer; if none is
                            // free, this block of PCM is dropped.
                            int inputBufferIndex = encoder.dequeueInputBuffer(1000);
                            if (inputBufferIndex >= 0) {

                                ByteBuffer inputBuffer;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                                else
                                    inputBuffer = inputBuffers[inputBufferIndex];

                                inputBuffer.clear();
                                inputBuffer.put(micBuffer, 0, readSize);
                                inputBuffer.flip();

                                // Presentation time and flags are 0; only the readSize bytes just
                                // put are handed to the codec.
                                encoder.queueInputBuffer(inputBufferIndex, 0, readSize, 0, 0);
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                // Gives the codec 100 microseconds to produce output for this or
                                // earlier input.
                                int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 100);
                                WsLog.v("outputBufferId:" + outputBufferId);

                                // Refreshes the pre-API-21 output array; the id is negative, so
                                // this pass sends nothing and a later pass picks up the output.
                                if( outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                                    outputBuffers = encoder.getOutputBuffers();

                                // Drains every frame that is ready; after the first, the timeout 0
                                // below means no further waiting.
                                while (outputBufferId >= 0) {

                                    // each encoded frame is followed by this delimiter on the stream
                                    byte delim[] = "\r\ndelim\r\n".getBytes();

                                    final int outBitsSize = bufferInfo.size;

                                    ByteBuffer outputBuffer;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        outputBuffer = encoder.getOutputBuffer(outputBufferId);
                                    else
                                        outputBuffer =  outputBuffers[outputBufferId];

                                    // Exposes only the frame's bytes from offset to offset+size
                                    // and copies them to the start of packetData; the frame plus
                                    // the 9-byte delimiter must fit in its 1024 bytes.
                                    outputBuffer.position(bufferInfo.offset);
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                    outputBuffer.get(packetData, packetSize, outBitsSize);

                                    WsLog.i("AudioEncoder:" + outBitsSize + " bytes encoded");

                                    try {
                                        // E.g. a 200-byte frame gives packetSize 200, the
                                        // delimiter fills bytes 200 to 208, and 209 bytes are
                                        // written.
                                        packetSize += outBitsSize;
                                        System.arraycopy(delim, 0, packetData, packetSize, delim.length);
                                        outputStream.write(packetData, 0, packetSize + delim.length);
                                        outputStream.flush();
                                        WsLog.e("media send:" + (packetSize + delim.length));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (mHandler != null)
                                            mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
                                        // The frame is dropped: the packet and the output buffer
                                        // are freed below as after a sent one.
                                    }
                                    packetSize = 0;

                                    outputBuffer.clear();
                                    // Returns the buffer to the codec; false because nothing is
                                    // rendered to a surface.
                                    encoder.releaseOutputBuffer(outputBufferId, false);
                                    outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 0);
                                }
                            } else {
                                WsLog.w("inputBufferIndex not ready");
                            }
                        }catch (IllegalStateException e){
                            WsLog.e("reset decoder");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                encoder.reset();
                            }

                            encoder.release();
                            encoder = null;

                            try{
                                Thread.sleep(500);
                                // Recreates and configures the codec; start is called separately
                                // below.
                                initEncoder(recordingSize);
                            }catch(Exception e1){
                                e1.printStackTrace();
                            }

                            encoder.start();

                            try { Thread.sleep(500); }catch(Exception e1){}

                            // Only releases before API 21 index these arrays.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffers = encoder.getInputBuffers();
                                outputBuffers = encoder.getOutputBuffers();
                            }

                        }
                    } else {
                        try { Thread.sleep(200); } catch (Exception e) {}
                    }

                }

            } catch ( final Exception e ){
                e.printStackTrace();

            }finally {

                // Releases both shared objects and nulls them, so the next startRecord creates new
                // ones through initAudioRecord.
                isRun = false;

                if(encoder != null){
                    encoder.release();
                    encoder = null;
                }

                if(audioRecord != null){
                    audioRecord.release();
                    audioRecord = null;
                }

                state = AudioRecorder.State_Stopped;
            }

            // Sent after cleanup on every exit path, unless destroy has cleared the Handler.
            if(mHandler != null) mHandler.sendEmptyMessage(MSG_REC_STOPPED);
        }

        public void pause(){
        }

        public void stopRun(){
            // Both the flag and the interrupt are checked at the top of the loop, so the current
            // pass finishes first.
            isRun = false;
            interrupt();
        }

    }

    @Override
    public void stopRecord(){
        // Does not wait for the thread; startRecord joins it before starting another.
        state = AudioRecorder.State_Stopped;
        if(recordThread != null)
            recordThread.stopRun();
    }

    public void pauseRecord(){
        // The state changes before the mic stops so the worker's check stops reading; needs a mic
        // created by an earlier start.
        state = AudioRecorder.State_Paused;
        if(recordThread != null)
            recordThread.pause();

        if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
            audioRecord.stop();
        }
    }

    @Override
    public boolean isRecording(){
        // Paused and stopped both count as not recording.
        return state == AudioRecorder.State_Recording;
    }

    public void setHandle(Handler h){
        mHandler = h;
    }

    public void destroy(){

        stopRecord();

        // Drops pending messages and the Handler, so later messages from the worker, including
        // MSG_REC_STOPPED, are not delivered.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler = null;
    }


    /**
     * Creates the encoder and the AudioRecord if needed, and starts capture. Returns the read
     * size in bytes. Returns -1 when the size query, encoder setup or start fails.
     */
    private int initAudioRecord(){

        AACConfig config = new AACConfig();
        int sampleRate = config.samplerate ;
        int channelConfig = config.audioInChannels;
        int dataFormat = config.auidoEncording;
        // Negative when the platform rejects the rate, channel and format combination.
        int minBufferSize = AudioRecord.getMinBufferSize( sampleRate, channelConfig, dataFormat );
        int result = 0;

        if( minBufferSize < 0 ){

            if(mHandler != null) mHandler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
            result = -1;

        } else {

            try {
                // A running encoder, as on a resume, is kept.
                if(encoder == null) initEncoder(minBufferSize);
            }catch (IOException e){
                e.printStackTrace();
                return -1;
            }

            // Read size is the platform minimum scaled by GlobalVars.EncodeBuffersizeMultiplier.
            int bufferSize = (int)(minBufferSize * GlobalVars.EncodeBuffersizeMultiplier);

            result = bufferSize;

            if(audioRecord == null) {

                AACConfig encoderConfig = new AACConfig();

                // The internal buffer is 100 bytes larger than the read size.
                audioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, encoderConfig.samplerate, encoderConfig.audioInChannels, encoderConfig.auidoEncording, bufferSize+100 );
               try{
                   audioRecord.startRecording();
               }catch(IllegalStateException e){

                   if(mHandler != null) mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
                   // The AudioRecord is kept although start failed; only the result marks the
                   // failure.
                   result = -1;
               }

            }else if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
               audioRecord.startRecording();
            }
        }
        return result;


    }

    /**
     * Creates an AAC-LC encoder from AACConfig and configures it for encoding, leaving it
     * unstarted for the caller.
     */
    private boolean initEncoder(int minBufSize) throws IOException {

        AACConfig config = new AACConfig();
        encoder = MediaCodec.createEncoderByType(config.encoderType);
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, config.mime);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.channels);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.samplerate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.profile);

        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return true;
    }

    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = 2;  //AAC LC
        int freqIdx = 4;  //44.1KHz
        int chanCfg = 1;  //mono



        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
        packet[3] = (byte) (((chanCfg&3)<<6) + (packetLen>>11));
        packet[4] = (byte) ((packetLen&0x7FF) >> 3);
        packet[5] = (byte) (((packetLen&7)<<5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }


}
