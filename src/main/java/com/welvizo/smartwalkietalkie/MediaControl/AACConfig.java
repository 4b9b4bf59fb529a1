/*
 * Groups the fixed settings for AAC voice encoding: an 11025 Hz mono AAC-LC encoder, plus 16-bit
 * mono PCM for mic capture and playback.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AACConfig {

    public final String encoderType = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Bits per second for KEY_BIT_RATE: 96*256 = 24576.
     */
    public final int bitrate = 96*256;
    public final int samplerate = 11025;
    public final String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
    public final int channels = 1;
    public final int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;


    public final int audioInChannels = AudioFormat.CHANNEL_IN_MONO;
    public final int audioOutChannels = AudioFormat.CHANNEL_OUT_MONO;
    public final int auidoEncording = AudioFormat.ENCODING_PCM_16BIT;

}
