/*
 * Runs both directions of an AAC voice link. A record thread captures 44100 Hz mono PCM, encodes
 * it and writes each frame plus a delimiter to an OutputStream. A player thread reads an
 * InputStream, splits it at the same delimiter, decodes each frame and writes the PCM to an
 * AudioTrack. Codec and audio objects are fields of the singleton, created by setEncoder,
 * setPlayer and setDecoder and released and nulled when each thread ends, so the next start builds
 * new ones. Volatile isRecording and isPlaying flags let the caller end the loops; writePCMData,
 * releasePlayer and pausePlay are synchronized so the track is not released during a write.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AacMediaController implements AudioRecorder, AudioPlayer {

    /**
     * Reached through instence(); the constructor is private.
     */
    public static AacMediaController instence = new AacMediaController();
    private String Tag = "Acme-AacClass";

    /**
     * Capture rate for the mic in the record thread and in findAudioRecorder.
     */
    static final int PcmSamplerate = 44100;

    private MediaCodec encoder;
    private MediaCodec decoder;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    /**
     * Set by the caller and read by the record thread, hence volatile; the thread's finally also
     * clears it.
     */
    private volatile boolean isRecording = false;
    private int recorderState;
    private Thread recordThread;

    /**
     * Cleared by stopPlay and releasePlayer; the player thread checks it on each pass.
     */
    private volatile boolean isPlaying = false;
    private int playerState;

    double volume = 1.0;
    boolean started = false;

    /**
     * Supplies sample rate, bitrate and channels for the codecs and the track.
     */
    EncodeConfig config = new EncodeConfig();

    public static AacMediaController instence(){
        return instence;
    }

    private AacMediaController(){}

    @Override
    public void startRecord(final OutputStream os){
        // Signals the old thread and waits for it to end, as its finally releases the shared
        // encoder and mic.
        if(isRecording) stopRecord();
        if(recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The previous thread's finally nulled the encoder, so each start configures a new one; if
        // that fails, encoder stays null and the thread's start call throws into its catch.
        if(encoder == null){
            try {
                setEncoder();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(config == null) config = new EncodeConfig();

        // Set before the thread starts so a stopRecord issued right away is still seen by the
        // loop.
        isRecording = true;
        recordThread = new Thread(){
            @Override
            public void run(){
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    //read
                    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                    int format = AudioFormat.ENCODING_PCM_16BIT;
                    // Each read asks for the platform minimum, and the mic's buffer is that
                    // minimum plus 200 bytes.
                    int minBufferSize = AudioRecord.getMinBufferSize(PcmSamplerate, channelConfig, format);
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            PcmSamplerate, channelConfig, format, minBufferSize + 200);

                    byte[] micBuffer = new byte[minBufferSize];

                    //encoding setting

                    encoder.start();
                    audioRecord.startRecording();

                    // each encoded frame is followed by this delimiter on the stream
                    byte delim[] = "\r\ndelim\r\n".getBytes();

                    while (isRecording) {
                        //read
                        int readSize = audioRecord.read(micBuffer, 0, minBufferSize);

                        WsLog.i( "AudioRecoder:" + readSize + " bytes read" );

                        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
                        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
                        //encoding
                        int inputBufferIndex = encoder.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            // Copies the whole buffer but queues only readSize bytes of it.
                            inputBuffer.put(micBuffer);
                            encoder.queueInputBuffer(inputBufferIndex, 0, readSize, 0, 0);
                        }
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Timeout 0: takes whatever output is ready and goes back to reading.
                        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                        while (outputBufferIndex >= 0) {
                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                            byte[] outData = new byte[bufferInfo.size];
                            outputBuffer.get(outData);

                            WsLog.i("AudioEncoder:" + bufferInfo.size + " bytes encoded");

                            // Frame and delimiter are joined so each frame goes out in one write;
                            // e.g. 200 bytes become 209.
                            byte result[] = new byte[outData.length + delim.length];
                            System.arraycopy(outData, 0, result, 0, outData.length);
                            System.arraycopy(delim, 0, result, outData.length, delim.length);


                            os.write(result, 0, result.length);
                            os.flush();

                            Log.e("Acme","send:" + outData.length);
                            encoder.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                        }
                    }


                }catch(Exception e){
                    e.printStackTrace();
                }finally {
                    // Stops, releases and nulls the codec and mic; clearing isRecording lets
                    // isRecording() report the end after an error as well.
                    if (encoder != null) {
                        encoder.stop();
                        encoder.release();
                        encoder = null;
                    }
                    if(audioRecord != null){
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }
                    isRecording = false;
                }
            }
        };
        recordThread.start();
    }

    @Override
    public void stopRecord(){
        // Only clears the flag; the thread ends after its current pass, and startRecord joins it.
        isRecording = false;
    }

    @Override
    public AudioRecord getRecorder(){
        return audioRecord;
    }

    @Override
    public boolean isRecording(){
        return isRecording;
    }

    @Override
    public void startPlay(final InputStream is){
        // Already playing: only resumes a track halted by pausePlay, without starting a second
        // reader.
        if(isPlaying){
            audioTrack.play();
        }else{
            // Builds both objects when either is missing; a failure returns without starting a
            // thread.
            if(decoder == null || audioTrack == null){
                try {
                    setPlayer();
                    setDecoder();
                }catch(IOException e){
                    e.printStackTrace();
                    return;
                }
            }

            // The decoder this thread owns; comparing it with the field tells the thread whether
            // releasePlayer has run.
            final MediaCodec codec = decoder;
            new Thread(){

                public void run(){

                    byte recieveBuffer[] = new byte[1024];
                    int len = recieveBuffer.length;
                    // Collects one frame up to the delimiter AACRecorder writes after it.
                    byte frame[] = new byte[1024];
                    int frameSize = 0;

                    try{
                        isPlaying = true;
                        audioTrack.play();
                        decoder.start();

                        decoder.getInputBuffers();
                        decoder.getOutputBuffers();

                        // releasePlayer replaces the decoder, which ends this loop.
                        while(isPlaying && codec == decoder){

                            try{
                                // Blocks until data arrives; -1 means the stream ended, which
                                // closes it and stops playback.
                                int bytesRead = is.read(recieveBuffer);
                                if(bytesRead == -1) {
                                    WsLog.e("bytesRead:-1");
                                    is.close();
                                    stopPlay();
                                    break;
                                }
                                WsLog.w("recieved:" + len + "//\n" + Arrays.toString(recieveBuffer).replace("\r", ""));

                                // Bytes are copied one at a time; at a delimiter the bytes before
                                // it are decoded, e.g. 209 collected bytes give a 200-byte frame,
                                // and 1024 bytes without a delimiter are discarded.
                                for(int i = 0; i < bytesRead; i++){
                                    frame[frameSize++] = recieveBuffer[i];
                                    if(endsWithDelim(frame, frameSize)){
                                        decodeFrame(codec, frame, frameSize - delim.length);
                                        frameSize = 0;
                                    }else if(frameSize == frame.length) frameSize = 0;
                                }

                                if(!started){
                                    started = true;
                                }
                            }catch(IOException e){
                                // A read error ends the loop, and the finally then releases the
                                // player.
                                e.printStackTrace();
                                break;
                            }

                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }finally {
                        // Releases the player unless releasePlayer already did, so the next
                        // startPlay builds a new one.
                        if(codec == decoder) releasePlayer();
                        else if(decoder == null) isPlaying = false;
                    }
                }

            }.start();
        }
    }


    public synchronized void writePCMData(short[] buf, int amountToRead) {
        // PCM is dropped unless a track exists and playback is on; synchronized with releasePlayer
        // so the track cannot be released during a write.
        if (buf != null && amountToRead > 0 && audioTrack != null && isPlaying()) {
            audioTrack.write(buf, 0, amountToRead);
        }
    }



    @Override
    public void stopPlay(){
        // Only clears the flag; the player thread leaves its loop after its current read returns
        // and then releases the track and decoder.
        isPlaying = false;
    }

    @Override
    public synchronized void releasePlayer() {
        isPlaying = false;
        // release() also stops the track and the codec.
        if(audioTrack != null) audioTrack.release();
        if(decoder != null) decoder.release();
        // Nulling both makes the next startPlay rebuild them and makes the player thread's
        // identity check fail.
        audioTrack = null;
        decoder = null;
    }

    /**
     * Must match the 9 bytes the recorder writes after each frame.
     */
    private final byte delim[] = "\r\ndelim\r\n".getBytes();

    /**
     * True when the last delim.length bytes before size equal the delimiter; false for anything
     * shorter.
     */
    private boolean endsWithDelim(byte[] buf, int size){
        if(size < delim.length) return false;
        for(int i = 0; i < delim.length; i++)
            if(buf[size - delim.length + i] != delim[i]) return false;
        return true;
    }

    /**
     * Feeds one AAC frame to the decoder and writes the PCM it has ready to the track.
     */
    private void decodeFrame(MediaCodec codec, byte[] frame, int size){
        // Waits up to 10 ms for an input buffer; if none frees up, the frame is dropped, but
        // pending output is still drained.
        int inputBufferIndex = codec.dequeueInputBuffer(10000);
        if(inputBufferIndex >= 0){
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();
            inputBuffer.put(frame, 0, size);
            codec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex;
        // Negative indexes other than TRY_AGAIN_LATER only report format or buffer changes.
        while((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER){
            if(outputBufferIndex < 0) continue;
            // 16-bit samples: bufferInfo.size bytes become size/2 shorts, e.g. 2048 bytes give
            // 1024.
            short[] pcm = new short[bufferInfo.size / 2];
            // Reads the PCM in native byte order; the buffer can be released before the write
            // because pcm holds a copy.
            codec.getOutputBuffer(outputBufferIndex).order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm);
            codec.releaseOutputBuffer(outputBufferIndex, false);
            writePCMData(pcm, pcm.length);
        }
    }

    protected void finish(){
        // Expects all four objects to exist.
        audioRecord.release();
        audioTrack.release();

        encoder.release();
        decoder.release();
    }

    private boolean setPlayer() {

        // Track at the config's sample rate, mono 16-bit, on the voice-call stream with the
        // minimum buffer; returns false when it fails to initialize.
        int outBufferSize = AudioTrack.getMinBufferSize(config.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                config.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                outBufferSize, AudioTrack.MODE_STREAM);

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return false;

        return true;
    }

    /**
     * Configures an AAC-LC encoder without starting it; bitrate is scaled by 1024, e.g. a config
     * bitrate of 32 gives 32768.
     */
    private boolean setEncoder() throws IOException {

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.channels);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.sampleRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate * 1024);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return true;
    }

    /**
     * Same format as the encoder, configured with flags 0 so it decodes; the player thread starts
     * it.
     */
    private boolean setDecoder() throws IOException {
        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.channels);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.sampleRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate * 1024);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        decoder.configure(format, null, null, 0);

        return true;
    }

    /**
     * Tries each listed rate, here only PcmSamplerate, and returns the first at which an
     * AudioRecord initializes, or -1; the created recorder stays in the audioRecord field.
     */
    int findAudioRecorder() {
        int[] mSampleRates = new int[] { PcmSamplerate };
        int SRate=-1;
        for (int rate : mSampleRates) { //add the rates you wish to check against
            try {
                Log.v("=====Attempting rate ", rate + "Hz, bits: " + config.audioFormat + ", channel: "
                        + config.channelConfig);
                int bufferSize = AudioRecord.getMinBufferSize(rate, config.channelConfig, config.audioFormat) + 512;
                if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                    // check if we can instantiate and have a success
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, config.channelConfig, config.audioFormat, bufferSize);

                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.v("===========final rate ", rate + "Hz, bits: " + config.audioFormat + ", channel: "
                                + config.channelConfig);
                        return rate;

                    }
                }
            } catch (Exception e) {
                Log.v("error", rate+"");
            }
        }

        return SRate;
    }

    @Override
    public AudioTrack getPlayer() {
     return audioTrack;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }


    @Override
    public void setVolume(double gain) {
        volume = gain;
    }

    public void pauseRecord(){
        recorderState = AudioRecorder.State_Paused;
    }
    /**
     * Synchronized with writePCMData and releasePlayer so the track is not paused while being
     * released.
     */
    public synchronized void pausePlay(){
        playerState = AudioPlayer.State_Paused;
        // The reader keeps running; startPlay resumes the track.
        if(audioTrack != null) audioTrack.pause();
    }



}
