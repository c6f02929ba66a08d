/*
 * Drives the account screens end to end under Robolectric. Each test builds an activity, types
 * into its fields and clicks its buttons. It then checks the next started activity, the toasts and
 * dialogs, the stored user preferences, or the SMS codes the server recorded. Tests that need a
 * logged-in user begin with loginAs, while registerAccount leaves an account at the server with
 * the device logged out. The helpers at the end call non-public methods by reflection, rebuild the
 * login request the app sends, and build the intent a WeChat reply arrives in.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tortelix.mcloud.activity.LoginActivity;
import com.tortelix.mcloud.activity.LoginOrRegisterActivity;
import com.tortelix.mcloud.activity.MainActivity;
import com.tortelix.mcloud.activity.MedicalRecordActivity;
import com.tortelix.mcloud.activity.ModifyPwdActivity;
import com.tortelix.mcloud.activity.MyInfoActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.activity.RegisterActivity;
import com.tortelix.mcloud.activity.SettingActivity;
import com.tortelix.mcloud.activity.StartAppActivity;
import com.tortelix.mcloud.activity.WebViewActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

/** The account jobs, each run from its start screen against the stub server. */
public class AccountJobsTest extends AppTest {

    /**
     * One phone number serves every test, and only the bind test switches to a second one.
     */
    private static final String PHONE = "13800001111";

    // ------------------------------------------------------------------ launch

    @Test
    public void launchStopsAtForeignCertificateAndAgreementLeadsToLoginOrMain() throws Exception {
        // The signature check: the app carries a foreign certificate here, so the launch ends.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replacing the package's signatures with a foreign certificate makes the launch check
        // fail, as the next asserts show.
        info.signatures = new Signature[]{new Signature(foreignCertificate())};
        // setup() runs the launch screen to resumed, and by then it is finishing and has started
        // nothing.
        StartAppActivity launch = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(launch).getNextStartedActivity());

        // Behind the check, as the launch goes on after it: first launch, no user stored.
        settings().edit().putBoolean("key_is_agreement", false).commit();
        // The failed check never reached the agreement dialog, so the method is invoked by
        // reflection.
        call(launch, "showAgreementDialog");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.agree_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start offset so that links[0] is the earlier title in the text
        // and pairs with pages[0].
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        // Each span covers exactly its bracketed title.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        String[] pages = {"http://rules.example/rule_yh.html", "http://rules.example/rule_ys.html"};
        for (int i = 0; i < 2; i++) {
            // Each link click must start the web screen, and that screen must load the matching
            // page.
            links[i].onClick(content);
            WebViewActivity web = follow(launch, WebViewActivity.class);
            WebView webView = web.findViewById(R.id.wv_web);
            assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
        }
        dialog.findViewById(R.id.agree_sure).performClick();
        // Agreeing persists the flag in settings.
        assertTrue(settings().getBoolean("key_is_agreement", false));
        // Idling the main looper for one second runs the posted delayed work, which starts the
        // entry screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginOrRegisterActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        // A later launch with a stored user jumps to the main screen.
        loginAs(PHONE, "secret1");
        // A new launch is built because the first one finished, and a user is now stored.
        StartAppActivity again = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        // The foreign certificate is still installed, so the delayed jump is invoked by reflection
        // rather than through the check.
        call(again, "startDelayedJump");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ main screen

