/*
 * Tracks whether a Bluetooth headset profile is connected and routes the app's audio between
 * Bluetooth SCO and the speaker to match. A receiver registered with the headset intent filter
 * waits one second after each event and then runs checkBluetoothConnection on a new thread. That
 * check reads the HEADSET profile state and updates bBluetoothScoConnected, telling the listener
 * only when the state changed. It then asks for a profile proxy, whose callback calls
 * bluetoothEnable or bluetoothDisable depending on whether any device is connected.
 * getAudioTrackStreamType reads the same flag, and all of this state lives in one lazily created
 * shared instance.
 */
package com.welvizo.smartwalkietalkie.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.util.List;

public class BluetoothManager {
    final static String TAG = "BluetoothManager";

    /**
     * Created on the first btInstance call; every later call returns the same object, so all
     * callers share its listener, flags and receivers.
     */
    static BluetoothManager instance;
    public static BluetoothManager btInstance() {
        if (instance == null) instance = new BluetoothManager();
        return instance;
    }

    public interface OnBluetoothStatusListener {
        void onChange(boolean isConnected);
    }

    private Context context;
    OnBluetoothStatusListener onBluetoothStatusListener;
    /**
     * Only one listener is held, and a new one replaces the old. Passing null stops change
     * notifications.
     */
    public void setOnBluetoothStatusListener(OnBluetoothStatusListener onBluetoothStatusListener){
        this.onBluetoothStatusListener = onBluetoothStatusListener;
    }

    /**
     * Last headset profile state that was observed. Each check compares against it to detect a
     * change, setBluetoothScoConnected overwrites it, and getAudioTrackStreamType reads it.
     */
    private boolean bBluetoothScoConnected = false;
    /**
     * Wall-clock milliseconds of the latest bluetoothEnable or bluetoothDisable call.
     */
    public long btSetTime;
    /**
     * True only when the most recent checkBluetoothConnection saw the state differ from the stored
     * flag.
     */
    public boolean bBluetoothStateChanged = false;

    final String[] SeecodeDevices = new String[]{
            "SCP960",
            "SCP860",
    };


