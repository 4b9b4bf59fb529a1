package com.welvizo.smartwalkietalkie;

import android.app.DialogFragment;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    @Test
    public void freshStartShowsTheLoginDialog() throws Exception {
        MainActivity activity = startMain().get();
        runUntil("login dialog", 10000, () -> activity.getFragmentManager().findFragmentByTag("LoginFragment") != null);
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment");
        assertTrue(login.getDialog().isShowing());
        assertNull(activity.mainFragment);
    }

    @Test
    public void storedAutoLoginGoesStraightToTheTalkScreen() throws Exception {
        UserEntity user = new UserEntity();
        user.user_phone_number = "01012345678";
        user.user_pw = "secret1";
        user.user_nickname = "tester";
        user.user_name = "tester";
        user.user_device = "dev-1";
        final String[] reply = new String[1];
        UsersOperator.join(user, new HttpRequestAsync.OnCompleteListener() {
            public void onSuccess(String response) { reply[0] = response; }
            public void onFail(String response) { }
            public void onError(int code, String response) { }
        });
        runUntil("join reply", 10000, () -> reply[0] != null);
        ResponseMessageEntity res = new Gson().fromJson(reply[0], ResponseMessageEntity.class);
        assertEquals(200, res.code);
        UserEntity joined = new Gson().fromJson(res.msg, UserEntity.class);
        joined.user_pw = user.user_pw;
        storeAutoLogin(joined);

        MainActivity activity = startMain().get();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.isAdded());
        assertTrue(activity.mainFragment instanceof TalkieFragment);
        assertNull(activity.getFragmentManager().findFragmentByTag("LoginFragment"));
    }
}
