/*
 * Application-wide state and helpers shared by the rest of the app. It holds login, headset,
 * foreground, speaker and Bluetooth SCO flags, plus two beep sound pools. It forwards messages to
 * whichever Handler the current top screen registered through TopUiHandler(Handler). It also
 * manages a single CPU wake lock and one notification slot, and switches audio routing to and from
 * Bluetooth SCO.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.welvizo.smartwalkietalkie.R;

public class MyApplication extends BaseApplication {

    /**
     * Both pools load the same two clips, one on the music stream and one on the voice-call
     * stream, so a beep can follow either audio route.
     */
    SoundPool spChannel;
    SoundPool spVoiceChannel;
    int spKeyOnId;
    int spKeyOffId;
    int spVoiceKeyOnId;
    int spVoiceKeyOffId;
    public boolean bEmergency;
    String uniqueNo = "";
    Handler hTopUi;
    boolean bForeground = false;

    public static final int DEF_MAX_CHANNEL = 9999;
    int channelUserCount = 0;
    PowerManager.WakeLock cpuLock;
    boolean bBeepCallEnd = false;
    boolean bSpeakMode = false;
    boolean bPhoneCallIdle = true;
    boolean bUpdatedAnnounceNeed = false;
    boolean bUpdatedAnnounced = false;
    boolean bBluetoothScoConnected = false;
	boolean b1timeBluetoothScoOn = true;
    /**
     * Every notification uses this fixed id, so each SendNotification replaces the previous one
     * and SendNotificationCancel removes whichever is showing.
     */
    int notificationID = 150820;
	int headsetState = 0;
	int loginState = 0;

    public static final String DEF_IMAGE_DOWNLOAD_URL = "http://203.0.113.10:8080/Smartel/ImageServlet?picture=";
    public static final String DEF_IMAGE_UPLOAD_URL = "http://203.0.113.10:8080/Smartel/ImageServlet";
    public static final String DEF_IMAGE_FOLDER = "/SMARTEL/IMAGE/";
    public static final String DEF_GOOGLE_STORE_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=ppsys.smartel";
    /**
     * These values are meant for loginState, stored and read through LoginState().
     */
    public static final int DEF_LOGINING = 0;
    public static final int DEF_LOGIN_SECCESS = 1;
    public static final int DEF_LOGIN_FAIL = 2;
    public String hostAddress = GlobalVars.Domain;
    public int hostPort = 20021;
	final int DEF_ONE_MIN = 1000*60;

    void SoundPoolInit() {
        // Each pool allows a single concurrent stream. load() returns its ids before the clip has
        // finished decoding.
        spChannel = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spKeyOnId = spChannel.load(this, R.raw.dd, 1);
        spKeyOffId = spChannel.load(this, R.raw.tt, 1);

        spVoiceChannel = new SoundPool(1, AudioManager.STREAM_VOICE_CALL , 0);
        spVoiceKeyOnId = spVoiceChannel.load(this, R.raw.dd, 1);
        spVoiceKeyOffId = spVoiceChannel.load(this, R.raw.tt, 1);
    }

    public boolean isConnectivity() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mMobile = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // a device may lack a Wi-Fi or mobile interface, in which case its info is null
        return ((mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected())) ? true : false;
    }

    public Handler TopUiHandler() {
        return hTopUi;
    }

    public void TopUiHandler(Handler h) {
        hTopUi = h;
    }

    /**
     * If no top UI handler is registered, these senders drop the message without any error, so
     * messages sent before a screen registers are lost.
     */
    public void SendMessageSafe(Message msg)
    {
        if (TopUiHandler() != null)
            TopUiHandler().sendMessage(msg);
    }

    public void SendMessageSafeDelayed(Message msg, int ms)
    {
        if (TopUiHandler() != null)
            TopUiHandler().sendMessageDelayed(msg, ms);
    }

    public void SendEmptyMessageSafe(int what)
    {
        if (TopUiHandler() != null)
            TopUiHandler().sendEmptyMessage(what);
    }

    public void SendEmptyMessafeSafeDelayed(int what, int ms)
    {
        if (TopUiHandler() != null)
            TopUiHandler().sendEmptyMessageDelayed(what, ms);
    }

    private String getMyPhoneNumber(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }

    public String UniqueNo() {
        return uniqueNo;
    }

	public void HeadsetState(int state) {
		headsetState = state;
	}

	public int HeadsetState() {
		return headsetState;
	}

    public void LoginState(int loginState) {
        this.loginState = loginState;
    }

    public int LoginState() {
        return loginState;
    }

    public void Foreground(boolean foreground) {
        this.bForeground = foreground;
    }

    public boolean isForeground() {
        return bForeground;
    }

    public int ChannelUserCount() {
        return channelUserCount;
    }

    public void BeepCallEnd(boolean flag) {
        bBeepCallEnd = flag;
    }

    public boolean isBeepCallEnd() {
        return bBeepCallEnd;
    }

    /**
     * The flag is stored and the speakerphone is switched to match, so the two stay in step as
     * long as speaker changes go through this method.
     */
    public void SpeakMode(boolean speaker) {
        bSpeakMode = speaker;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setSpeakerphoneOn(speaker);
    }

    public boolean isSpeakMode() {
        return bSpeakMode;
    }

    @SuppressLint("Wakelock")
	public void AcquireCpuLock() {
        // Any lock already held is released before a new one is made, so repeated calls leave at
        // most one lock from this field held. The partial lock keeps the CPU running with the
        // screen off.
        if (cpuLock != null)
            if (cpuLock.isHeld())
                cpuLock.release();
        cpuLock = null;
        cpuLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "rPartitialWakeLock");
        cpuLock.acquire();
    }

    public void ReleaseCpuLock() {
        if (cpuLock != null)
            if (cpuLock.isHeld())
                cpuLock.release();
        cpuLock = null;
    }

    public void UiUpdateMyInfo() {
    }

    public void SendNotification(Context context, String title, String text, int flag) {
        NotificationManager aNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_smartel)
                        .setContentTitle(title)
                        .setContentText(text);

        Notification noti = mBuilder.build();
        // FLAG_NO_CLEAR is added to the flags set by the builder. Any other value replaces them
        // entirely; passing 0, for example, clears every flag.
        if (flag == Notification.FLAG_NO_CLEAR) {
            noti.flags |= flag;
        }
        else {
            noti.flags = flag;
        }
        aNotificationManager.notify(notificationID, noti);
    }

    public void SendNotificationCancel() {
        NotificationManager aNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        aNotificationManager.cancel(notificationID);
    }

    public void BluetoothScoStart() {
        // An active SCO link is torn down first so that it can be restarted from normal mode.
        if(BluetoothScoConnected()) BluetoothScoStop();

        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Nothing is scheduled when the device cannot use SCO outside a phone call.
        if (am.isBluetoothScoAvailableOffCall()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {// 지연 3초후 실행
                    final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.setBluetoothScoOn( true );
                    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                    // If the adapter is off, the mode and SCO flag set just above are undone so
                    // audio goes back to normal routing.
                    if( bta.isEnabled()   ) {
                        am.startBluetoothSco();
                    }
                    else {
                        am.setBluetoothScoOn( false );
                        am.stopBluetoothSco();
                        am.setMode( AudioManager.MODE_NORMAL );
                    }
                }
            }, 3000);
        }
    }

    public void BluetoothScoStop() {
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setBluetoothScoOn( false );
        am.stopBluetoothSco();
        am.setMode( AudioManager.MODE_NORMAL );
    }

    public void BluetoothScoConnected(boolean bConnected) {
        bBluetoothScoConnected = bConnected;
        // Marking the link disconnected also tears down SCO routing; marking it connected only
        // records the flag.
        if (bConnected == false) BluetoothScoStop();
    }

    public boolean BluetoothScoConnected() {
        return bBluetoothScoConnected;
    }

}
