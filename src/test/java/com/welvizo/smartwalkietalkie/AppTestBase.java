package com.welvizo.smartwalkietalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Channels.ChannelsOperator;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.Talkie.PreferenceFragment;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.host.Device;
import standin.host.StartHost;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in the host with the stand-in server on this machine; users and channels are made
 * through the app's own operators, and the app is started on its talk screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String host = System.getProperty("smartwalkietalkie.server", "127.0.0.1");
    protected static StandInServer server;
    /** What ended a thread of the app during the test; on a device each would end the app. */
    protected static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

    protected final Application app = RuntimeEnvironment.getApplication();
    /** The activity and talk screen of the last startTalkScreen. */
    protected MainActivity activity;
    protected TalkieFragment talk;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(host);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void prepareDevice() throws Exception {
        Device.prepare();
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
        // BaseApplication keeps the first application it sees; each test has its own.
        Field instance = BaseApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, RuntimeEnvironment.getApplication());
        // Nor does a new process know the caches and channel of an earlier test.
        for (String cache : new String[]{"user", "preference", "lastChannel"}) {
            Field field = SharedPreferencesCache.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        GlobalVars.ChannelId = "";
    }

    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Stores a user the way a login with the auto-login box ticked leaves it. */
    protected static UserEntity storeAutoLogin(UserEntity user) {
        SharedPreferencesCache.setCurrentUser(user);
        SharedPreferencesCache.setData(SharedPreferencesCache.KeyAutoLogin, SharedPreferencesCache.ValueTrue);
        return user;
    }

    protected static void runFor(long millis) throws InterruptedException {
        StartHost.runFor(millis);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    protected static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        for (long done = 0; done <= timeoutMillis; done += 50) {
            if (condition.getAsBoolean()) return;
            runFor(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Sends one request through the app's operators and waits for the server's reply. */
    protected static ResponseMessageEntity reply(Consumer<HttpRequestAsync.OnCompleteListener> request) throws InterruptedException {
        final String[] body = new String[1];
        request.accept(new HttpRequestAsync.OnCompleteListener() {
            public void onSuccess(String response) { body[0] = response; }
            public void onFail(String response) { body[0] = "{code:-1}"; }
            public void onError(int code, String response) { body[0] = "{code:-" + code + "}"; }
        });
        runUntil("server reply", 10000, () -> body[0] != null);
        return new Gson().fromJson(body[0], ResponseMessageEntity.class);
    }

    /** A new account on the stand-in (password "secret1"), as the server returns it; the way RegisterFragment joins. */
    protected static UserEntity register(String phone, String nickname) throws InterruptedException {
        UserEntity user = new UserEntity();
        user.user_phone_number = phone;
        user.user_pw = "secret1";
        user.user_nickname = user.user_name = nickname;
        user.user_device = "dev-" + phone;
        ResponseMessageEntity res = reply(l -> UsersOperator.join(user, l));
        assertEquals(200, res.code);
        UserEntity joined = new Gson().fromJson(res.msg, UserEntity.class);
        joined.user_pw = user.user_pw;
        return joined;
    }

    /** A channel made on the stand-in by the stored user. */
    protected static ChannelsEntity createChannel(long number, String title) throws InterruptedException {
        return createChannel(number, title, "");
    }

    protected static ChannelsEntity createChannel(long number, String title, String password) throws InterruptedException {
        ChannelsEntity channel = new ChannelsEntity();
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = password;
        ResponseMessageEntity res = reply(l -> ChannelsOperator.create(channel, l));
        assertEquals(200, res.code);
        channel.id = Long.parseLong(res.msg);
        return channel;
    }

    /**
     * Starts the app (auto-login stored; the last channel, if given, stored for it to join) with a
     * device's mic, and waits for its talk screen past the start-up progress dialog.
     */
    protected ActivityController<MainActivity> startTalkScreen(ChannelsEntity last) throws InterruptedException {
        if (last != null) SharedPreferencesCache.setLastChannel(last);
        // A device's mic: at most 1024 samples a read, in real time.
        PlayedTrack.micTone(0, (short) 0);
        ActivityController<MainActivity> controller = startMain();
        activity = controller.get();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.getView() != null
                && (Boolean) field(activity.mainFragment, "ready"));
        talk = activity.mainFragment;
        return controller;
    }

    /** Starts the app in the channel; the other member sees it enter. */
    protected void startInChannel(ChannelsEntity channel, OtherMember other) throws InterruptedException {
        startTalkScreen(channel);
        other.await(34);
    }

    protected void waitForMembers(int count) throws InterruptedException {
        String shown = activity.getString(R.string.UserCountInChannel) + count;
        runUntil("member count " + count, 10000, () -> shown.equals(text(R.id.tkUsersCounterBt)));
    }

    protected MicView.StateEnum mic() {
        return ((MicView) field(talk, "micView")).getState();
    }

    /** Waits until the mic takes presses again (blocked a while after each change). */
    protected void awaitMicEnabled() throws InterruptedException {
        runUntil("mic enabled", 5000, () -> (Boolean) field(talk, "enableMic"));
    }

    protected static void press(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected PreferenceFragment openPreferences() throws InterruptedException {
        view(R.id.tkPreferenceBt).performClick();
        runUntil("preferences", 2000, () -> top() instanceof PreferenceFragment);
        return (PreferenceFragment) top();
    }

    /** The screen on top in the activity's container. */
    protected Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.container_main);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the fragment of the given class to be shown. */
    protected static <T extends Fragment> T shown(Activity activity, Class<T> type) throws InterruptedException {
        return shown(activity, type, 10000);
    }

    protected static <T extends Fragment> T shown(Activity activity, Class<T> type, long timeout) throws InterruptedException {
        runUntil(type.getSimpleName(), timeout, () -> find(activity, type) != null);
        return find(activity, type);
    }

    protected static <T extends Fragment> T find(Activity activity, Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) return type.cast(f);
        return null;
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        runFor(100);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void waitAlert(String message) throws InterruptedException {
        runUntil("alert " + message, 10000, () -> message.equals(alert()));
    }

    protected static void waitToast(String message) throws InterruptedException {
        runUntil("toast " + message, 10000, () -> message.equals(toast()));
    }

    /** A field the app or the stand-in keeps to itself. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
