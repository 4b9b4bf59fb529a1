/*
 * Drives the preferences screen from a logged-in talk screen with no channel. It checks the
 * version and nickname shown, flips the six toggles named by the parallel TOGGLES, KEYS and
 * DEFAULTS arrays, and checks their labels and stored values. It then follows the notice,
 * question, language and privacy buttons, closes the screen and checks that the talk screen
 * applied the new values. A second visit checks that the toggles are read back from storage, and
 * that turning speed on again shows it once the home button leaves the screen.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferenceTest extends AppTestBase {

    /**
     * The three arrays are read together by index, so an entry added to one must go at the same
     * position in the other two.
     */
    static final int[] TOGGLES = {R.id.prefPttToggleTb, R.id.prefTtsTb, R.id.prefMySpeedTb, R.id.prefBeepTb,
            R.id.prefMemberChannelTb, R.id.prefLocationTb};
    static final String[] KEYS = {"PTTBtnToggle", "TTS", "MySpeed", "BeepOnFinishTalk", "JoinedChannel", "ShowLocation"};
    // Defaults of a first start: PTT toggle and joined channels off, the rest on.
    static final boolean[] DEFAULTS = {false, true, true, true, false, true};

    @Test
    public void togglesAreStoredAndAppliedOnCloseAndTheLinksOpen() throws Exception {
        storeAutoLogin(register("01020000021", "설정맨"));
        startTalkScreen(null);
        // With no GPS fix yet, the own speed starts as "0", the value the closing step later
        // clears.
        assertEquals("0", text(R.id.tkMySpeedTxt));

        openPreferences();
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(R.id.prefVersionTv));
        assertEquals("설정맨", text(R.id.prefNicknameTv));
        // The "Preference" file is read directly, so each click is expected to be written at once,
        // before the screen closes.
        SharedPreferences stored = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        for (int i = 0; i < TOGGLES.length; i++) {
            ToggleButton toggle = (ToggleButton) view(TOGGLES[i]);
            // The key is the assertion message, so a failure names the toggle whose first-start
            // state is wrong.
            assertEquals(KEYS[i], DEFAULTS[i], toggle.isChecked());
            toggle.performClick();
            assertEquals(KEYS[i], DEFAULTS[i] ? "꺼짐" : "켜짐", toggle.getText().toString());
        }
        for (int i = 0; i < KEYS.length; i++)
            assertEquals(KEYS[i], !DEFAULTS[i], stored.getBoolean(KEYS[i], DEFAULTS[i]));
        // The photo animation toggle, off as stored, is switched on like the others.
        ToggleButton photo = (ToggleButton) view(R.id.prefPhotoAnimationTb);
        assertEquals("꺼짐", photo.getText().toString());
        photo.performClick();
        assertEquals("켜짐", photo.getText().toString());
        assertTrue(stored.getBoolean("ShowPhotoAnimation", false));

        // Notice and question open the browser, language the system settings.
        view(R.id.prefNoticeBt).performClick();
        Intent notice = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string so that a mismatch shows both in a single
        // message.
        assertEquals(Intent.ACTION_VIEW + " " + activity.getString(R.string.url_notice), notice.getAction() + " " + notice.getDataString());
        view(R.id.prefQuestionBt).performClick();
        assertEquals(activity.getString(R.string.url_question), shadowOf(activity).getNextStartedActivity().getDataString());
        view(R.id.prefLanguageBt).performClick();
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The privacy text from the assets, with one button.
        view(R.id.prefPeraonalAgreementBt).performClick();
        // The dialog fragment is added through a transaction, so the looper runs before it is
        // looked up by tag.
        runFor(300);
        DialogFragment privacy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PersonalInformationAgreementFragment");
        TextView policy = (TextView) privacy.getDialog().findViewById(R.id.tvPersonalInformationAgreement);
        assertTrue(policy.getText().toString().startsWith("개인정보 수집 및 이용 동의"));
        assertEquals(View.GONE, privacy.getDialog().findViewById(R.id.agreeCancelBt).getVisibility());
        privacy.dismiss();

        // Closing applies them: speed and address off clear the own speed.
        view(R.id.prefCloseIb).performClick();
        // The close completes on the looper, so the test waits until the talk fragment is on top
        // before reading its views.
        runUntil("preferences closed", 2000, () -> top() == talk);
        assertEquals("", text(R.id.tkMySpeedTxt));

        // Opened again, the toggles show what was stored; speed back on is shown after closing.
        openPreferences();
        for (int i = 0; i < TOGGLES.length; i++)
            assertEquals(KEYS[i], !DEFAULTS[i], ((ToggleButton) view(TOGGLES[i])).isChecked());
        view(R.id.prefMySpeedTb).performClick();
        view(R.id.prefHomeIb).performClick();
        // Here the screen is left through the home button instead of close, and the speed must
        // come back as "0".
        runUntil("speed shown", 2000, () -> "0".equals(text(R.id.tkMySpeedTxt)));
    }
}
