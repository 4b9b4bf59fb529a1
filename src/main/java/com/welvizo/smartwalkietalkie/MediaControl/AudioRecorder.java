/*
 * Declares the capture side: start writing to an OutputStream, stop, access to the AudioRecord and
 * a recording flag, with three State_ codes.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.media.AudioRecord;

import java.io.OutputStream;

public interface AudioRecorder {

    public final static int State_Stopped 	= 1;
    public final static int State_Paused 	= 2;
    public final static int State_Recording = 3;

    public void startRecord(final OutputStream os);
    public void stopRecord();
    public AudioRecord getRecorder();
    public boolean isRecording();

}
