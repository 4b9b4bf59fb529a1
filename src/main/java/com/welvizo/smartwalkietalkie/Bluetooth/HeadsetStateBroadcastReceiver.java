/*
 * Merges wired headset plug events and two kinds of Bluetooth headset connection events into one
 * plugged/unplugged state and one device code. Each matching intent updates bWiredHeadset or
 * bBTHeadSet and then passes ConnectState and ConnectDevice to the listener, if one is set. Filter
 * builds the IntentFilter for the same three actions, and BluetoothManager registers its own
 * receiver with it.
 */
package com.welvizo.smartwalkietalkie.Bluetooth;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welvizo.smartwalkietalkie.General.WsLog;

public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {

    public static final int STATE_UNPLUGGED=0;
    public static final int STATE_PLUGGED=1;
    public static final int DEVICE_EMPTY=0;
    public static final int DEVICE_BT_HEADSET=1;
    public static final int DEVICE_EARPHONE =2;
    public static final int DEVICE_MICROPHONE =3;
    public static final int DEVICE_UNKNOWN =4;
    /**
     * Order matters because onReceive indexes this array: entry 0 is the wired plug action, and
     * entries 1 and 2 are Bluetooth actions.
     */
    public static final String[] HEADSET_ACTIONS={
            "android.intent.action.HEADSET_PLUG",
            "android.bluetooth.headset.action.STATE_CHANGED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"
    };
    HeadsetStateListener listener;
    boolean bWiredHeadset=false;
    boolean bBTHeadSet=false;
    /**
     * Changed only by wired plug events. It keeps the last wired type after unplugging, but
     * ConnectDevice ignores it while bWiredHeadset is false.
     */
    int connectDevice=0;
    int connectState=0;
    public interface HeadsetStateListener{
        public void ConnectStates(int connectState, int connectDevice);
    }

    /**
     * Fluent setter that replaces any earlier listener and returns this receiver.
     */
    public HeadsetStateBroadcastReceiver HeadsetStateListener(HeadsetStateListener listener){
        this.listener=listener;
        return this;
    }

    int IS_PLUGGED=STATE_PLUGGED;
    @Override
    public void onReceive(Context context, Intent intent) {
        int state=0;
        boolean broadcast=false;
        WsLog.i("[헤드셋검증] 시작 :"+intent);
        // The three checks are separate ifs, but the actions differ, so at most one branch runs
        // per intent.
        if(intent.getAction().equals(HEADSET_ACTIONS[0])){
            //유선 연결 불연결
            state = intent.getIntExtra("state", STATE_UNPLUGGED);
            int microphone = intent.getIntExtra("microphone", 0);
            // Example: state 1 with microphone 1 gives DEVICE_MICROPHONE (3); state 1 with
            // microphone 0 gives DEVICE_EARPHONE (2).
            if(state==IS_PLUGGED){
                bWiredHeadset=true;
                if(microphone==IS_MICROPHONE){
                    connectDevice =DEVICE_MICROPHONE;
                }else{
                    connectDevice =DEVICE_EARPHONE;
                }
            }else{
                bWiredHeadset=false;
            }
            broadcast=true;
            WsLog.i("[헤드셋검증] "+HEADSET_ACTIONS[0]+"/ 유선:"+bWiredHeadset+" , 무선:"+bBTHeadSet +" , 연결된장치:"+connectDevice +" , 브로드캐스트:"+broadcast);

        }if(intent.getAction().equals(HEADSET_ACTIONS[1])){
            //무선 연결 불연결
            state=intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
            // Only BluetoothProfile.STATE_CONNECTED counts; connecting or disconnecting clears
            // bBTHeadSet.
            if(state==IS_CONNECTED){
                bBTHeadSet=true;
            }else{
                bBTHeadSet=false;
            }
            broadcast=true;
            WsLog.i("[헤드셋검증] "+HEADSET_ACTIONS[1]+"/ 유선:"+bWiredHeadset+" , 무선:"+bBTHeadSet +" , 연결된장치:"+connectDevice +" , 브로드캐스트:"+broadcast);

        } if(intent.getAction().equals(HEADSET_ACTIONS[2])){
            //무선 연결 불연결
            state=intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
            if(state==IS_CONNECTED){
                bBTHeadSet=true;
            }else{
                bBTHeadSet=false;
            }
            broadcast=true;
            WsLog.i("[헤드셋검증] "+HEADSET_ACTIONS[2]+"/ 유선:"+bWiredHeadset+" , 무선:"+bBTHeadSet +" , 연결된장치:"+connectDevice +" , 브로드캐스트:"+broadcast);
        }
        // Intents with any other action leave broadcast false, so the listener is not called.
        if(broadcast){
            if(listener!=null)listener.ConnectStates(ConnectState(), ConnectDevice());
        }
    }


    int IS_MICROPHONE=1;
    int IS_CONNECTED = BluetoothProfile.STATE_CONNECTED;



    public int ConnectState(){
        // Plugged if either source is connected. Example: wired false and Bluetooth true gives
        // STATE_PLUGGED.
        return (bWiredHeadset||bBTHeadSet ) ?STATE_PLUGGED:STATE_UNPLUGGED;
    }

    public int ConnectDevice(){
        // Wired takes precedence. With both connected it returns the wired type (2 or 3); with
        // only Bluetooth it returns DEVICE_BT_HEADSET (1).
        return bWiredHeadset?connectDevice:bBTHeadSet?DEVICE_BT_HEADSET:DEVICE_EMPTY;
    }

    public static IntentFilter Filter(){
        IntentFilter intentFilter = new IntentFilter();
        for(String action:HEADSET_ACTIONS)intentFilter.addAction(action);
        return intentFilter;
    }

    /**
     * Maps a device code to a display label. The empty, Bluetooth and unmatched codes give an
     * empty string, and the earphone and microphone codes share one label.
     */
    public String ConnectedDevice(int connectDevice){
        String connetedDevice="";
        if(connectDevice==DEVICE_EMPTY) connetedDevice="";
        else if(connectDevice==DEVICE_BT_HEADSET)   connetedDevice="";
        else if(connectDevice==DEVICE_EARPHONE)   connetedDevice="이어폰";
        else if(connectDevice==DEVICE_MICROPHONE)   connetedDevice="이어폰";
        else if(connectDevice==DEVICE_UNKNOWN)   connetedDevice="알수 없는 장치";
        return connetedDevice;
    }

}
