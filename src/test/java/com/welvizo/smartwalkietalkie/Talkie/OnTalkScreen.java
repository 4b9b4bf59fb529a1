package com.welvizo.smartwalkietalkie.Talkie;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Channels.ChannelsOperator;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

/** A registered user with auto-login, a channel on the stand-in server and the talk screen. */
public abstract class OnTalkScreen extends AppTestBase {
    protected MainActivity activity;
    protected TalkieFragment talk;

    /** Sends one request the way the app does and waits for the server's reply. */
    protected static ResponseMessageEntity http(Consumer<HttpRequestAsync.OnCompleteListener> request) throws Exception {
        final String[] reply = new String[1];
        request.accept(new HttpRequestAsync.OnCompleteListener() {
            public void onSuccess(String response) { reply[0] = response; }
            public void onFail(String response) { reply[0] = "{code:-1}"; }
            public void onError(int code, String response) { reply[0] = "{code:-2}"; }
        });
        runUntil("server reply", 10000, () -> reply[0] != null);
        return new Gson().fromJson(reply[0], ResponseMessageEntity.class);
    }

    /** Joins a user on the server and stores it as a login with auto-login leaves it. */
    protected static UserEntity registerUser(String phone, String nickname) throws Exception {
        UserEntity user = new UserEntity();
        user.user_phone_number = phone;
        user.user_pw = "secret1";
        user.user_nickname = nickname;
        user.user_name = nickname;
        user.user_device = "dev-" + phone;
        ResponseMessageEntity res = http(l -> UsersOperator.join(user, l));
        assertEquals(200, res.code);
        UserEntity joined = new Gson().fromJson(res.msg, UserEntity.class);
        joined.user_pw = user.user_pw;
        storeAutoLogin(joined);
        return joined;
    }

    protected static ChannelsEntity createChannel(long number, String title) throws Exception {
        ChannelsEntity channel = new ChannelsEntity();
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = "";
        ResponseMessageEntity res = http(l -> ChannelsOperator.create(channel, l));
        assertEquals(200, res.code);
        channel.id = Long.parseLong(res.msg);
        return channel;
    }

    /** Starts the app into the talk screen; a stored last channel is waited for until joined. */
    protected void startTalk(ChannelsEntity last) throws Exception {
        if (last != null) SharedPreferencesCache.setLastChannel(last);
        activity = startMain().get();
        runUntil("talk screen", 15000, () -> top() instanceof TalkieFragment && ((TalkieFragment) top()).ready);
        talk = (TalkieFragment) top();
        if (last != null) waitForMembers(1);
    }

    protected void waitForMembers(int count) throws Exception {
        String shown = activity.getString(R.string.UserCountInChannel) + count;
        runUntil("member count " + count, 10000, () -> shown.equals(text(R.id.tkUsersCounterBt)));
    }

    protected PreferenceFragment openPreferences() throws Exception {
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
        return ((TextView) view(id)).getText().toString();
    }

    /** Another member of the channel: a plain client on the chat port speaking the app's ops. */
    protected static class Member implements AutoCloseable {
        final Socket socket = new Socket(GlobalVars.Domain, GlobalVars.SocketChatPort);
        public final List<String> ops = new CopyOnWriteArrayList<String>();

        public Member(String cid, long id, String nickname) throws IOException {
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; )
                        if (line.startsWith("ws_op")) ops.add(line.substring(5));
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            String op = "ws_op{\"code\":1,\"cid\":\"" + cid + "\",\"user\":{\"id\":" + id + ",\"user_nickname\":\"" + nickname + "\"}}\r\ndelim\r\n";
            socket.getOutputStream().write(op.getBytes(StandardCharsets.UTF_8));
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
