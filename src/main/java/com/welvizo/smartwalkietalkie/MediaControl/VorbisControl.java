/*
 * Holds at most one VorbisPlayer and one VorbisRecorder and starts or stops them for the caller,
 * giving the recorder the stored EncodeConfig's sample rate, channels and quality. Stopping drops
 * an object so the next start builds a new one, while an object that is kept is restarted with the
 * stream it was built with.
 */
package com.welvizo.smartwalkietalkie.MediaControl;

import android.os.Handler;

import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;

import java.io.InputStream;
import java.io.OutputStream;

import org.xiph.vorbis.player.VorbisPlayer;
import org.xiph.vorbis.recorder.VorbisRecorder;

public class VorbisControl {

	VorbisPlayer vorbisPlayer;
	VorbisRecorder vorbisRecorder;

	String TAG="Windn:VorbisControl";

	EncodeConfig config;
	public VorbisControl(EncodeConfig config) {
		this.config=config;
	}

	public void startRecording(OutputStream postOutputStream,
			Handler handler) {
		// A recorder left by prepareRecorder is started as is, so postOutputStream is used only
		// when none exists; start failures are only printed.
		if(vorbisRecorder==null|| vorbisRecorder.isStopped()) {
			try {
				if(vorbisRecorder==null)
					vorbisRecorder = new VorbisRecorder(postOutputStream, handler);
				vorbisRecorder.start(config.sampleRate,config.channels,config.quiality);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any recorder with a new, unstarted one on the given stream for startRecording to
	 * start.
	 */
	public void prepareRecorder(OutputStream postOutputStream, Handler handler) {
		if(vorbisRecorder!=null){
			vorbisRecorder.stop();
		}
		vorbisRecorder = null;
		vorbisRecorder = new VorbisRecorder(postOutputStream, handler);
	}

	public void stopRecording() {
		if (vorbisRecorder != null && vorbisRecorder.isRecording()) {
			vorbisRecorder.stop();
			vorbisRecorder = null;
		}
	}

	public void startPlay(InputStream connectionInputSteram, Handler handler, OnOpeaterListener listener) {
		WsLog.w("//Checks whether the vorbis player is playing");
		// The player is built once; later calls restart it only when it is stopped, keeping its
		// original stream, handler and listener.
		if (vorbisPlayer == null) {
			vorbisPlayer = new VorbisPlayer(connectionInputSteram, handler, listener);
		} 
		if (vorbisPlayer.isStopped()) {
			try {
				vorbisPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs a player, so it applies only after startPlay and before stopPlay.
	 */
	public void resetStat(){
		vorbisPlayer.resetState();
	}

	public void stopPlay() {
		if (vorbisPlayer != null) {
			vorbisPlayer.stop();
			vorbisPlayer = null;
		}
	}
}
