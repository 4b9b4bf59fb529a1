package com.welvizo.smartwalkietalkie.Util;

/**
 * MP3 encoder over LAME (native library "lamemp3", which Mp3Recorder loads). One encoder at a
 * time: init opens it, close ends it. encode and flush return the bytes written to mp3buf, or a
 * negative LAME error.
 */
public class Lame {

	public static native void init(int inSamplerate, int channels, int outSamplerate, int kbps);

	public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);

	public static native int flush(byte[] mp3buf);

	public static native void close();
}
