/*
 * Tests MainActivity's start-up paths and app-wide controls under Robolectric. These are login
 * through the dialog and by a stored auto-login, a start without network, the store-version check,
 * BaseApplication's restart, exit and restart-question calls, and network loss while visible or
 * hidden. startToLoginDialog waits for the login dialog to show, and assertRestartScheduled checks
 * that an alarm would relaunch MainActivity. loseNetwork clears the active network and broadcasts
 * the change, and serverToken reads the push token the test server keeps. Notification 4444 is
 * present at the login dialog and absent after an offline start.
 */
package com.welvizo.smartwalkietalkie;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import standin.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void freshStartLogsInThroughTheDialogAndSendsTheToken() throws Exception {
        UserEntity joined = register("01055550001", "tester");
        MainActivity activity = startToLoginDialog().get();
        // The main fragment is only set once login completes, so it is still null at the dialog.
        assertNull(activity.mainFragment);
        Notification noti = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4444);
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away.
        assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment");
        type(login.getView(), R.id.loginPhonenumberEt, joined.user_phone_number);
        type(login.getView(), R.id.loginPasswordEt, "secret1");
        login.getView().findViewById(R.id.loginLoginBt).performClick();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.isAdded());
        // The token reaches the server after the talk screen appears, so it gets its own wait.
        runUntil("token on the server", 5000, () -> FirebaseInstanceId.getInstance().getToken().equals(serverToken(joined.id)));

        // A back press at the talk screen moves the task to the back instead of finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedAutoLoginGoesStraightToTheTalkScreen() throws Exception {
        UserEntity joined = register("01012345678", "tester");
        // With a wrong stored password, auto-login fails and the first start still stops at the
        // login dialog.
        joined.user_pw = "wrong";
        storeAutoLogin(joined);
        startToLoginDialog();

        // With the right password stored, a fresh start skips the dialog, and the token is already
        // on the server by the time the talk screen shows.
        joined.user_pw = "secret1";
        storeAutoLogin(joined);
        MainActivity activity = startMain().get();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.isAdded());
        assertTrue(activity.mainFragment instanceof TalkieFragment);
        assertNull(activity.getFragmentManager().findFragmentByTag("LoginFragment"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), serverToken(joined.id));
    }

    @Test
    public void offlineStartOffersARetryThatRestarts() throws Exception {
        BaseApplication.setMainHandler(null); // as in a new process: no earlier activity's handler
        // With no active network, the start shows the retry question instead of the login dialog
        // and posts no ongoing notification.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = startMain().get();
        runFor(1000);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("인터넷에 연결할 수 없습니다.\n재시도 하겠습니까?", shadowOf(retry).getMessage().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("LoginFragment"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4444));

        // Retry finishes the activity, kills the process and leaves an alarm to relaunch
        // MainActivity.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(200);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertRestartScheduled();
    }

    @Test
    public void storeVersionCheckOrdersDottedVersions() throws Exception {
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed "1.10" against the store's "1.9" shows no dialog, so versions are compared
        // part by part as numbers: 10 > 9, where plain string order would put "1.9" after "1.10".
        own.versionName = "1.10";
        Device.storeVersion = "1.9";
        startToLoginDialog();
        assertNull("store 1.9 is older than 1.10", ShadowAlertDialog.getLatestAlertDialog());

        // The installed "1.9-beta" against the store's "1.10" does show the update dialog, so the
        // suffix does not stop the 9 < 10 comparison.
        own.versionName = "1.9-beta";
        Device.storeVersion = "1.10";
        MainActivity activity = startMain().get();
        runUntil("update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txtUpdate), shadowOf(update).getTitle().toString());
        // Confirming the update opens the package's market page and finishes the activity.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(300);
        assertEquals("market://details?id=com.welvizo.smartwalkietalkie", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainHandlerRestartsExitsAndAsks() throws Exception {
        MainActivity restarted = startToLoginDialog().get();
        // restartApp finishes the current activity and schedules a relaunch; destroyApp below
        // finishes with no alarm.
        BaseApplication.restartApp();
        runFor(200);
        assertTrue(restarted.isFinishing());
        assertRestartScheduled();

        MainActivity exited = startToLoginDialog().get();
        BaseApplication.destroyApp();
        runFor(200);
        assertTrue(exited.isFinishing());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        MainActivity asked = startToLoginDialog().get();
        // The question keeps the activity alive until it is answered.
        BaseApplication.showRestartDialog("다시 시작합니다.");
        runFor(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("다시 시작합니다.", shadowOf(dialog).getMessage().toString());
        assertFalse(asked.isFinishing());
        // Cancel finishes the activity and schedules nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runFor(200);
        assertTrue(asked.isFinishing());
        assertNull("cancel exits without a restart", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        MainActivity confirmed = startToLoginDialog().get();
        BaseApplication.showRestartDialog("다시 시작합니다.");
        runFor(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(200);
        assertTrue(confirmed.isFinishing());
        assertRestartScheduled();
        assertEquals("the dismissal's restart only tells", "재시작하는 중..", toast());
    }

    @Test
    public void networkLossAsksToRestartWhenVisibleAndExitsWhenNot() throws Exception {
        // The online NetworkInfo is kept so it can be put back before the second, hidden case.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        storeAutoLogin(register("01055550003", "tester"));
        MainActivity visible = startTalkScreen(null).get();
        loseNetwork();
        runUntil("restart dialog", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.restart_cause_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(visible.isFinishing());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // Pausing and stopping the second activity before the loss makes the app exit instead of
        // asking.
        ActivityController<MainActivity> hidden = startTalkScreen(null);
        hidden.pause().stop();
        loseNetwork();
        runUntil("exit", 3000, () -> hidden.get().isFinishing());
    }

    void loseNetwork() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Setting the shadow's network info sends no broadcast, so the connectivity change is
        // broadcast by hand with EXTRA_NO_CONNECTIVITY set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    ActivityController<MainActivity> startToLoginDialog() throws InterruptedException {
        ActivityController<MainActivity> controller = startMain();
        // The dialog is added asynchronously after start, so the tag is polled.
        runUntil("login dialog", 10000, () -> controller.get().getFragmentManager().findFragmentByTag("LoginFragment") != null);
        DialogFragment login = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("LoginFragment");
        // Being added is not enough; the dialog must actually be on screen.
        assertTrue(login.getDialog().isShowing());
        return controller;
    }

    void assertRestartScheduled() {
        // getNextScheduledAlarm takes the alarm off Robolectric's queue, so a later
        // peekNextScheduledAlarm in the same test sees only alarms scheduled after this check.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent must point at MainActivity, so the relaunch lands on the
        // start-up screen.
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The push token the stand-in server keeps for the user (it never sends it back). */
    static String serverToken(long id) {
        // Reads under the server's lock so a request thread cannot change the users map mid-read;
        // field fetches that map, keyed by user id, then the user's fms_token.
        synchronized (server) {
            return (String) field(((Map<?, ?>) field(server, "users")).get(id), "fms_token");
        }
    }
}
