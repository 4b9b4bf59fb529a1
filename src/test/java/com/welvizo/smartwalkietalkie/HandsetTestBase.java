package com.welvizo.smartwalkietalkie;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** A user and a channel on the stand-in server, another member on a plain socket, the app on its talk screen. */
public abstract class HandsetTestBase extends AppTestBase {
    protected static final String host = System.getProperty("smartwalkietalkie.server", "127.0.0.1");

    /** Registers a user and stores it as a login with auto-login does. */
    protected static UserEntity storeNewUser(String phone, String name) throws IOException {
        ResponseMessageEntity res = post("users/join", "phone=" + phone + "&password=secret1&device=dev-1&nickname=" + name + "&name=" + name);
        assertEquals(200, res.code);
        UserEntity user = new Gson().fromJson(res.msg, UserEntity.class);
        user.user_pw = "secret1";
        storeAutoLogin(user);
        return user;
    }

    /** Creates a channel and stores it as the last channel, so the app joins it on start. */
    protected static ChannelsEntity storeChannel(UserEntity creator, long number, String title) throws IOException {
        ResponseMessageEntity res = post("channels/createchannel", "uid=" + creator.id + "&ifkey=" + creator.ifkey + "&number=" + number + "&title=" + title);
        assertEquals(200, res.code);
        ChannelsEntity channel = new ChannelsEntity();
        channel.id = Long.parseLong(res.msg);
        channel.channel_number = number;
        channel.channel_title = title;
        channel.channel_pw = "";
        SharedPreferencesCache.setLastChannel(channel);
        return channel;
    }

    protected static TalkieFragment startTalkScreen() throws InterruptedException {
        // A device's mic: at most 1024 samples a read, in real time (Robolectric's gives more
        // than the host's AAC codec takes).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(Math.min(size, 2048) * 500_000_000L / 44100);
                return Math.min(size, 2048) & ~1;
            }
        });
        MainActivity activity = startMain().get();
        runUntil("talk screen", 15000, () -> activity.mainFragment != null && activity.mainFragment.getView() != null);
        return activity.mainFragment;
    }

    protected static MicView.StateEnum mic(TalkieFragment talkie) {
        return ((MicView) field(talkie, "micView")).getState();
    }

    /** Waits until the mic takes presses again (blocked a while after each change). */
    protected static void awaitMicEnabled(TalkieFragment talkie) throws InterruptedException {
        runUntil("mic enabled", 5000, () -> (Boolean) field(talkie, "enableMic"));
    }

    private static Object field(TalkieFragment talkie, String name) {
        try {
            java.lang.reflect.Field f = TalkieFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(talkie);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static MotionEvent touch(int action) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
    }

    private static ResponseMessageEntity post(String servlet, String form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host + "/SmartelWebapp/servlet/" + servlet).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new Gson().fromJson(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8), ResponseMessageEntity.class);
    }

    /** Another member of the channel: "ws_op" + JSON + delimiter on the chat port. */
    protected static class Member {
        final Socket socket;
        final JsonObject user = new JsonObject();
        final String cid;
        final BlockingQueue<JsonObject> ops = new LinkedBlockingQueue<>();

        public Member(ChannelsEntity channel) throws Exception {
            cid = "" + channel.id;
            socket = new Socket(host, 9056);
            user.addProperty("id", 900);
            user.addProperty("user_nickname", "other");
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
            send(1);
            await(32);
        }

        public void send(int code) throws IOException {
            JsonObject op = new JsonObject();
            op.addProperty("code", code);
            op.addProperty("cid", cid);
            op.add("user", user);
            socket.getOutputStream().write(("ws_op" + op + "\r\ndelim\r\n").getBytes(StandardCharsets.UTF_8));
        }

        /** Runs the app's main looper until an op with one of the codes arrives; other ops are skipped. */
        public JsonObject await(int... codes) throws InterruptedException {
            for (int waited = 0; waited < 10000; waited += 50) {
                for (JsonObject op; (op = ops.poll()) != null; ) {
                    int code = op.get("code").getAsInt();
                    if (Arrays.stream(codes).anyMatch(c -> c == code)) return op;
                }
                runFor(50);
            }
            fail("no op " + Arrays.toString(codes) + " reached the other member");
            return null;
        }
    }
}
