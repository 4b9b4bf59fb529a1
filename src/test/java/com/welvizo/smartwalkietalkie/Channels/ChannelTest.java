/*
 * Tests channel creation and the channel list against the test server through the talk screen.
 * Each test stores an auto-login, starts the talk screen and drives the dialogs it opens.
 * waitJoined then waits until the talk screen's buttons show the channel number, title and member
 * count, and checks that the cached last channel and GlobalVars.ChannelId agree. Creation is
 * checked for the per-user permission flag, field validation, a duplicate number and a request
 * that fails. The list is checked for search filtering and for joining by tapping a row.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ChannelTest extends AppTestBase {

    /** Waits until the talk screen shows the channel and the chat socket's member count. */
    void waitJoined(ChannelsEntity channel, int members) throws InterruptedException {
        View screen = talk.getView();
        runUntil("joined " + channel.channel_title, 10000, () -> ("채널 " + channel.channel_number).equals(text(screen, R.id.tkChannelsBt))
                && channel.channel_title.equals(text(screen, R.id.tkChannelNameTv))
                && ("접속자 " + members).equals(text(screen, R.id.tkUsersCounterBt)));
        // The cached last channel carries the id the server assigned, which is why ChannelId is
        // compared with it rather than with the argument; the argument may carry no id at all, as
        // alpha below shows.
        ChannelsEntity last = SharedPreferencesCache.getLastChannel();
        assertEquals(channel.channel_title, last.channel_title);
        assertEquals("" + last.id, GlobalVars.ChannelId);
    }

    @Test
    public void createChecksFieldsThenJoinsTheNewChannel() throws Exception {
        storeAutoLogin(register("01066660001", "maker"));
        startTalkScreen(null);
        View screen = talk.getView();

        // A user the server marks nochannel (the stand-in marks none) may not make channels.
        UserEntity stored = SharedPreferencesCache.getCurrentUser();
        // Only the cached user is changed, and the create button still refuses, so the permission
        // check reads the cached copy.
        stored.nochannel = true;
        SharedPreferencesCache.setCurrentUser(stored);
        click(screen, R.id.tkCreateChannelBt);
        waitAlert("권한이 없습니다.");
        assertNull(find(activity, ChannelCreationFragment.class));
        stored.nochannel = false;
        SharedPreferencesCache.setCurrentUser(stored);

        click(screen, R.id.tkCreateChannelBt);
        View form = shown(activity, ChannelCreationFragment.class).getView();
        // "12" and "100" both get the same number toast, and after "100" the number field is
        // emptied; "777" passes to the title check.
        type(form, R.id.ccNumber, "12");
        click(form, R.id.ccOkBt);
        assertEquals("채널번호를 입력해주세요", toast());
        type(form, R.id.ccNumber, "100");
        click(form, R.id.ccOkBt);
        assertEquals("채널번호를 입력해주세요", toast());
        assertEquals("", text(form, R.id.ccNumber));
        type(form, R.id.ccNumber, "777");
        // A one-letter title is refused with the title toast, while "Alpha" is accepted.
        type(form, R.id.ccTitle, "A");
        click(form, R.id.ccOkBt);
        assertEquals("채널명을 입력해주세요.", toast());

        type(form, R.id.ccTitle, "Alpha");
        click(form, R.id.ccOkBt);
        // Only the number and title are set, since waitJoined matches the screen by those and
        // takes the id from the cache.
        ChannelsEntity alpha = new ChannelsEntity();
        alpha.channel_number = 777;
        alpha.channel_title = "Alpha";
        waitJoined(alpha, 1);
        assertNull(find(activity, ChannelCreationFragment.class));

        click(screen, R.id.tkCreateChannelBt);
        form = shown(activity, ChannelCreationFragment.class).getView();
        type(form, R.id.ccNumber, "777");
        type(form, R.id.ccTitle, "Other");
        click(form, R.id.ccOkBt);
        // Number 777 now belongs to Alpha, so the server's refusal shows the InputAnother alert
        // and the form stays open for another try.
        waitAlert(activity.getString(R.string.InputAnother));
        assertNotNull(find(activity, ChannelCreationFragment.class));

        // Closed before the server answers: the number taken, then a refusal of a stale key.
        form.findViewById(R.id.ccOkBt).performClick();
        form.findViewById(R.id.ccCancelBt).performClick();
        // Running the pending transactions removes the form now, so the server's reply to the
        // click before it arrives with no form shown.
        activity.getFragmentManager().executePendingTransactions();
        // This pause gives that late duplicate-number reply time to arrive before the test moves
        // on.
        runFor(1000);
        // A key the server does not accept makes the next create request fail; cancelled before
        // the reply, the failure still shows as the network_error toast.
        stored.ifkey = "stale";
        SharedPreferencesCache.setCurrentUser(stored);
        click(screen, R.id.tkCreateChannelBt);
        form = shown(activity, ChannelCreationFragment.class).getView();
        type(form, R.id.ccNumber, "778");
        type(form, R.id.ccTitle, "Beta");
        form.findViewById(R.id.ccOkBt).performClick();
        form.findViewById(R.id.ccCancelBt).performClick();
        activity.getFragmentManager().executePendingTransactions();
        waitToast(activity.getString(R.string.network_error));
    }

    @Test
    public void listSearchesAndJoinsTheChosenChannel() throws Exception {
        storeAutoLogin(register("01066660002", "lister"));
        createChannel(501, "Beta");
        ChannelsEntity gamma = createChannel(502, "Gamma");
        startTalkScreen(null);
        View screen = talk.getView();

        click(screen, R.id.tkChannelsBt);
        ChannelListFragment list = shown(activity, ChannelListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.itemlist_list);
        // Waits for at least the two channels created above to be in the adapter.
        runUntil("channel list", 10000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 2);

        ((EditText) list.getView().findViewById(R.id.itemlist_search)).setText("Gam");
        assertEquals(1, rows.getAdapter().getItemCount());
        // An explicit 480×800 measure and layout binds the filtered row, so
        // findViewHolderForAdapterPosition can return its view.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("502", text(row, R.id.channelsIdTxt));
        row.performClick();

        waitJoined(gamma, 1);
        assertEquals("" + gamma.id, GlobalVars.ChannelId);
        // Joining from a row also removes the list dialog.
        assertFalse(list.isAdded());
    }
}
