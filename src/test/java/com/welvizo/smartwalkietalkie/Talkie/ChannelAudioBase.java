package com.welvizo.smartwalkietalkie.Talkie;

import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Channels.ChannelsOperator;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.MediaControl.PlayedTrack;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import org.junit.After;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The app's user in a channel on the stand-in server, with a second member on raw sockets. */
@Config(shadows = PlayedTrack.class)
public abstract class ChannelAudioBase extends AppTestBase {
    static final String Host = GlobalVars.Domain;
    static final byte[] Delim = "\r\ndelim\r\n".getBytes(StandardCharsets.ISO_8859_1);

    MainActivity activity;
    TalkieFragment talk;
    Member member;

    /** Registers the app's user, creates a channel, and starts the app into it with the member there. */
    void enterChannel(String nickname, long number) throws Exception {
        UserEntity user = new UserEntity();
        user.user_phone_number = "0109" + number;
        user.user_pw = "secret1";
        user.user_nickname = user.user_name = nickname;
        user.user_device = "dev-" + number;
        UserEntity joined = new Gson().fromJson(reply(l -> UsersOperator.join(user, l)).msg, UserEntity.class);
        joined.user_pw = user.user_pw;
        storeAutoLogin(joined);
        ChannelsEntity channel = new ChannelsEntity();
        channel.channel_number = number;
        channel.channel_title = "ch" + number;
        channel.channel_pw = "";
        channel.id = Long.parseLong(reply(l -> ChannelsOperator.create(channel, l)).msg);
        SharedPreferencesCache.setLastChannel(channel);

        member = new Member(900 + number, "상대방", "" + channel.id);
        activity = startMain().get();
        // 34 tells the member that the app's chat connection entered the channel.
        member.await(34, 15000);
        talk = (TalkieFragment) activity.getFragmentManager().findFragmentById(R.id.container_main);
        runUntil("waiting mic", 5000, () -> talk.micView.getState() == MicView.StateEnum.WAIT);
    }

    @After
    public void closeMember() throws IOException {
        if (member != null) member.close();
    }

    static ResponseMessageEntity reply(Consumer<HttpRequestAsync.OnCompleteListener> call) throws InterruptedException {
        final String[] body = new String[1];
        call.accept(new HttpRequestAsync.OnCompleteListener() {
            public void onSuccess(String response) { body[0] = response; }
            public void onFail(String response) { body[0] = response; }
            public void onError(int code, String response) { body[0] = "" + response; }
        });
        runUntil("server reply", 10000, () -> body[0] != null);
        ResponseMessageEntity res = new Gson().fromJson(body[0], ResponseMessageEntity.class);
        if (res.code != 200) throw new AssertionError("reply: " + body[0]);
        return res;
    }

    static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static byte[] frame(int size, int value) {
        byte[] frame = new byte[size + Delim.length];
        Arrays.fill(frame, 0, size, (byte) value);
        System.arraycopy(Delim, 0, frame, size, Delim.length);
        return frame;
    }

    /** Another member: ops "ws_op" + JSON + delimiter on the chat port, audio on the media port. */
    static class Member {
        final Socket chat, media;
        final List<JsonObject> ops = new ArrayList<JsonObject>();
        final ByteArrayOutputStream heard = new ByteArrayOutputStream();
        final ByteArrayOutputStream chatBytes = new ByteArrayOutputStream();
        int seen;

        Member(long uid, String nickname, String cid) throws IOException {
            chat = new Socket(Host, 9056);
            media = new Socket(Host, 9076);
            String user = "{\"id\":" + uid + ",\"user_nickname\":\"" + nickname + "\"}";
            send(media, "{\"code\":2,\"cid\":\"" + cid + "\",\"user\":" + user + "}");
            send(chat, "{\"code\":1,\"cid\":\"" + cid + "\",\"user\":" + user + "}");
            reader(chat.getInputStream(), true).start();
            reader(media.getInputStream(), false).start();
        }

        private Thread reader(final InputStream in, final boolean isChat) {
            Thread t = new Thread(() -> {
                byte[] buffer = new byte[4096];
                int n;
                try {
                    while ((n = in.read(buffer)) > 0) {
                        synchronized (this) {
                            (isChat ? chatBytes : heard).write(buffer, 0, n);
                            if (isChat) parseOps();
                        }
                    }
                } catch (IOException e) { /* closed */ }
            });
            t.setDaemon(true);
            return t;
        }

        // The ops complete so far move from chatBytes to ops.
        private void parseOps() {
            byte[] bytes = chatBytes.toByteArray();
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int end, at = 0;
            while ((end = text.indexOf("\r\ndelim\r\n", at)) >= 0) {
                int start = text.indexOf("ws_op", at);
                if (start >= 0 && start < end)
                    ops.add(JsonParser.parseString(new String(bytes, start + 5, end - start - 5, StandardCharsets.UTF_8)).getAsJsonObject());
                at = end + 9;
            }
            chatBytes.reset();
            chatBytes.write(bytes, at, bytes.length - at);
        }

        void op(String json) throws IOException {
            send(chat, json);
        }

        void talk(byte[] bytes) throws IOException {
            media.getOutputStream().write(bytes);
            media.getOutputStream().flush();
        }

        private static void send(Socket socket, String json) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(("ws_op" + json + "\r\ndelim\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next op of that code after the last one awaited, running the app meanwhile. */
        JsonObject await(int code, long timeout) throws InterruptedException {
            final JsonObject[] found = new JsonObject[1];
            runUntil("op " + code, timeout, () -> {
                synchronized (this) {
                    while (found[0] == null && seen < ops.size()) {
                        JsonObject op = ops.get(seen++);
                        if (op.get("code").getAsInt() == code) found[0] = op;
                    }
                }
                return found[0] != null;
            });
            return found[0];
        }

        /** The audio frames heard so far, split on the delimiter. */
        synchronized List<byte[]> frames() {
            List<byte[]> frames = new ArrayList<byte[]>();
            byte[] all = heard.toByteArray();
            for (int from = 0, i = 0; i + Delim.length <= all.length; i++) {
                if (Arrays.equals(all, i, i + Delim.length, Delim, 0, Delim.length)) {
                    frames.add(Arrays.copyOfRange(all, from, i));
                    from = i += Delim.length;
                    i--;
                }
            }
            return frames;
        }

        void close() throws IOException {
            chat.close();
            media.close();
        }
    }
}
