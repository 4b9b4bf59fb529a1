/*
 * Checks the nickname dialog, opened from the preferences screen, while a second member watches
 * the channel. A one-letter name is refused in place, and an unchanged account name with a channel
 * nickname is kept only on the phone. A new account name reaches the server and the channel, and a
 * refusal that arrives after the dialog closed shows only the network error. The server's copy is
 * read back by logging in again through serverNickname.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.widget.EditText;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.OtherMember;
import com.welvizo.smartwalkietalkie.Talkie.PreferenceFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NicknameTest extends AppTestBase {

    @Test
    public void nicknameGoesToTheServerTheChannelNicknameStaysHereAndTheChannelLearnsIt() throws Exception {
        UserEntity me = storeAutoLogin(register("01020000031", "처음이름"));
        ChannelsEntity channel = createChannel(5531, "낚시회");
        startTalkScreen(channel);
        waitForMembers(1);
        try (OtherMember other = new OtherMember(98, "관찰자", channel)) {
            waitForMembers(2);
            PreferenceFragment prefs = openPreferences();

            // Too short: refused on the spot.
            NicknameChangeFragment dialog = openNicknameDialog();
            EditText nick = (EditText) dialog.getDialog().findViewById(R.id.nnNicknameEt);
            EditText channelNick = (EditText) dialog.getDialog().findViewById(R.id.nnChannelNicknameEt);
            assertEquals("처음이름", nick.getText().toString());
            nick.setText("가");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            assertEquals("새로운 닉네임을 입력하세요", toast());
            // The refusal leaves the dialog open.
            assertTrue(dialog.isAdded());

            // Same account nickname: only the channel's, kept on this phone.
            nick.setText("처음이름");
            channelNick.setText("채널별명");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            runFor(300);
            assertEquals("채널 닉네임이 변경되었습니다.", toast());
            assertEquals("채널별명", SharedPreferencesCache.getChannelNickname("" + channel.id));
            // The server still holds the first name, so only the channel nickname on the phone
            // changed.
            assertEquals("처음이름", serverNickname(me));

            // A new account nickname goes to the server, and the channel gets the new user info.
            dialog = openNicknameDialog();
            // Reopened, the dialog fills the channel field from what was kept on the phone.
            assertEquals("채널별명", ((EditText) dialog.getDialog().findViewById(R.id.nnChannelNicknameEt)).getText().toString());
            ((EditText) dialog.getDialog().findViewById(R.id.nnNicknameEt)).setText("새이름");
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            waitToast("닉네임이 변경되었습니다.");
            assertEquals("새이름", serverNickname(me));
            assertEquals("새이름", text(prefs.getView(), R.id.prefNicknameTv));
            // Polls the other member's received messages for one with code 34 that carries this
            // user's id and the channel nickname.
            runUntil("user info in the channel", 5000, () -> other.ops.stream().map(Object::toString).anyMatch(op ->
                    op.contains("\"code\":34") && op.contains("\"id\":" + me.id) && op.contains("채널별명")));

            // Closed before the server answers, its refusal of a stale key only shows the error.
            dialog = openNicknameDialog();
            ((EditText) dialog.getDialog().findViewById(R.id.nnNicknameEt)).setText("셋째이름");
            UserEntity stale = SharedPreferencesCache.getCurrentUser();
            // The stored user's ifkey is replaced before OK is pressed, so the server refuses the
            // change.
            stale.ifkey = "stale";
            SharedPreferencesCache.setCurrentUser(stale);
            dialog.getDialog().findViewById(R.id.nnOkbt).performClick();
            dialog.getDialog().findViewById(R.id.nnCancelBt).performClick();
            // Runs the dialog's removal at once, so it is gone before the server's answer is
            // handled.
            activity.getFragmentManager().executePendingTransactions();
            waitToast(activity.getString(R.string.network_error));

            // Back on the talk screen the channel nickname is shown.
            view(R.id.prefCloseIb).performClick();
            runUntil("own name", 2000, () -> "채널별명".equals(text(R.id.tkMyNameTv)));
        }
    }

    NicknameChangeFragment openNicknameDialog() throws Exception {
        view(R.id.prefNicknameBt).performClick();
        return shown(activity, NicknameChangeFragment.class, 2000);
    }

    static String serverNickname(UserEntity me) throws Exception {
        // Logs in again as the stored user and reads the nickname from the JSON carried in the
        // reply's msg field.
        return new Gson().fromJson(reply(l -> UsersOperator.login(me, l)).msg, UserEntity.class).user_nickname;
    }
}