    @Test
    public void mainScreenTabsHostTheThreeScreensAndSwitchOnTap() {
        loginAs(PHONE, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built main screen hosts the medical record screen and marks its tab button
        // selected.
        assertEquals(MedicalRecordActivity.class.getName(), hostedIntent(main).getComponent().getClassName());
        assertTrue(main.findViewById(R.id.tabBarMed).isSelected());

        // Each tab tap swaps the hosted screen and moves the selection to the tapped tab alone.
        main.findViewById(R.id.tabBarPat).performClick();
        assertEquals(PatientListActivity.class.getName(), hostedIntent(main).getComponent().getClassName());
        assertTrue(main.findViewById(R.id.tabBarPat).isSelected());
        assertFalse(main.findViewById(R.id.tabBarMed).isSelected());

        main.findViewById(R.id.tabBarMy).performClick();
        assertEquals(MyInfoActivity.class.getName(), hostedIntent(main).getComponent().getClassName());
        assertTrue(main.findViewById(R.id.tabBarMy).isSelected());
        assertFalse(main.findViewById(R.id.tabBarPat).isSelected());
        // The hosted screen exists only as an intent, so MyInfoActivity is built from it to watch
        // its content load.
        MyInfoActivity my = open(MyInfoActivity.class, hostedIntent(main));
        TextView nickname = my.findViewById(R.id.user_nickname);
        // The profile fills in asynchronously, and for this account the nickname shown equals the
        // phone number.
        waitUntil(() -> PHONE.equals(nickname.getText().toString()));

        main.findViewById(R.id.tabBarMed).performClick();
        assertEquals(MedicalRecordActivity.class.getName(), hostedIntent(main).getComponent().getClassName());
        assertTrue(main.findViewById(R.id.tabBarMed).isSelected());
    }

    // ------------------------------------------------------------------ register, then log in

    @Test
    public void registerWithSmsCodeThenLogInWithPhoneAndPassword() {
        // Register from the entry screen.
        LoginOrRegisterActivity entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        // Tapping the agreement row first ticks the agreement; without it none of the buttons
        // starts anything, as the checkbox test shows.
        entry.findViewById(R.id.loginLayout).performClick();
        entry.findViewById(R.id.registerButton).performClick();
        RegisterActivity register = follow(entry, RegisterActivity.class);
        type(register, R.id.input_phone, PHONE);
        register.findViewById(R.id.btn_sendcode).performClick();
        TextView sendCode = register.findViewById(R.id.btn_sendcode);
        // The wait ends only once the server has recorded a code and the button shows the
        // countdown, that is, text starting with the resend label and an opening parenthesis.
        waitUntil(() -> server.smsCode(PHONE) != null && sendCode.getText().toString().startsWith(app.getString(R.string.label_resend) + "("));
        // The button stays disabled while the countdown runs.
        assertFalse(sendCode.isEnabled());
        // The code typed is the one the server recorded for this phone.
        type(register, R.id.input_code, server.smsCode(PHONE));
        type(register, R.id.input_pwd, "secret1");
        register.findViewById(R.id.btn_confirm).performClick();
        started(register, MainActivity.class); // taken off the queue, so the login below waits for its own
        // A positive stored user id marks a logged-in user, and these tests read 0 as nobody.
        assertTrue(userPrefs().getInt(AppConfig.USER_ID, 0) > 0);
        assertEquals(PHONE, userPrefs().getString("key_phone", ""));
        // Once the registration screen's result is handed back, the entry screen finishes.
        handBack(entry, register);
        assertTrue(entry.isFinishing());

        // Log out, then log in from the entry screen.
        userPrefs().edit().clear().commit();
        // Clearing the user prefs stands for logging out, and a new entry screen is needed because
        // the old one finished.
        entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        entry.findViewById(R.id.loginLayout).performClick();
        entry.findViewById(R.id.loginButton).performClick();
        LoginActivity login = follow(entry, LoginActivity.class);
        type(login, R.id.phoneEdit, PHONE);
        type(login, R.id.pwdEdit, "wrong-password");
        login.findViewById(R.id.loginButton).performClick();
        // A wrong password is refused with a toast, and no user id is stored.
        waitForToast("Wrong phone number or password");
        assertEquals(0, userPrefs().getInt(AppConfig.USER_ID, 0));

        type(login, R.id.pwdEdit, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitForStarted(login, MainActivity.class);
        // A successful login stores the phone under key_phone.
        assertEquals(PHONE, userPrefs().getString("key_phone", ""));
        handBack(entry, login);
        assertTrue(entry.isFinishing());

        // The system log holds neither the password's hash, the device id nor the account's secret.
        String secret = userPrefs().getString("key_usersecret", "");
        // Login must have stored an account secret for the log scan below to look for it.
        assertFalse(secret.isEmpty());
        // Every log message is checked against the MD5 of the password, the device id and the
        // secret, and a failure reports the offending message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(DigestUtils.md5("secret1"))
                    || item.msg.contains(OpenUdid.getOpenUdid()) || item.msg.contains(secret));
        }
    }

    // ------------------------------------------------------------------ reset password

