/*
 * Checks FcmOperator.notifyPublishing, the request that tells the server a user is publishing on
 * the current channel. The usual test server is stopped and a JDK HttpServer is bound to the same
 * host and port 80. It records each request's path and form body and answers with a JSON code the
 * test chooses. The usual server is started again in finally, whatever the outcome. The test
 * checks the sent form, that code 200 shows no toast, that code 500 shows the network toast, and
 * that an empty ChannelId sends no request.
 */
package com.welvizo.smartwalkietalkie.Fms;

import com.sun.net.httpserver.HttpServer;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PushTest extends AppTestBase {

    @Test
    public void publishingNoticeIsSentForTheUserAndChannel() throws Exception {
        // A recorder takes the server's HTTP port to read the notice as it arrives.
        server.stop();
        // The recorder's thread adds to this list while the test thread polls it, hence a
        // concurrent list.
        List<String> notices = new CopyOnWriteArrayList<>();
        // A one-element array lets the handler read a code the test changes later; the HTTP status
        // stays 200 and only the JSON code varies.
        int[] answer = {200};
        HttpServer recorder = HttpServer.create(new InetSocketAddress(host, 80), 0);
        recorder.createContext("/", exchange -> {
            notices.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = ("{\"code\":" + answer[0] + ",\"msg\":\"\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        try {
            UserEntity user = new UserEntity();
            user.id = 7;
            user.user_nickname = "me";
            user.user_picture = "7_1.jpg";
            storeAutoLogin(user);
            GlobalVars.ChannelId = "3";

            FcmOperator.notifyPublishing(app);
            runUntil("notice", 5000, () -> notices.size() == 1);
            // The path and body were joined with "?", and the limit of 2 keeps any later "?"
            // inside the body.
            String[] notice = notices.get(0).split("\\?", 2);
            assertEquals("/SmartelWebapp/servlet/sendfcmpublish", notice[0]);
            Map<String, String> form = new TreeMap<>();
            for (String pair : notice[1].split("&"))
                form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8));
            assertEquals("{cid=3, picture=7_1.jpg, speed=0, uid=7, username=me}", form.toString());
            runFor(300);
            assertNull(ShadowToast.getLatestToast());

            // A refusal tells the user; without a channel nothing is sent.
            answer[0] = 500;
            FcmOperator.notifyPublishing(app);
            runUntil("toast", 5000, () -> ShadowToast.getLatestToast() != null);
            assertEquals("네트워크 연결이 원활하지 않습니다.", ShadowToast.getTextOfLatestToast());
            GlobalVars.ChannelId = "";
            FcmOperator.notifyPublishing(app);
            runFor(500);
            // Two requests in all: the accepted one and the refused one; the call with no channel
            // sent none.
            assertEquals(2, notices.size());
        } finally {
            recorder.stop(0);
            server = StandInServer.start(host);
        }
    }
}
