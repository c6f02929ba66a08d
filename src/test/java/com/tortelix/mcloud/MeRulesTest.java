/*
 * Checks the rules and failure paths under the "me" screens: a tampered price, blank input,
 * answers that are not JSON, server refusals, a bad upload token and the admin-only board delete.
 * Some tests point the app elsewhere with setServer, either to a local proxy or to a missing path.
 * Each test then expects the screen's own toast, and no report stored or activity started beyond
 * it.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;
import com.tortelix.mcloud.activity.AdviceActivity;
import com.tortelix.mcloud.activity.EditMyInfoActivity;
import com.tortelix.mcloud.activity.MsgBoardActivity;
import com.tortelix.mcloud.activity.MyFeedBackActivity;
import com.tortelix.mcloud.activity.ReportUserActivity;
import com.tortelix.mcloud.activity.SettingActivity;
import com.tortelix.mcloud.activity.VipCenterActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The rules and error paths the "me" jobs rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeRulesTest extends AppTest {

    /**
     * The same grant as in the jobs tests. The tests that take photos need it.
     */
    @Before
    public void userAllowsStorageAndCamera() {
        allowStorageAndCamera();
    }

    /** The order's price is covered by MoneyToken: a price changed on the way is refused and nothing is paid. */
    @Test
    public void priceCheckRefusesAChangedPrice() throws Exception {
        loginAs("13800000031", "secret31");
        // Port 0 picks a free port. The proxy forwards each request's path and body to the stub
        // server and changes the reply's price from "30.00" to "0.01", leaving the rest as it was.
        HttpServer changing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        changing.createContext("/", exchange -> {
            // substring(1) drops the path's leading slash, because the base URL already ends with
            // one.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
                    + exchange.getRequestURI().getPath().substring(1)).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(exchange.getRequestBody().readAllBytes());
            byte[] reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"Price\":\"30.00\"", "\"Price\":\"0.01\"").getBytes(StandardCharsets.UTF_8);
            // The reply always goes out with status 200 and the rewritten length, whatever the
            // stub answered.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        changing.start();
        try {
            // From here on the app talks to the proxy. The finally block stops it at once, with
            // delay 0, even when an assertion fails.
            setServer("http://127.0.0.1:" + changing.getAddress().getPort() + "/");
            installWechat("com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
            VipCenterActivity vip = open(VipCenterActivity.class, new Intent(app, VipCenterActivity.class));
            waitUntil(() -> rowCount(vip.findViewById(R.id.lv_vip)) == 2);
            click(vip, R.id.tv_title);
            popupClick(R.id.first_linear);
            // The changed price is refused with this toast, and no pay activity is started.
            waitForToast(app.getString(R.string.account_status_changed));
            assertNull(shadowOf(vip).getNextStartedActivity());
        } finally {
            changing.stop(0);
        }
    }

    @Test
    public void blankFeedbackIsRefused() {
        loginAs("13800000032", "secret32");
        AdviceActivity advice = open(AdviceActivity.class, new Intent(app, AdviceActivity.class));
        View submit = advice.findViewById(R.id.nt_feedback_tv);
        EditText content = advice.findViewById(R.id.et_content);
        // Text of spaces only keeps the button enabled, but submitting it is refused with a toast
        // and the screen stays open. Fully empty text disables the button.
        content.setText("   ");
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitForToast("Please write your feedback");
        assertFalse(advice.isFinishing());
        content.setText("");
        assertFalse(submit.isEnabled());
    }

    /** A server that answers with no JSON (here a missing page) gives each screen's own generic error. */
    @Test
    public void answersThatAreNoJsonShowTheGenericError() {
        loginAs("13800000033", "secret33");
        // The stub has no page under "down/", so every request gets an answer that is not JSON.
        // Each screen is expected to show its own message for that.
        setServer(server.baseUrl() + "down/");
        AdviceActivity advice = open(AdviceActivity.class, new Intent(app, AdviceActivity.class));
        ((EditText) advice.findViewById(R.id.et_content)).setText("Hello");
        click(advice, R.id.nt_feedback_tv);
        waitForToast(app.getString(R.string.exception_request));
        open(MyFeedBackActivity.class, new Intent(app, MyFeedBackActivity.class));
        waitForToast(app.getString(R.string.error_unknown));
        open(MsgBoardActivity.class, new Intent(app, MsgBoardActivity.class));
        waitForToast(app.getString(R.string.tip_fail_server));
        open(VipCenterActivity.class, new Intent(app, VipCenterActivity.class));
        waitForToast(app.getString(R.string.account_status_changed));
        EditMyInfoActivity edit = open(EditMyInfoActivity.class, new Intent(app, EditMyInfoActivity.class));
        ((EditText) edit.findViewById(R.id.nickname_edit)).setText("Dr. Lin");
        click(edit, R.id.nt_right_iv);
        waitForToast(app.getString(R.string.common_request_unknow_error));
        assertFalse(edit.isFinishing());
    }

    /** An account the server does not know is refused with a reason, which the screens show. */
    @Test
    public void refusalsShowTheServersReason() {
        // User 99 with a made-up secret is saved as the current user without logging in. The stub
        // refuses it with the reason text below.
        UserInfo stranger = new UserInfo();
        stranger.setUserID(99);
        stranger.setUserSecret("0123456789abcdef");
        AppUtils.saveUserInfo(app, stranger);
        String reason = "Unknown user, please log in again";
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(setting, R.id.checkupdate_layout);
        waitForToast(reason);
        ReportUserActivity report = open(ReportUserActivity.class, new Intent(app, ReportUserActivity.class));
        // Clearing toasts here means the wait below can only match a toast raised by the report
        // screen, not the earlier one from settings.
        ShadowToast.reset();
        click(report, R.id.tv_right);
        waitForToast(reason);
        assertFalse(report.isFinishing());
        // The report is refused before the server stores anything.
        assertTrue(server.reports().isEmpty());
    }

    /** The upload host refuses a token it did not issue: the report is not sent and the error is shown. */
    @Test
    public void aFailedPhotoUploadSendsNoReport() throws Exception {
        loginAs("13800000035", "secret35");
        openMyInfo();
        // The stored token is altered right after "s-key:", so the upload host receives a token it
        // did not issue. If that text were absent, the token would stay unchanged.
        String token = settings().getString(AppConfig.UP_TOKEN_KEY, "");
        settings().edit()
                .putString(AppConfig.UP_TOKEN_KEY, token.replace("s-key:", "s-key:X")).commit();
        ReportUserActivity report = open(ReportUserActivity.class, new Intent(app, ReportUserActivity.class));
        click(report, R.id.photo_layout);
        takePhoto(report);
        click(report, R.id.tv_right);
        // "bad token" is the upload host's message, shown as the toast. The screen stays open and
        // no report reaches the server.
        waitForToast("bad token");
        assertFalse(report.isFinishing());
        assertTrue(server.reports().isEmpty());
    }

    /** Only a board admin's long press offers the delete; the post button needs text that is not blank. */
    @Test
    public void boardDeleteOnlyForAdminsAndNoBlankPosts() {
        UserInfo user = loginAs("13800000036", "secret36");
        postAsUser(user, "MCAddMessage.ashx", "content", "first");
        MsgBoardActivity board = open(MsgBoardActivity.class, new Intent(app, MsgBoardActivity.class));
        ListView list = board.findViewById(R.id.lv_board_main);
        // Child 0 is not a post row, hence the wait for more than one child before child 1 is
        // used. The user is not a board admin, so the long press shows no dialog.
        waitUntil(() -> rowCount(list) == 1 && list.getChildCount() > 1);
        list.getChildAt(1).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(board, R.id.nt_right_iv);
        // The reply fragment is added asynchronously, so the wait is for its tag to appear.
        waitUntil(() -> board.getSupportFragmentManager().findFragmentByTag("reply") != null);
        View dialog = ((DialogFragment) board.getSupportFragmentManager().findFragmentByTag("reply")).requireView();
        ((EditText) dialog.findViewById(R.id.edit_input)).setText("   ");
        // Spaces alone keep the post button disabled. Text with spaces around it enables it.
        assertFalse(dialog.findViewById(R.id.tv_confirm).isEnabled());
        ((EditText) dialog.findViewById(R.id.edit_input)).setText(" hi ");
        assertTrue(dialog.findViewById(R.id.tv_confirm).isEnabled());
    }
}
