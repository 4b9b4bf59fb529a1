/*
 * Turns hardware headset and media button presses into an app-internal broadcast. When a headset
 * hook, play/pause or call key is released, it sends GlobalVars.IntentKeyMediaButton; other keys
 * are ignored.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.welvizo.smartwalkietalkie.General.WsLog;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WsLog.w("receive");

        KeyEvent key = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        WsLog.w("media::" + intent.getAction() + "//" + key.getAction() + "//" + key.getKeyCode() + ":");

        // Only the release is acted on, so one press sends one broadcast rather than one for down
        // and one for up.
        if (key.getAction() != KeyEvent.ACTION_UP)
            return;

        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_CALL:
                context.sendBroadcast(new Intent(GlobalVars.IntentKeyMediaButton));
                break;
        }
    }
}
