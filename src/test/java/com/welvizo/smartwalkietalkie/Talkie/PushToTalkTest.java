package com.welvizo.smartwalkietalkie.Talkie;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.ScreenTestBase;
import com.welvizo.smartwalkietalkie.Units.MicView.StateEnum;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PushToTalkTest extends ScreenTestBase {

    /** A second member of the channel on the chat port, speaking the op protocol itself. */
    static class Member implements Closeable {
        final Socket socket;
        final BlockingQueue<JsonObject> ops = new LinkedBlockingQueue<JsonObject>();

        Member(String host, long cid) throws IOException {
            socket = new Socket(host, 9056);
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
            send("{\"code\":1,\"cid\":\"" + cid + "\",\"user\":{\"id\":900,\"user_nickname\":\"other\"}}");
        }

        void send(String json) throws IOException {
            socket.getOutputStream().write(("ws_op" + json + "\r\ndelim\r\n").getBytes(StandardCharsets.UTF_8));
        }

        /** The next op with this code (others are skipped). */
        JsonObject next(int code) throws InterruptedException {
            for (JsonObject op; (op = ops.poll(10, TimeUnit.SECONDS)) != null; )
                if (op.get("code").getAsInt() == code) return op;
            fail("no op " + code);
            return null;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static void press(View mic, int action) throws InterruptedException {
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        runFor(50);
    }

    @Test
    public void micRequestIsRefusedGrantedOrTimesOut() throws Exception {
        storeAutoLogin(register("01088880001", "talker"));
        ChannelsEntity channel = createChannel(601, "Talk");
        SharedPreferencesCache.setLastChannel(channel);
        try (Member other = new Member(System.getProperty("smartwalkietalkie.server", "127.0.0.1"), channel.id)) {
            other.send("{\"code\":20}");
            other.next(21);

            TalkieFragment talk = find(startTalkScreen(), TalkieFragment.class);
            View mic = talk.getView().findViewById(R.id.tkLayoutMic);
            TextView counter = talk.getView().findViewById(R.id.tkUsersCounterBt);
            runUntil("in the channel", 10000, () -> "접속자 2".equals(counter.getText().toString()));

            // The other member holds the channel: 20 is answered with 22.
            press(mic, MotionEvent.ACTION_DOWN);
            assertEquals(StateEnum.REQUEST, talk.micView.getState());
            waitToast("이미 키 잡은 사람이 있습니다.");
            assertEquals(StateEnum.WAIT, talk.micView.getState());

            // A server that does not answer: after 5 s the request gives up.
            runFor(800);
            Field rooms = StandInServer.class.getDeclaredField("rooms");
            rooms.setAccessible(true);
            synchronized (rooms.get(server)) {
                press(mic, MotionEvent.ACTION_DOWN);
                runFor(4500);
                assertEquals(StateEnum.REQUEST, talk.micView.getState());
                runUntil("timeout", 1500, () -> "네트워크가 원활하지 않습니다".equals(toast()));
                assertEquals(StateEnum.WAIT, talk.micView.getState());
            }
            runFor(500); // the held request is answered late (22) and changes nothing
            assertEquals(StateEnum.WAIT, talk.micView.getState());

            // Once the other lets go, the next press is granted (21) and the others learn who talks (11).
            other.send("{\"code\":12}");
            runFor(800);
            press(mic, MotionEvent.ACTION_DOWN);
            runUntil("talking", 5000, () -> talk.micView.getState() == StateEnum.TALKING);
            assertEquals("talker", other.next(11).getAsJsonObject("user").get("user_nickname").getAsString());
            TextView remains = talk.getView().findViewById(R.id.tkTimeRemainsBt);
            runUntil("countdown", 5000, () -> "59".equals(remains.getText().toString()));
            assertEquals(60, other.next(19).get("time").getAsInt());
        }
    }
}
