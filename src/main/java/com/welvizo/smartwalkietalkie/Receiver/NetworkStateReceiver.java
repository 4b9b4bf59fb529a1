/*
 * Reacts to connectivity broadcasts only on total loss: it unregisters the shared instance, raises
 * a static offline flag, then shuts the app down through BaseApplication when no activity is
 * visible or has the visible one show a restart dialog. Connected or connecting networks are only
 * logged, and isNetworkAvailable is a separate on-demand check.
 */
package com.welvizo.smartwalkietalkie.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.R;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static NetworkStateReceiver instance;
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();
    static boolean isNetworkOfflined = false;
    
    /**
     * onReceive unregisters getInstance(), so registration must use this same object.
     */
    public static NetworkStateReceiver getInstance()
    {
        if(instance == null)
            instance = new NetworkStateReceiver();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // No extras means there is no no-connectivity flag to read, so the broadcast is ignored.
        if(intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // The no-connectivity extra is read only when no active network is connected or
            // connecting; if it is false, nothing happens.
            if(ni != null && ni.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + ni.getTypeName() + " connected");
            } else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG, "There's no network connectivity");
                // Unregistering makes the shutdown below run once per registration; the exception
                // thrown for a receiver that isn't registered is swallowed.
                try {
					BaseApplication.getApplication().unregisterReceiver(NetworkStateReceiver.getInstance());
				}
                catch (Exception e) {
				}
                if (!BaseApplication.isActivityVisible()) {
                	NetworkStateReceiver.setNetworkOfflined(true);
                	BaseApplication.destroyApp();
                }
                else {
                	NetworkStateReceiver.setNetworkOfflined(true);
                	BaseApplication.showRestartDialog(BaseApplication.getApplication().getString(R.string.restart_cause_network));
                }
            }
        }
    }

	public static boolean isNetworkOfflined() {
		return isNetworkOfflined;
	}

	public static void setNetworkOfflined(boolean isNetworkOfflined) {
		NetworkStateReceiver.isNetworkOfflined = isNetworkOfflined;
	}
	
	/**
	 * Requires a fully connected network, stricter than onReceive, which also accepts connecting.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = ((ConnectivityManager) BaseApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
