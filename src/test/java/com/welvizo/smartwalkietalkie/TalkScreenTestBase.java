package com.welvizo.smartwalkietalkie;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Sets up a user (and a channel) on the stand-in server and starts the app on its talk screen. */
public abstract class TalkScreenTestBase extends AppTestBase {
    protected static final String host = System.getProperty("smartwalkietalkie.server", "127.0.0.1");
    protected static final Gson gson = new Gson();

    /** Registers a user and stores it the way a login with auto-login leaves it. */
    protected static UserEntity storeNewUser(String phone, String nickname) throws IOException {
        ResponseMessageEntity res = post("users/join", "phone=" + phone + "&password=secret1&device=dev-1&nickname=" + nickname + "&name=" + nickname);
        assertEquals(200, res.code);
        UserEntity user = gson.fromJson(res.msg, UserEntity.class);
        user.user_pw = "secret1";
        storeAutoLogin(user);
        return user;
    }

    protected static ChannelsEntity createChannel(UserEntity creator, long number, String title, String password) throws IOException {
        ResponseMessageEntity res = post("channels/createchannel", "uid=" + creator.id + "&ifkey=" + creator.ifkey
                + "&number=" + number + "&title=" + title + "&pass=" + password);
        assertEquals(200, res.code);
        ChannelsEntity channel = new ChannelsEntity();
        channel.id = Long.parseLong(res.msg);
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = password;
        return channel;
    }

    /** Starts the app (auto-login stored) and returns its talk screen once it is shown. */
    protected static TalkieFragment startTalkScreen() throws InterruptedException {
        MainActivity activity = startMain().get();
        runUntil("talk screen", 15000, () -> activity.mainFragment instanceof TalkieFragment && activity.mainFragment.getView() != null);
        return (TalkieFragment) activity.mainFragment;
    }

    /** Starts the app in the stored last channel; the other member sees it enter. */
    protected static TalkieFragment startInChannel(ChannelsEntity channel, OtherMember other) throws Exception {
        SharedPreferencesCache.setLastChannel(channel);
        TalkieFragment talkie = startTalkScreen();
        other.await(34);
        return talkie;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static ResponseMessageEntity post(String servlet, String form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host + "/SmartelWebapp/servlet/" + servlet).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ResponseMessageEntity.class);
        }
    }

    /** Another member of a channel: a plain socket speaking the op protocol ("ws_op" + JSON + delimiter) to the chat port. */
    protected static class OtherMember {
        final Socket socket;
        final JsonObject user = new JsonObject();
        final BlockingQueue<JsonObject> ops = new LinkedBlockingQueue<>();

        public OtherMember(long id, String nickname, String cid) throws IOException, InterruptedException {
            socket = new Socket(host, 9056);
            user.addProperty("id", id);
            user.addProperty("user_nickname", nickname);
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; )
                        if (line.startsWith("ws_op")) ops.add(JsonParser.parseString(line.substring(5)).getAsJsonObject());
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(op(1, cid));
            await(32);
        }

        public JsonObject op(int code, String cid) {
            JsonObject op = new JsonObject();
            op.addProperty("code", code);
            op.addProperty("cid", cid);
            op.add("user", user);
            return op;
        }

        public void send(JsonObject op) throws IOException {
            socket.getOutputStream().write(("ws_op" + op + "\r\ndelim\r\n").getBytes(StandardCharsets.UTF_8));
        }

        /** Runs the app's main looper until this member receives an op with the code (skipping others). */
        public JsonObject await(int code) throws InterruptedException {
            for (int waited = 0; waited < 10000; waited += 50) {
                for (JsonObject op; (op = ops.poll()) != null; )
                    if (op.get("code").getAsInt() == code) return op;
                runFor(50);
            }
            fail("no op " + code + " reached the other member");
            return null;
        }
    }
}