    /**
     * Each call starts a fresh thread, so the profile query and the proxy request run off the
     * caller's thread.
     */
    public void checkBluetoothConnectionWithThread(Context ctx) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                checkBluetoothConnection(ctx);
            }
        }).start();
    }


    /**
     * ctx is kept so bluetoothEnable can show its toast. Example: the flag is false and the
     * profile reports STATE_CONNECTED, so the flag becomes true, bBluetoothStateChanged is true
     * and onChange(true) fires. A second check with the same state sets bBluetoothStateChanged to
     * false and fires nothing.
     */
    public void checkBluetoothConnection(Context ctx) {
        context = ctx;

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        boolean bConnected = false;
        int status = bta.getProfileConnectionState(BluetoothProfile.HEADSET);
        // Any state other than STATE_CONNECTED, including connecting, counts as not connected.
        if (status == BluetoothProfile.STATE_CONNECTED) {
            bConnected = true;
            WsLog.w("Bluetooth connected:" + status);
        } else {
            WsLog.w("Bluetooth not connected:" + status);
        }

        if (bBluetoothScoConnected != bConnected) {
            WsLog.e("Bluetooth changed: b:"+bBluetoothScoConnected+"/a:"+bConnected);
            bBluetoothStateChanged = true;
            bBluetoothScoConnected = bConnected;
        } else {
            bBluetoothStateChanged = false;
        }

        if (bBluetoothStateChanged && onBluetoothStatusListener != null) {
            onBluetoothStatusListener.onChange(bBluetoothScoConnected);
        }

        // Runs on every check, changed or not. The routing decision comes from the proxy's device
        // list, not from bConnected.
        checkBluetoothSco(ctx);
    }

    private void checkBluetoothSco(Context ctx) {
        // The listener is built once and reused by every later proxy request.
        if (bpServiceListener == null) {
            bpServiceListener = new BluetoothProfile.ServiceListener() {
                int seecodeProfile;
                @Override
                public void onServiceDisconnected(int p) {
                    switch(p) {
                        // Losing the headset proxy service is treated like having no headset, so
                        // audio goes back to the speaker.
                        case BluetoothProfile.HEADSET:
                            bluetoothDisable();
                            WsLog.w("bluetooth disconnected:" + p);
                            break;
                        case BluetoothProfile.A2DP:
                            WsLog.w("a2dp disconnected");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onServiceConnected(int p, BluetoothProfile proxy) {
                    switch(p) {
                        // The proxy is only used to log connected devices and is closed right
                        // away. The 300 ms sleep blocks the callback thread before audio is routed
                        // to SCO, or back to the speaker when no headset is connected.
                        case BluetoothProfile.HEADSET:
                            List<BluetoothDevice> devices = proxy.getConnectedDevices();
                            for (BluetoothDevice device : devices) {
                                WsLog.w("|" + device.getName() + " | " + device.getAddress() + " | " + proxy.getConnectionState(device) + "(connected = 2) profile=" + p);
                            }
                            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(p, proxy);
                            try{Thread.sleep(300);}catch(InterruptedException e) {e.printStackTrace();}
                            if (devices.isEmpty())
                                bluetoothDisable();
                            else
                                bluetoothEnable();
                            break;
                        case BluetoothProfile.A2DP:
                            WsLog.w("a2dp connected");
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        try {
            // getProfileProxy answers asynchronously through onServiceConnected. A thrown
            // exception is only printed, and the routing then stays unchanged.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(ctx, bpServiceListener, BluetoothProfile.HEADSET);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    BluetoothProfile.ServiceListener bpServiceListener;


    /**
     * Stamps btSetTime, turns the speaker off and starts SCO in MODE_NORMAL, unlike
     * startBluetoothSco, which uses MODE_IN_COMMUNICATION.
     */
    void bluetoothEnable() {
        btSetTime = System.currentTimeMillis();
        AudioManager am = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);

        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
        am.setBluetoothScoOn(true);
        try {
            am.startBluetoothSco();
        } catch(NullPointerException e) {
            Log.d(TAG, "startBluetoothSco() failed. no bluetooth device connected.");
            am.setSpeakerphoneOn(true);
            am.setBluetoothScoOn(false);
            if (context != null) {
                Toast.makeText(context, "블루투스에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Routes audio to the speaker and stamps btSetTime. stopBluetoothSco runs only if
     * isBluetoothScoOn reported true before SCO was switched off.
     */
    void bluetoothDisable() {
        btSetTime = System.currentTimeMillis();
        AudioManager am = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
        boolean scoOn = am.isBluetoothScoOn();
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        am.setBluetoothScoOn(false);
        if (scoOn) {
            am.stopBluetoothSco();
        }
    }




    BroadcastReceiver bluetoothReceiver;
    /**
     * The receiver object is created once. Each call registers it with the given context for the
     * wired-plug and Bluetooth headset actions from HeadsetStateBroadcastReceiver.Filter.
     */
    public void registerBluetoothReceiver(Context context) {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    // Polls the profile state 1 s later on a worker thread, so the thread that
                    // delivers the broadcast is not blocked.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBluetoothConnectionWithThread(context);
                        }
                    }, 1000);
                }
            };
        }
        context.registerReceiver(bluetoothReceiver, HeadsetStateBroadcastReceiver.Filter());
    }

    public void unregisterBluetoothReceiver(Context context) {
        try {
            // Exceptions are swallowed, for example when the receiver was never registered with
            // this context.
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * A plain holder that is set and read only through setHeadsetState and getHeadsetState.
     */
    int headsetState;
    public void setHeadsetState (int headsetstate){
        this.headsetState = headsetstate;
    }

    public int getHeadsetState(){
        return this.headsetState;
    }

    HeadsetStateBroadcastReceiver headsetStateReceiver;
    /**
     * Creates the headset receiver on first use and attaches a listener whose ConnectStates body
     * is empty, so its events lead to no action here.
     */
    private void getHeadsetReceiver(){
        if(headsetStateReceiver==null) headsetStateReceiver=new HeadsetStateBroadcastReceiver();
        headsetStateReceiver.HeadsetStateListener(new HeadsetStateBroadcastReceiver.HeadsetStateListener() {
            @Override
            public void ConnectStates(int connectState, int connectDevice) {}
        });
    }


    /**
     * Stops any current SCO session first. Only when SCO is available off-call does it wait 3 s
     * and then switch to MODE_IN_COMMUNICATION. new Handler() binds to the calling thread's
     * Looper, so the caller needs one. If the adapter is disabled by then, the SCO settings are
     * undone.
     */
    public void startBluetoothSco() {
        if (isBluetoothScoConnected()) {
            stopBluetoothSco();
        }

        final Context context = BaseApplication.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When SCO is not available off-call, nothing is scheduled and any earlier SCO session
        // stays stopped.
        if (am.isBluetoothScoAvailableOffCall()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The AudioManager is fetched again because this runs three seconds later.
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.setBluetoothScoOn(true);

                    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                    // The adapter is checked when the delayed task runs, not when it was
                    // scheduled.
                    if (bta.isEnabled()) {
                        am.startBluetoothSco();
                    } else {
                        am.setBluetoothScoOn(false);
                        am.stopBluetoothSco();
                        am.setMode(AudioManager.MODE_NORMAL);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Turns SCO off, stops it and returns to MODE_NORMAL. Unlike bluetoothDisable, it does not
     * turn the speakerphone on.
     */
    public void stopBluetoothSco() {
        AudioManager am = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothScoOn(false);
        am.stopBluetoothSco();
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Example: with the flag true the stream is STREAM_VOICE_CALL; with it false the stream is
     * STREAM_MUSIC. The flag reflects the last check or the last setBluetoothScoConnected call.
     */
    public int getAudioTrackStreamType() {
        int streamType = AudioManager.STREAM_MUSIC;
        if (bBluetoothScoConnected) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        return streamType;
    }

    /**
     * Setting false also tears down SCO, while setting true only changes the flag. Neither case
     * notifies the listener or touches bBluetoothStateChanged.
     */
    public void setBluetoothScoConnected(boolean bConnected) {
        bBluetoothScoConnected = bConnected;
        if( !bConnected ) {
            stopBluetoothSco();
        }
    }

    public boolean isBluetoothScoConnected() {
        return bBluetoothScoConnected;
    }



    /**
     * Logs each SCO audio state update. The receiver is created once, and each call registers it
     * with the given context.
     */
    public void registerScoReceiver(Context context) {
        if (brScoReceiver == null) {
            brScoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WsLog.i("[Bluetooth SCO] " + intent);
                    // A missing extra gives -1, which matches no branch, so only the generic log
                    // line above is written.
                    int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        WsLog.i("[Bluetooth SCO] SCO_AUDIO_STATE_CONNECTED");
                    } else
                    if (status == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                        WsLog.i("[Bluetooth SCO] SCO_AUDIO_STATE_CONNECTING");
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        th.setName("BT SCO WAITING");
                        th.start();
                    } else
                    if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        WsLog.i("[Bluetooth SCO] SCO_AUDIO_STATE_DISCONNECTED");
                    } else
                    if (status == AudioManager.SCO_AUDIO_STATE_ERROR) {
                        WsLog.e("[Bluetooth SCO] SCO_AUDIO_STATE_ERROR");
                    }
                }
            };
        }
        IntentFilter filterSCO = new IntentFilter();
        filterSCO.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(brScoReceiver, filterSCO);
    }
    BroadcastReceiver brScoReceiver;

}
