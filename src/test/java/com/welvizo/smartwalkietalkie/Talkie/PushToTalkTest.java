package com.welvizo.smartwalkietalkie.Talkie;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.Units.MicView.StateEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PushToTalkTest extends AppTestBase {

    @Test
    public void micRequestIsRefusedGrantedOrTimesOut() throws Exception {
        storeAutoLogin(register("01088880001", "talker"));
        ChannelsEntity channel = createChannel(601, "Talk");
        try (OtherMember other = new OtherMember(900, "other", channel)) {
            other.send(20);
            other.await(21);

            startTalkScreen(channel);
            View mic = talk.getView().findViewById(R.id.tkLayoutMic);
            TextView counter = talk.getView().findViewById(R.id.tkUsersCounterBt);
            runUntil("in the channel", 10000, () -> "접속자 2".equals(counter.getText().toString()));

            // The other member holds the channel: 20 is answered with 22 (held back until the
            // request state is seen, as a quick answer could come within the first run).
            synchronized (field(server, "rooms")) {
                press(mic, MotionEvent.ACTION_DOWN);
                runFor(50);
                assertEquals(StateEnum.REQUEST, talk.micView.getState());
            }
            waitToast("이미 키 잡은 사람이 있습니다.");
            assertEquals(StateEnum.WAIT, talk.micView.getState());

            // A server that does not answer: after 5 s the request gives up.
            runFor(800);
            synchronized (field(server, "rooms")) {
                press(mic, MotionEvent.ACTION_DOWN);
                runFor(4550);
                assertEquals(StateEnum.REQUEST, talk.micView.getState());
                runUntil("timeout", 1500, () -> "네트워크가 원활하지 않습니다".equals(toast()));
                assertEquals(StateEnum.WAIT, talk.micView.getState());
            }
            runFor(500); // the held request is answered late (22) and changes nothing
            assertEquals(StateEnum.WAIT, talk.micView.getState());

            // Once the other lets go, the next press is granted (21) and the others learn who talks (11).
            other.send(12);
            runFor(800);
            press(mic, MotionEvent.ACTION_DOWN);
            runFor(50);
            runUntil("talking", 5000, () -> talk.micView.getState() == StateEnum.TALKING);
            assertEquals("talker", other.await(11).getAsJsonObject("user").get("user_nickname").getAsString());
            TextView remains = talk.getView().findViewById(R.id.tkTimeRemainsBt);
            runUntil("countdown", 5000, () -> "59".equals(remains.getText().toString()));
            assertEquals(60, other.await(19).get("time").getAsInt());
        }
    }
}
