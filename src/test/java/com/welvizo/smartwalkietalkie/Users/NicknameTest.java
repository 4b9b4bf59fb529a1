package com.welvizo.smartwalkietalkie.Users;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Talkie.OnTalkScreen;
import com.welvizo.smartwalkietalkie.Talkie.PreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NicknameTest extends OnTalkScreen {

    @Test
    public void nicknameGoesToTheServerTheChannelNicknameStaysHereAndTheChannelLearnsIt() throws Exception {
        UserEntity me = registerUser("01020000031", "처음이름");
        ChannelsEntity channel = createChannel(5531, "낚시회");
        startTalk(channel);
        try (Member other = new Member("" + channel.id, 98, "관찰자")) {
            waitForMembers(2);
            PreferenceFragment prefs = openPreferences();

            // Too short: refused on the spot.
            NicknameChangeFragment dialog = openNicknameDialog();
            EditText nick = (EditText) dialog.getDialog().findViewById(R.id.nnNicknameEt);
            EditText channelNick = (EditText) dialog.getDialog().findViewById(R.id.nnChannelNicknameEt);
            assertEquals("처음이름", nick.getText().toString());
            nick.setText("가");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            assertEquals("새로운 닉네임을 입력하세요", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isAdded());

            // Same account nickname: only the channel's, kept on this phone.
            nick.setText("처음이름");
            channelNick.setText("채널별명");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            runFor(300);
            assertEquals("채널 닉네임이 변경되었습니다.", ShadowToast.getTextOfLatestToast());
            assertEquals("채널별명", SharedPreferencesCache.getChannelNickname("" + channel.id));
            assertEquals("처음이름", serverNickname(me));

            // A new account nickname goes to the server, and the channel gets the new user info.
            dialog = openNicknameDialog();
            assertEquals("채널별명", ((EditText) dialog.getDialog().findViewById(R.id.nnChannelNicknameEt)).getText().toString());
            ((EditText) dialog.getDialog().findViewById(R.id.nnNicknameEt)).setText("새이름");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            runUntil("nickname changed", 10000, () -> "닉네임이 변경되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("새이름", serverNickname(me));
            assertEquals("새이름", ((TextView) prefs.getView().findViewById(R.id.prefNicknameTv)).getText().toString());
            runUntil("user info in the channel", 5000, () -> other.ops.stream().anyMatch(op ->
                    op.contains("\"code\":34") && op.contains("\"id\":" + me.id) && op.contains("채널별명")));

            // Back on the talk screen the channel nickname is shown.
            view(R.id.prefCloseIb).performClick();
            runUntil("own name", 2000, () -> "채널별명".equals(text(R.id.tkMyNameTv)));
        }
    }

    NicknameChangeFragment openNicknameDialog() throws Exception {
        view(R.id.prefNicknameBt).performClick();
        runUntil("nickname dialog", 2000, () -> activity.getFragmentManager().findFragmentByTag("NicknameChangeFragment") != null);
        return (NicknameChangeFragment) activity.getFragmentManager().findFragmentByTag("NicknameChangeFragment");
    }

    static String serverNickname(UserEntity me) throws Exception {
        return new Gson().fromJson(http(l -> UsersOperator.login(me, l)).msg, UserEntity.class).user_nickname;
    }
}
