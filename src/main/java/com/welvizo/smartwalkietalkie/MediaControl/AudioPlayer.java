/*
 * Declares the playback side: start from an InputStream, stop, release, volume, and access to the
 * AudioTrack and a playing flag.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioTrack;

import java.io.InputStream;

public interface AudioPlayer {

    public final static int State_Stopped 	= 1;
    public final static int State_Paused 	= 2;
    public final static int State_Playing 	= 3;
    /**
     * Shares the value 3 with State_Playing and AudioRecorder.State_Recording.
     */
    public final static int State_Recording = 3;

    public void startPlay(final InputStream is);
    public void stopPlay();
    public void releasePlayer();
    public void setVolume(double vol);

    public AudioTrack getPlayer();
    public boolean isPlaying();

}
