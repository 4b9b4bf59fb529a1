/*
 * Holds process-wide state: the Application instance, the current UI activity, a visibility flag
 * and an optional main-thread Handler. When a Handler has been registered, restart, destroy and
 * restart-dialog requests go to it as message codes. Without one, restart and destroy fall back to
 * finishing the UI activity and killing the process, and restart first schedules MainActivity
 * through AlarmManager.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.MainActivity;

public class BaseApplication extends Application {

	private static Application instance;

	private static Handler MainHandler;
    public static void setMainHandler(Handler handler) {
		MainHandler = handler;
	}

	public static final int MainHandler_Dialog_Restart = 101;
    public static final int MainHandler_Restart = 400;
	public static final int MainHandler_Destroy = 404;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept from the first onCreate, so getApplication returns null before that runs.
		if (instance == null) {
			instance = this;
		}

		WsLog.init(this);
	}

	public static Application getApplication() {
		return instance;
	}

	static Activity UiActivity;

	public static Activity getUiActivity()
	{
		return UiActivity;
	}

	public static void setUiActivity(Activity uiActivity)
	{
		UiActivity=uiActivity;
	}

	/**
	 * Set only by activityResumed and activityPaused, so callers must pair these calls for the
	 * flag to match the screen.
	 */
	static boolean activityVisible=false;
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	public static void activityResumed() {
		activityVisible = true;
	}
	public static void activityPaused() {
		activityVisible = false;
	}

	/* restart */
	private static PendingIntent mPendingIntent;
	static AlarmManager mgr;
	public static void restartApp() {
        WsLog.i("restartApp");

        // Cancels any relaunch alarm left by an earlier fallback restart before choosing a path.
        cancelIntent();
		if (MainHandler != null) {
			MainHandler.sendEmptyMessage(MainHandler_Restart);
		} else {
			Intent mStartActivity = new Intent(instance, MainActivity.class);
			int mPendingIntentId = 123456;
			// FLAG_CANCEL_CURRENT replaces any matching PendingIntent. The alarm is held by the
			// system, so it still fires half a second later and relaunches MainActivity after this
			// process is killed.
			mPendingIntent = PendingIntent.getActivity(instance, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			mgr = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
			if (UiActivity != null) {
				UiActivity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }

	/* destroy */
	public static void destroyApp() {
		// Only the handler path cancels a pending relaunch. The fallback just finishes the
		// activity and kills the process.
		if (MainHandler != null) {
			cancelIntent();

			MainHandler.sendEmptyMessage(MainHandler_Destroy);
		} else {
			if (UiActivity != null) {
			    UiActivity.finish();
            }
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

    public static void showRestartDialog(String text) {
        // The request is dropped when no handler is registered. Otherwise the text reaches the
        // handler in msg.obj.
        if (MainHandler != null) {
            Message msg = Message.obtain();
            msg.what = MainHandler_Dialog_Restart;
            msg.obj = text;
            MainHandler.sendMessage(msg);
        }
    }

    public static void cancelIntent() {
        // Both fields are set only by the fallback restart path, so this does nothing until that
        // path has run.
        if (mgr != null && mPendingIntent != null) {
            mgr.cancel(mPendingIntent);
        }
    }
}
