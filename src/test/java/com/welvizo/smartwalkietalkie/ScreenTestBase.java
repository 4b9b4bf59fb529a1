package com.welvizo.smartwalkietalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Channels.ChannelsOperator;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Screen helpers for the tests that drive the login, channel and talk screens. */
public abstract class ScreenTestBase extends AppTestBase {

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

    /** A new account on the stand-in (password "secret1"), as the server returns it. */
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
        ChannelsEntity channel = new ChannelsEntity();
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = "";
        ResponseMessageEntity res = reply(l -> ChannelsOperator.create(channel, l));
        assertEquals(200, res.code);
        channel.id = Long.parseLong(res.msg);
        return channel;
    }

    /** Starts the app with the stored auto-login and waits for the talk screen. */
    protected static MainActivity startTalkScreen() throws InterruptedException {
        MainActivity activity = startMain().get();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.isAdded());
        runFor(2100); // the talk screen's start-up progress dialog
        return activity;
    }

    /** Waits for the fragment of the given class to be shown. */
    protected static <T extends Fragment> T shown(Activity activity, Class<T> type) throws InterruptedException {
        runUntil(type.getSimpleName(), 10000, () -> find(activity, type) != null);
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
}
