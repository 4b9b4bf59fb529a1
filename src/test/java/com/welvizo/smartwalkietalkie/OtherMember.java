package com.welvizo.smartwalkietalkie;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another member of a channel on plain sockets: ops "ws_op" + JSON + delimiter on the chat port,
 * audio frames ended by the delimiter on the media port.
 */
public class OtherMember implements AutoCloseable {
    static final byte[] Delim = "\r\ndelim\r\n".getBytes(StandardCharsets.ISO_8859_1);

    final Socket chat, media;
    final JsonObject user = new JsonObject();
    final String cid;
    /** Every op received, in order. */
    public final List<JsonObject> ops = new CopyOnWriteArrayList<JsonObject>();
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    int seen;

    /** Enters the channel on both ports and waits for the server's member count. */
    public OtherMember(long id, String nickname, ChannelsEntity channel) throws IOException, InterruptedException {
        cid = "" + channel.id;
        user.addProperty("id", id);
        user.addProperty("user_nickname", nickname);
        chat = new Socket(AppTestBase.host, 9056);
        media = new Socket(AppTestBase.host, 9076);
        send(media, op(2));
        daemon(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(chat.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                if (line.startsWith("ws_op")) ops.add(JsonParser.parseString(line.substring(5)).getAsJsonObject());
        });
        daemon(() -> {
            InputStream in = media.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                synchronized (heard) {
                    heard.write(buffer, 0, n);
                }
        });
        send(1);
        await(32);
    }

    interface Reader {
        void run() throws IOException;
    }

    private static void daemon(Reader reader) {
        Thread t = new Thread(() -> {
            try {
                reader.run();
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** An op of this member in its channel. */
    public JsonObject op(int code) {
        JsonObject op = new JsonObject();
        op.addProperty("code", code);
        op.addProperty("cid", cid);
        op.add("user", user);
        return op;
    }

    public void send(int code) throws IOException {
        send(op(code));
    }

    public void send(JsonObject op) throws IOException {
        send(chat, op);
    }

    private static void send(Socket socket, JsonObject op) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("ws_op" + op + "\r\ndelim\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next op with one of the codes after those awaited before (others are skipped), running the app meanwhile. */
    public JsonObject await(int... codes) throws InterruptedException {
        return awaitWithin(10000, codes);
    }

    public JsonObject awaitWithin(long timeout, int... codes) throws InterruptedException {
        final JsonObject[] found = new JsonObject[1];
        AppTestBase.runUntil("op " + Arrays.toString(codes) + " at the other member", timeout, () -> {
            while (found[0] == null && seen < ops.size()) {
                JsonObject op = ops.get(seen++);
                for (int code : codes)
                    if (op.get("code").getAsInt() == code) found[0] = op;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Sends one audio frame: size bytes of the value, then the delimiter. */
    public void talk(int size, int value) throws IOException {
        byte[] frame = new byte[size + Delim.length];
        Arrays.fill(frame, 0, size, (byte) value);
        System.arraycopy(Delim, 0, frame, size, Delim.length);
        media.getOutputStream().write(frame);
        media.getOutputStream().flush();
    }

    /** The audio frames heard so far, split on the delimiter. */
    public List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        byte[] all;
        synchronized (heard) {
            all = heard.toByteArray();
        }
        for (int from = 0, i = 0; i + Delim.length <= all.length; i++) {
            if (Arrays.equals(all, i, i + Delim.length, Delim, 0, Delim.length)) {
                frames.add(Arrays.copyOfRange(all, from, i));
                from = i += Delim.length;
                i--;
            }
        }
        return frames;
    }

    public void close() throws IOException {
        chat.close();
        media.close();
    }
}
