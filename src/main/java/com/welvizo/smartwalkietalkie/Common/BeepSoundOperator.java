/*
 * Plays short key-on and key-off beeps from raw resources through one reused MediaPlayer, owned by
 * a lazily created shared instance. Beeps are skipped while WtCallReceiver reports a call. They go
 * to the voice-call stream when Bluetooth SCO is connected and to the music stream otherwise, and
 * they are scaled to the current stream volume on a log curve.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.welvizo.smartwalkietalkie.Bluetooth.BluetoothManager;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Receiver.WtCallReceiver;

import java.io.IOException;

public class BeepSoundOperator {
    SoundPool spChannel;
    int spKeyOnId;
    int spKeyOffId;

    SoundPool spVoiceChannel;
    int spVoiceKeyOnId;
    int spVoiceKeyOffId;

    MediaPlayer mediaPlayer;
    MediaPlayer mpOn;
    MediaPlayer mpOff;

    static BeepSoundOperator instance;

    public static BeepSoundOperator getInstance() {
        if (null == instance) {
            instance = new BeepSoundOperator();
        }

        return instance;
    }

    BeepSoundOperator() {

        BaseApplication.getApplication().getApplicationContext();

        mediaPlayer = new MediaPlayer();
    }

    public void SoundPoolKeyOnPlay() {
        if (!WtCallReceiver.isOnCall()) {
            playSample(R.raw.dd);
        }
    }

    public void SoundPoolKeyOffPlay() {
        if (!WtCallReceiver.isOnCall()) {
            playSample(R.raw.tt);
        }
    }

    private void playSample(int resid) {
        AssetFileDescriptor afd = BaseApplication.getApplication().getResources().openRawResourceFd(resid);
        AudioManager am = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // Any IllegalArgument, IllegalState or IO exception during setup is swallowed, so a beep
        // that can't be prepared is silently skipped.
        try {
            // reset returns the shared player to the idle state, which setDataSource requires even
            // when an earlier beep is still playing or has finished.
            mediaPlayer.reset();

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

            int streamType = BluetoothManager.btInstance().isBluetoothScoConnected() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            mediaPlayer.setAudioStreamType(streamType);

            // Volume is 1 - log(max - cur)/log(max), with max four times the stream maximum. For
            // example, a stream maximum of 15 gives 60, so current 15 plays at about 0.07, current
            // 7 at about 0.03 and current 0 at 0.
            int maxVolume = am.getStreamMaxVolume(streamType) * 4;
            int currVolume = am.getStreamVolume(streamType);
            WsLog.i("MaxVol:" + maxVolume + ",curVol:" + currVolume);

            float log1 = (float)(Math.log(maxVolume - currVolume) / Math.log(maxVolume));

            mediaPlayer.setVolume(1 - log1, 1 - log1);

            // Playback starts from this prepared callback, which is registered before prepare is
            // called.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.prepare();

            afd.close();
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
    }

}
