/*
 * Exercises MainActivity's login and register dialogs against the HTTP server. It covers the
 * register field checks in order, the privacy policy agreement, a successful registration, and an
 * auto-login that leads to the talk screen. It also covers refusals that keep the login dialog
 * open, an empty 200 reply shown as a network error, and a login dialog restored after activity
 * recreation. The second test swaps in a server that answers every path with an empty body, and
 * restarts the usual server in a finally block so later steps and tests find it.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.HttpRequestParams;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.AppTestBase;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginRegisterTest extends AppTestBase {

    @Test
    public void registerChecksFieldsThenLoginWithAutoLogin() throws Exception {
        MainActivity activity = startMain().get();
        View login = shown(activity, LoginFragment.class).getView();
        click(login, R.id.loginRegisterBt);
        RegisterFragment register = shown(activity, RegisterFragment.class);
        View form = register.getView();

        // Each row fixes the field that failed in the row before, so each register click shows the
        // message of the next check. Phone "0101234" is refused first, then the five-character
        // password, then the differing passwords, then the one-letter nickname, and last the
        // missing policy agreement.
        String[][] steps = {
                // phone, password, again, nickname -> the message of the first failing check
                {"0101234", "secret1", "secret1", "tester", "전화번호를 입력해주세요"},
                {"01055550001", "12345", "12345", "tester", "비밀번호는 6자 이상 입력해주세요."},
                {"01055550001", "secret1", "secret2", "tester", "비밀번호가 서로 다릅니다."},
                {"01055550001", "secret1", "secret1", "t", activity.getString(R.string.nickname) + "을 입력해주세요."},
                {"01055550001", "secret1", "secret1", "tester", "개인정보 보호방침에 동의해야 합니다.."},
        };
        for (String[] step : steps) {
            type(form, R.id.joinPhonenumberEt, step[0]);
            type(form, R.id.joinPasswordEt, step[1]);
            type(form, R.id.joinPasswordVerifyEt, step[2]);
            type(form, R.id.joinNicknameEt, step[3]);
            click(form, R.id.joinRegisterBt);
            assertEquals(step[4], toast());
        }
        // None of the refused attempts closes the register dialog.
        assertTrue(register.isAdded());

        // The box opens the policy; leaving it with back is no agreement.
        CheckBox agreement = form.findViewById(R.id.joinAgreementCb);
        agreement.performClick();
        // Clicking the box opens the policy dialog instead of checking it, and back is pressed on
        // that dialog, not on the activity.
        shown(activity, PrivacyPolicyFragment.class).getDialog().onBackPressed();
        runFor(100);
        assertFalse(agreement.isChecked());

        click(form, R.id.joinAgreementBt);
        PrivacyPolicyFragment policy = shown(activity, PrivacyPolicyFragment.class);
        String text = ((TextView) policy.getView().findViewById(R.id.tvPersonalInformationAgreement)).getText().toString();
        assertTrue(text, text.startsWith("개인정보 수집 및 이용 동의") && text.contains("[동의]"));
        click(policy.getView(), R.id.agreeAgreeBt);
        // The checkbox is looked up again from the form; agreeing in the policy dialog has checked
        // it.
        assertTrue(((CheckBox) form.findViewById(R.id.joinAgreementCb)).isChecked());

        click(form, R.id.joinRegisterBt);
        waitToast("등록되었습니다.");
        // Registration closes only the register dialog; the login dialog's view is still used
        // below.
        runUntil("register dialog closed", 5000, () -> !register.isAdded());

        type(login, R.id.loginPhonenumberEt, "01055550001");
        type(login, R.id.loginPasswordEt, "secret1");
        ((CheckBox) login.findViewById(R.id.loginAutoLoginCb)).setChecked(true);
        click(login, R.id.loginLoginBt);
        shown(activity, TalkieFragment.class);
        assertNull(find(activity, LoginFragment.class));
        // Auto-login is stored as the string "true", and the saved user carries a server-assigned
        // id along with the typed nickname and password.
        assertEquals("true", SharedPreferencesCache.getStringData("AutoLogin"));
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        assertNotEquals(0, user.id);
        assertEquals("tester", user.user_nickname);
        assertEquals("secret1", user.user_pw);
    }

    @Test
    public void refusalsKeepTheLoginDialogAndCancelFinishes() throws Exception {
        // The phone number is registered before the activity starts, so both the wrong password
        // and the second registration meet an existing account.
        register("01055550002", "taken");
        MainActivity activity = startMain().get();
        LoginFragment fragment = shown(activity, LoginFragment.class);
        View login = fragment.getView();

        type(login, R.id.loginPhonenumberEt, "01055550002");
        type(login, R.id.loginPasswordEt, "secret2");
        click(login, R.id.loginLoginBt);
        waitAlert("전화번호나 비밀번호가 잘못되었습니다.");
        assertTrue(fragment.getDialog().isShowing());
        assertNull(find(activity, TalkieFragment.class));

        click(login, R.id.loginRegisterBt);
        View form = shown(activity, RegisterFragment.class).getView();
        type(form, R.id.joinPhonenumberEt, "01055550002");
        type(form, R.id.joinPasswordEt, "secret1");
        type(form, R.id.joinPasswordVerifyEt, "secret1");
        type(form, R.id.joinNicknameEt, "again");
        ((CheckBox) form.findViewById(R.id.joinAgreementCb)).setChecked(true);
        click(form, R.id.joinRegisterBt);
        waitAlert(activity.getString(R.string.phonenumberExist));

        // A server that answers 200 with an empty body.
        server.stop();
        // Takes over the host on port 80 once the usual server is stopped; each exchange records
        // the raw path and the X-Count header for the checks below.
        HttpServer empty = HttpServer.create(new InetSocketAddress(host, 80), 0);
        String[] seen = new String[2];
        empty.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().getRawPath();
            seen[1] = exchange.getRequestHeaders().getFirst("X-Count");
            // A length of -1 sends a 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            type(login, R.id.loginPasswordEt, "secret1");
            click(login, R.id.loginLoginBt);
            // An empty reply to the login is shown as the network error, and the dialog stays
            // open, as checked after the finally.
            waitToast(activity.getString(R.string.network_error));

            // A whole URL whose host is then set keeps its escaped path; added headers are sent.
            reply(l -> HttpRequestAsync.post(HttpRequestParams.getInstance().setUrl(Uri.parse("http://example.org/a%20b/c"))
                    .setDomain(host).addHeader("X-Count", 5), l));
            // getRawPath keeps the %20, so this shows the path was not decoded when the host was
            // replaced.
            assertEquals("/a%20b/c", seen[0]);
            // The int 5 arrives as the header text "5".
            assertEquals("5", seen[1]);
        } finally {
            empty.stop(0);
            // Starts the usual server on the host again, for the rest of this test and for later
            // tests.
            server = StandInServer.start(host);
        }
        assertTrue(fragment.getDialog().isShowing());
        assertNull(find(activity, TalkieFragment.class));

        assertFalse(activity.isFinishing());
        click(login, R.id.loginCancelBt);
        // Cancel finishes the activity at once, with no wait needed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoginDialogRestoredAfterRecreationClosesWithoutItsListener() throws Exception {
        // recreate rebuilds the activity, and the fragment manager restores the login dialog into
        // the new one.
        ActivityController<MainActivity> controller = startMain();
        shown(controller.get(), LoginFragment.class);
        controller.recreate();
        // The restored LoginFragment is picked as the one whose onDismissListener field is null;
        // if none matches, restored stays null and the dismiss call fails the test.
        LoginFragment restored = null;
        for (Fragment f : controller.get().getFragmentManager().getFragments())
            if (f instanceof LoginFragment && field(f, "onDismissListener") == null) restored = (LoginFragment) f;
        restored.dismiss();
        runFor(300);
        // Dismissing without a listener must still remove the fragment.
        assertFalse(restored.isAdded());
    }
}
