/*
 * Keeps the last wired-headset state this receiver has seen and forwards it to the listener. The
 * listener is called on every headset-plug broadcast, so it can receive the same value twice.
 */
package com.welvizo.smartwalkietalkie.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the wired headset plug state from ACTION_HEADSET_PLUG and reports each change.
 */
public class EarphoneIntentReceiver extends BroadcastReceiver {

    public interface OnStatusChangeListener {
        void onChange(boolean connected);
    }

    /**
     * False until the first broadcast arrives, so isConnected reports unplugged before then.
     */
    private boolean connected = false;
    private OnStatusChangeListener listener;

    public void setOnstatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // state 1: 연결됨, 0: 분리됨
            connected = intent.getIntExtra("state", 0) == 1;
            if (listener != null) {
                listener.onChange(connected);
            }
        }
    }
}
