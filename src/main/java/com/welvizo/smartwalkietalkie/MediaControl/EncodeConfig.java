/*
 * Holds mutable encoding and stream settings whose defaults come from GlobalVars, with setters
 * that return this so calls can be chained. AacMediaController reads sampleRate, bitrate and
 * channels for its codecs and track, and channelConfig and audioFormat in findAudioRecorder.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioFormat;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;

public class EncodeConfig {

    /**
     * Package-private fields read directly by AacMediaController, which scales bitrate by 1024.
     */
    int sampleRate = GlobalVars.EncodeSamplerate;
    int bitrate = GlobalVars.EncodeBitrate;
    float quiality = GlobalVars.EncodeQuiality;
    int channels = 1;
    int channelSamples = 1152;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Connection settings, only set through the chained methods below.
     */
    protected String host;
    protected int port;
    protected String mount;
    protected String username;
    protected String password;

    public int getAudioFormat() {
        return audioFormat;
    }

    public EncodeConfig setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
        return this;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public EncodeConfig setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }
    /**
     * Each chained setter stores its value and returns the same object.
     */
    public EncodeConfig host(String host) {
        this.host = host;
        return this;
    }

    public EncodeConfig port(int port) {
        this.port = port;
        return this;
    }

    public EncodeConfig mount(String mount) {
        this.mount = mount;
        return this;
    }

    public EncodeConfig username(String username) {
        this.username = username;
        return this;
    }

    public EncodeConfig password(String password) {
        this.password = password;
        return this;
    }

    public EncodeConfig sampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public EncodeConfig bitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public EncodeConfig channels(int channels) {
        this.channels = channels;
        return this;
    }

}
