/*
 * Wraps one Android TextToSpeech engine bound to the application object and exposes a shared
 * instance. speech stays silent while WtCallReceiver reports a call; otherwise it picks the speak
 * overload for the running API level. While Bluetooth SCO is connected, audio is routed to the
 * voice-call stream. release shuts the engine down and drops it.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.welvizo.smartwalkietalkie.Bluetooth.BluetoothManager;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Receiver.WtCallReceiver;

import java.util.HashMap;

public class TTSClass implements TextToSpeech.OnInitListener {
	
	/**
	 * -2 until onInit stores the engine's status; in TextToSpeech, SUCCESS is 0 and ERROR is -1.
	 */
	int status=-2;
	TextToSpeech tts;
	/**
	 * Created eagerly when the class loads, so the application object must already exist by then.
	 */
	static TTSClass instence = new  TTSClass();
	public static TTSClass ttsInstecne(){
		return instence;
		}
	public TTSClass() {
		initialize(this);
	}
	private void initialize( TextToSpeech.OnInitListener listener){
		// Engine setup is asynchronous, and onInit arrives later on this object.
		tts = new TextToSpeech(BaseApplication.getApplication(), listener);
		
	}
		
//	초기화가 완료 되면 여기서 호출된다
	@Override
	public void onInit(int status) {
		this.status = status;
			WsLog.w("status" + status);
			 if (status == TextToSpeech.ERROR) {
		        
		        } else {
		           
		        }
	}

	public void speech(String msg) {
		if (!WtCallReceiver.isOnCall()) {
				// Lollipop added the speak overload that takes a Bundle and an utterance id; older
				// releases use the HashMap form.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    		ttsGreater21(msg);
				} else {
					ttsUnder20(msg);
				}
        }
		
	}
	public void stop(){
		tts.stop();
	}
	public void release(){
		tts.shutdown();
		tts = null;
	}

	@SuppressWarnings("deprecation")
	private void ttsUnder20(String text) {
		if ( BluetoothManager.btInstance().isBluetoothScoConnected() ){

			HashMap<String, String> myHashRender = new HashMap<>();
            // KEY_PARAM_STREAM makes the engine play on the voice-call stream, the one carried
            // over SCO.
            myHashRender.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_VOICE_CALL));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashRender);

		} else {
			HashMap<String, String> map = new HashMap<String, String>();
		     map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID , "MessageId");
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ttsGreater21(String text) {
		if ( BluetoothManager.btInstance().isBluetoothScoConnected() ) {
			HashMap<String, String> myHashRender = new HashMap<>();
			myHashRender.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashRender);
		} else {
            // The id is this object's hash code, so every utterance spoken from it shares one id.
            String utteranceId=this.hashCode() + "";
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
		}
	}
	public void initialize() {
		
	}
	
    
}
