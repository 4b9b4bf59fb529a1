/*
 * Tracks whether the phone is in a call and forwards call start and end to a Handler as message
 * codes 1 and 2. Two sources feed the same static isOnCall flag and handler: the PhonecallReceiver
 * callbacks overridden here and a PhoneStateListener that initPhoneCallListener registers with
 * TelephonyManager. The static isOnCall() method ignores that flag and asks TelephonyManager for
 * the current state each time.
 */
package com.welvizo.smartwalkietalkie.Receiver;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.General.PhonecallReceiver;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.util.Date;

public class WtCallReceiver extends PhonecallReceiver {

	/**
	 * Used as Message.what values for callEventHandler.
	 */
	public static final int CallEvent_CallStarted = 1;
	public static final int CallEvent_CallEnded = 2;

	private static WtCallReceiver instance = null;
	/**
	 * Static and optional: with no handler set, events still update isOnCall but are not delivered
	 * anywhere.
	 */
	private static Handler callEventHandler;
	private static PhoneStateListener phoneStateListener;
	public static boolean isOnCall = false;

	/* singleton */
	public static WtCallReceiver getInstance() {
		if (instance == null) {
			instance = new WtCallReceiver();
		}
		return instance;
	}

	/**
	 * Shares its name with the flag field but queries the system, so any non-idle state, ringing
	 * or off-hook, counts as on a call. The log prints the raw state, where 0 is CALL_STATE_IDLE.
	 */
	public static boolean isOnCall() {
		TelephonyManager manager = (TelephonyManager) BaseApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		WsLog.v("0=idle:" + manager.getCallState());
		return manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	public static void setIsOnCall(boolean isOnCall) {
		WtCallReceiver.isOnCall = isOnCall;
	}

	public static void setCallEventHandler(Handler handler) {
		callEventHandler = handler;
	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
		isOnCall = false;
		if (callEventHandler != null) {
			callEventHandler.sendEmptyMessage(CallEvent_CallEnded);
		}
      		WsLog.i("onIncomingCallEnded");
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
		isOnCall = false;
		if (callEventHandler != null) {
			callEventHandler.sendEmptyMessage(CallEvent_CallEnded);
		}
      		WsLog.i("onOutgoingCallEnded");
	}

	@Override
	protected void onIncomingCallStarted(Context ctx, String number, Date start) {
		isOnCall = true;
		if (callEventHandler != null) {
			callEventHandler.sendEmptyMessage(CallEvent_CallStarted);
		}
      		WsLog.i("onIncomingCallStarted");
	}

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
		isOnCall = true;
		if (callEventHandler != null) {
			callEventHandler.sendEmptyMessage(CallEvent_CallStarted);
		}
      		WsLog.i("onOutgoingCallStarted");
	}

	/**
	 * A missed call is treated as a call end, clearing the flag and sending CallEvent_CallEnded.
	 */
	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		isOnCall = false;
		if (callEventHandler != null) {
			callEventHandler.sendEmptyMessage(CallEvent_CallEnded);
		}
      		WsLog.i("onOutgoingCallEnded");
	}

    	/**
    	 * Returns the raw TelephonyManager state, unlike isOnCall(), which reduces it to idle or
    	 * not.
    	 */
    	public int getCallState() {
    		TelephonyManager telephony = (TelephonyManager)BaseApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return telephony.getCallState();
	}

    	/**
    	 * The listener object is built only once, but listen is called on every invocation,
    	 * registering that same object for call-state changes.
    	 */
    	public static void initPhoneCallListener(Context context) {
		if (phoneStateListener == null) {
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							isOnCall = false;
							if (callEventHandler != null) {
								callEventHandler.sendEmptyMessage(CallEvent_CallEnded);
							}
							WsLog.i("CALL_STATE_IDLE");
					   		break;
						// There is no break here: off-hook falls through to the ringing case, so
						// both set the flag and send CallEvent_CallStarted, and off-hook logs both
						// tags.
						case TelephonyManager.CALL_STATE_OFFHOOK:
							WsLog.i("CALL_STATE_OFFHOOK");
						case TelephonyManager.CALL_STATE_RINGING:
							isOnCall = true;
							if (callEventHandler != null) {
								callEventHandler.sendEmptyMessage(CallEvent_CallStarted);
							}
							WsLog.i("CALL_STATE_RINGING");
					   		break;
						default:
					   		break;
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
		}
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
	}
}