    @Test
    public void resetPasswordWithSmsCodeThenTheNewPasswordLogsIn() {
        // The account exists at the server but nobody is logged in, which is the state a password
        // reset starts from.
        registerAccount(PHONE, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's register link opens RegisterActivity, and here it is used for a
        // reset.
        login.findViewById(R.id.registerLink).performClick();
        RegisterActivity reset = follow(login, RegisterActivity.class);
        type(reset, R.id.input_phone, PHONE);
        reset.findViewById(R.id.btn_sendcode).performClick();
        waitUntil(() -> server.smsCode(PHONE) != null);
        type(reset, R.id.input_code, server.smsCode(PHONE));
        type(reset, R.id.input_pwd, "newsecret");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitForToast("Your password has been reset");
        // The reset screen closes itself once the server accepts the new password.
        assertTrue(reset.isFinishing());

        // Logging in from the login screen, still open underneath, shows that the new password
        // works.
        type(login, R.id.phoneEdit, PHONE);
        type(login, R.id.pwdEdit, "newsecret");
        login.findViewById(R.id.loginButton).performClick();
        waitForStarted(login, MainActivity.class);
        assertEquals(PHONE, userPrefs().getString("key_phone", ""));
    }

    // ------------------------------------------------------------------ change the bound phone

    @Test
    public void changeBoundPhoneFromSettings() {
        loginAs(PHONE, "secret1");
        SettingActivity settings = openSettings();
        TextView phone = settings.findViewById(R.id.phone);
        // Settings shows the currently bound phone.
        assertEquals(PHONE, phone.getText().toString());

        settings.findViewById(R.id.phone_layout).performClick();
        RegisterActivity bind = follow(settings, RegisterActivity.class);
        // The tip is the string resource with the bound phone formatted into it.
        assertEquals(app.getString(R.string.tip_unbind_phone, PHONE), text(bind, R.id.tv_tip));
        String newPhone = "13900002222";
        // Binding needs only the new phone and its SMS code, with no password.
        type(bind, R.id.input_phone, newPhone);
        bind.findViewById(R.id.btn_sendcode).performClick();
        waitUntil(() -> server.smsCode(newPhone) != null);
        type(bind, R.id.input_code, server.smsCode(newPhone));
        bind.findViewById(R.id.btn_confirm).performClick();
        // The bind screen's result updates the phone field on the same Settings screen.
        handBack(settings, bind);
        assertEquals(newPhone, phone.getText().toString());

        // The server holds it: Settings opened again shows the new phone.
        assertEquals(newPhone, text(openSettings(), R.id.phone));
    }

    // ------------------------------------------------------------------ WeChat login

    @Test
    public void wechatLoginThroughTheSdkAndOAuthOpensMain() {
        // As the cancel test shows, before installWechat the WeChat button only toasts; after it,
        // the tap starts an activity in the WeChat package.
        installWechat(null);
        LoginOrRegisterActivity entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        entry.findViewById(R.id.loginLayout).performClick();
        entry.findViewById(R.id.loginByWeChatBtn).performClick();
        Intent toWechat = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());

        // A success reply that carries a code makes WXEntryActivity finish, and the login then
        // continues until the main screen starts.
        WXEntryActivity wx = open(WXEntryActivity.class, wechatReply(0, "wx-code-1"));
        assertTrue(wx.isFinishing());
        waitForStarted(entry, MainActivity.class);
        assertTrue(userPrefs().getInt(AppConfig.USER_ID, 0) > 0);
        // The account created by the OAuth login gets a default nickname with this prefix.
        assertTrue(userPrefs().getString("key_nickname", "").startsWith("WeChat user "));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wechatCodeTheOAuthServerRefusesLogsNobodyIn() {
        installWechat(null);
        LoginOrRegisterActivity entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        entry.findViewById(R.id.loginLayout).performClick();
        entry.findViewById(R.id.loginByWeChatBtn).performClick();
        // This takes the outgoing WeChat intent off the queue, so the null check below sees only
        // what the refused login might start.
        shadowOf(entry).getNextStartedActivity();
        // WeChat's OAuth API answers this code with an error object.
        open(WXEntryActivity.class, wechatReply(0, ""));
        waitForToast(app.getString(R.string.wechat_login_deny));
        // The waiting dialog is dismissed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pending work is run so that any late start would show up in the check below.
        idle();
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(0, userPrefs().getInt(AppConfig.USER_ID, 0));
    }

    @Test
    public void wechatMissingOrCancelledLeavesTheEntryScreen() {
        LoginOrRegisterActivity entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        entry.findViewById(R.id.loginLayout).performClick();
        entry.findViewById(R.id.loginByWeChatBtn).performClick();
        // Without WeChat installed, the tap only shows the install-first toast.
        assertEquals(app.getString(R.string.pls_firstinstall_wechat), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());

        installWechat(null);
        // Once installed, the tap starts WeChat and shows a waiting dialog.
        entry.findViewById(R.id.loginByWeChatBtn).performClick();
        assertNotNull(shadowOf(entry).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Error code -2 leads to the cancel toast and closes the dialog.
        open(WXEntryActivity.class, wechatReply(-2, null));
        assertEquals(app.getString(R.string.wechat_login_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertNull(shadowOf(entry).getNextStartedActivity());
        // The entry screen stays open after a cancel.
        assertFalse(entry.isFinishing());
    }

    // ------------------------------------------------------------------ the agreement checkbox

    @Test
    public void agreementCheckboxGatesLoginRegisterAndWechat() {
        LoginOrRegisterActivity entry = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        View row = entry.findViewById(R.id.loginLayout);
        // With the agreement unticked, none of the three buttons starts an activity.
        for (int id : new int[]{R.id.loginButton, R.id.registerButton, R.id.loginByWeChatBtn}) {
            entry.findViewById(id).performClick();
            assertNull(shadowOf(entry).getNextStartedActivity());
        }
        // Instead the row is animated, and after a second of idling a popup shows the agree-first
        // tip.
        assertNotNull(row.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.tip_agree_first), ((TextView) tip.getContentView()).getText().toString());

        // One tap on the row ticks the agreement, so login now starts.
        row.performClick();
        entry.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // A second tap unticks it, so register starts nothing again.
        row.performClick();
        entry.findViewById(R.id.registerButton).performClick();
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ change password

    @Test
    public void changePasswordChecksTheOldOneThenLogsOut() {
        loginAs(PHONE, "secret1");
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.modifypwd_layout).performClick();
        ModifyPwdActivity modify = follow(settings, ModifyPwdActivity.class);
        // The new password and its confirmation match, so only the old password can be at fault.
        type(modify, R.id.et_pwd_pwd, "not-it");
        type(modify, R.id.et_pwd_new, "newsecret");
        type(modify, R.id.et_pwd_confirm, "newsecret");
        modify.findViewById(R.id.btn_submit).performClick();
        // A wrong old password leaves the user logged in.
        waitForToast("The old password is wrong");
        assertTrue(userPrefs().getInt(AppConfig.USER_ID, 0) > 0);

        type(modify, R.id.et_pwd_pwd, "secret1");
        modify.findViewById(R.id.btn_submit).performClick();
        // Success logs the user out and returns to the entry screen.
        waitForStarted(modify, LoginOrRegisterActivity.class);
        assertEquals("Your password has been changed, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, userPrefs().getInt(AppConfig.USER_ID, 0));
        // Direct requests confirm the change at the server: the new password gets code 1 and the
        // old one gets code 0.
        assertEquals(1, login(PHONE, "newsecret").getIntValue("code"));
        assertEquals(0, login(PHONE, "secret1").getIntValue("code"));
    }

    // ------------------------------------------------------------------ log out

    @Test
    public void logOutFromSettingsClearsTheUserAndShowsTheEntryScreen() {
        loginAs(PHONE, "secret1");
        SettingActivity settings = openSettings();
        // The main screen is captured before logging out so the test can check it finishes too.
        MainActivity main = MainActivity.getInstance();
        settings.findViewById(R.id.logout_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog clears every user pref, starts the entry screen and finishes both
        // Settings and the main screen.
        confirm(dialog);
        assertTrue(userPrefs().getAll().isEmpty());
        assertEquals(LoginOrRegisterActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ empty fields

    @Test
    public void screensRefuseEmptyFieldsBeforeSending() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With nothing typed, the phone is the first field asked for.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(app.getString(R.string.inputPhone), ShadowToast.getTextOfLatestToast());
        type(login, R.id.phoneEdit, PHONE);
        // A password of only spaces counts as empty.
        type(login, R.id.pwdEdit, "   ");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(app.getString(R.string.inputPwd), ShadowToast.getTextOfLatestToast());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Sending a code checks the phone first.
        register.findViewById(R.id.btn_sendcode).performClick();
        assertEquals(app.getString(R.string.tip_input_mobile), ShadowToast.getTextOfLatestToast());
        type(register, R.id.input_phone, PHONE);
        // Confirm checks the verification code next.
        register.findViewById(R.id.btn_confirm).performClick();
        assertEquals(app.getString(R.string.tip_input_verification_code), ShadowToast.getTextOfLatestToast());
        type(register, R.id.input_code, "123456");
        // Five characters are refused as too short.
        type(register, R.id.input_pwd, "12345");
        register.findViewById(R.id.btn_confirm).performClick();
        assertEquals(app.getString(R.string.tip_password_length), ShadowToast.getTextOfLatestToast());

        ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        modify.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.tip_old_pwd_empty), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.et_pwd_pwd, "secret1");
        type(modify, R.id.et_pwd_new, "newsecret");
        // The confirmation differs only in the case of one letter, so the comparison is
        // case-sensitive.
        type(modify, R.id.et_pwd_confirm, "newsecreT");
        modify.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.tip_confirm_pwd_diff), ShadowToast.getTextOfLatestToast());
        // After idling there is still no code for the phone, so none of the refused forms reached
        // the server.
        idle();
        assertNull(server.smsCode(PHONE));
    }

    @Test
    public void refusedCodeAndUnreachableServerShowTheirMessages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerLink).performClick();
        RegisterActivity reset = follow(login, RegisterActivity.class);
        type(reset, R.id.input_phone, PHONE);
        reset.findViewById(R.id.btn_sendcode).performClick();
        // The phone was never registered in this test, so the code request for a reset is refused
        // and no code is recorded.
        waitForToast("This phone number is not registered");
        assertNull(server.smsCode(PHONE));

        // A reply that is not the server's JSON (here a 404) gives the generic failure.
        setServer(server.baseUrl() + "elsewhere/");
        // The login screen, still open behind the reset, now sends to the changed base, and the
        // failure leaves it open.
        type(login, R.id.phoneEdit, PHONE);
        type(login, R.id.pwdEdit, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        // The generic login failure message appears.
        waitForToast(app.getString(R.string.login_failure));
        assertFalse(login.isFinishing());
    }

    // ------------------------------------------------------------------ helpers of this class

    /** An account at the server, with nobody logged in on the device. */
    private void registerAccount(String phone, String password) {
        loginAs(phone, password);
        // Clearing the prefs after loginAs keeps the account at the server but logs the device
        // out.
        userPrefs().edit().clear().commit();
    }

    /** MCValiUser as the login screen sends it. */
    private JSONObject login(String phone, String password) {
        // The same timestamp is both sent and signed, so one value must go into both.
        long ts = System.currentTimeMillis();
        String pwd = DigestUtils.digest(password);
        // The request is signed with user id 0, since no user is logged in yet, over the
        // timestamp, the phone and the digested password.
        return post("MCValiUser.ashx", "timestamp", "" + ts, "phone", phone, "pwd", pwd,
                "token", SignUtils.signWithUserSecret(0L, ts, phone, pwd));
    }

    /** The screen the main screen's current tab hosts (Robolectric's TabHost keeps it as an intent). */
    private static Intent hostedIntent(MainActivity main) {
        // There are two shadow steps: first the TabHost's current tab spec, then that spec's
        // content intent.
        return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /** The main screen's "my" tab, loaded, then its settings row: Settings as the app opens it. */
    private SettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabBarMy).performClick();
        MyInfoActivity my = open(MyInfoActivity.class, hostedIntent(main));
        TextView nickname = my.findViewById(R.id.user_nickname);
        // Waiting for a nickname means the profile has loaded before the settings row is tapped.
        waitUntil(() -> nickname.getText().length() > 0);
        my.findViewById(R.id.setting_layout).performClick();
        return follow(my, SettingActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void call(Object target, String method) throws Exception {
        // getDeclaredMethod finds only a no-argument method declared on the exact class, and
        // setAccessible lets a non-public one be invoked.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    /** WeChat's answer to a SendAuth request, as WeChat hands it to the app's WXEntryActivity. */
    private Intent wechatReply(int errCode, String code) {
        // This builds the auth response and writes it into extras with toBundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "health";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + AppConfig.WX_APP_ID;
        int sdkVersion = 0x28000000;
        // The content, SDK version and package fed to the checksum extra are the same values
        // placed in the other extras.
        return new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"));
    }
}
