/*
 * Drives the "me" screens end to end under Robolectric against the stub server. Each test logs a
 * user in, opens a screen and taps its views, then checks what the app shows or starts and what
 * the server now holds. Between steps the tests change server state, for example by marking a user
 * paid, replying to feedback or publishing a version, so the screens take their other branches.
 * Logging in, waiting, popup taps and handing activity results back all go through the AppTest
 * helpers. A @Before step grants storage and camera first.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortelix.mcloud.activity.*;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.util.SignUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/** The "me" jobs, each from its start screen through the app's screens against the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeJobsTest extends AppTest {

    /**
     * Runs before each test, so the album, camera and cache paths below start with both
     * permissions granted.
     */
    @Before
    public void userAllowsStorageAndCamera() {
        allowStorageAndCamera();
    }

    @Test
    public void myInfo() {
        UserInfo user = loginAs("13800000018", "secret18");
        // The share intents below are read from this activity's shadow, not from the tab's. The
        // tab keeps its controller so it can be paused and resumed later.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MyInfoActivity> tab = Robolectric.buildActivity(MyInfoActivity.class).setup();
        MyInfoActivity my = tab.get();
        // Waits for the profile load. The nickname shows the phone number, and an unpaid user sees
        // the VIP description but not the tag.
        waitUntil(() -> text(my, R.id.user_nickname).equals("13800000018"));
        assertEquals(View.VISIBLE, my.findViewById(R.id.user_vip_des).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.user_vip_tag).getVisibility());

        click(my, R.id.share_cloud);
        popupClick(R.id.more);
        // The share goes through a chooser, so the text sits in the wrapped intent under
        // EXTRA_INTENT. It ends with two spaces and then the help page URL.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("  " + server.baseUrl() + "help.html"));
        // Makes the WeChat package look installed. Here no activity name is given; the pay test
        // passes the pay entry activity instead.
        installWechat(null);
        // A tap before the share picture has loaded sends nothing: the user taps again.
        Intent[] toWechat = new Intent[1];
        // The holder array lets the lambda pass out the intent it caught. getNextStartedActivity
        // removes each intent it returns, so the first non-null one has to be kept here.
        waitUntil(() -> {
            click(my, R.id.share_cloud);
            popupClick(R.id.friend);
            return (toWechat[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        assertEquals("com.tencent.mm", toWechat[0].getComponent().getPackageName());
        // The web page URL travels to the WeChat package as an intent extra.
        assertEquals(server.baseUrl() + "help.html", toWechat[0].getStringExtra("_wxwebpageobject_webpageUrl"));

        // The server marks the user paid. After pause and resume the screen is expected to show
        // the tag, hide the description and fill in an end date.
        server.markPaid(user.getUserID(), 30);
        tab.pause().resume();
        waitUntil(() -> my.findViewById(R.id.user_vip_tag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, my.findViewById(R.id.user_vip_des).getVisibility());
        assertFalse(text(my, R.id.user_vip_end).isEmpty());

        // Each row tap is checked only through the intent it starts: the help URL for help, the
        // phone number for settings.
        click(my, R.id.help_layout);
        assertEquals(server.baseUrl() + "help.html", started(my, HelpAndFeedbackActivity.class).getStringExtra("intent_url"));
        click(my, R.id.setting_layout);
        assertEquals("13800000018", started(my, SettingActivity.class).getStringExtra("intent_phonenum"));
    }

    /**
     * Changes the avatar through album pick and crop, then changes the nickname, and reads both
     * back from the server's MCGetMeCount result.
     */
    @Test
    public void editNicknameAndAvatar() throws Exception {
        UserInfo user = loginAs("13800000019", "secret19");
        MyInfoActivity my = openMyInfo();
        click(my, R.id.user_face);
        EditMyInfoActivity edit = follow(my, EditMyInfoActivity.class);

        // A blue test picture in DCIM gives the album grid a first cell to tick.
        putPicture("DCIM", "album.jpg", Color.BLUE);
        click(edit, R.id.face_layout);
        popupClick(R.id.album_linear);
        AlbumImageFileActivity album = follow(edit, AlbumImageFileActivity.class);
        ((GridView) album.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.cbIv).performClick();
        // The album's result goes back to the edit screen, which then opens the crop screen.
        // Confirming the crop hands the image back in turn.
        handBack(edit, album);
        ImageFilterCropActivity crop = follow(edit, ImageFilterCropActivity.class);
        click(crop, R.id.nt_feedback_tv);
        handBack(edit, crop);
        // The upload runs asynchronously, so this waits until the server's Face field is filled.
        // It then checks that the URL it names answers 200.
        waitUntil(() -> !me(user).getString("Face").isEmpty());
        assertEquals(200, ((HttpURLConnection) new URL(me(user).getString("Face")).openConnection()).getResponseCode());

        ((EditText) edit.findViewById(R.id.nickname_edit)).setText("Dr. Lin");
        // The edit screen closes only after the save request. The nickname is read from the server
        // once it has finished.
        click(edit, R.id.nt_right_iv);
        waitUntil(edit::isFinishing);
        assertEquals("Dr. Lin", me(user).getString("NickName"));
    }

    /**
     * Clears the cache, follows every link row, and runs the update check twice: once with no
     * newer version and once with one.
     */
    @Test
    public void settingsScreen() throws Exception {
        loginAs("13800000020", "secret20");
        MyInfoActivity my = openMyInfo();
        // A 4096-byte file in the cache dir makes the size label non-empty before clearing. After
        // the confirmed clear the label reads "" and the file is gone.
        File cached = new File(app.getCacheDir(), "old.tmp");
        Files.write(cached.toPath(), new byte[4096]);
        click(my, R.id.setting_layout);
        SettingActivity setting = follow(my, SettingActivity.class);
        assertFalse(text(setting, R.id.cache_size).isEmpty());
        click(setting, R.id.clearcache_layout);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast(app.getString(R.string.clear_cache_finish));
        assertEquals("", text(setting, R.id.cache_size));
        assertFalse(cached.exists());

        click(setting, R.id.help_layout);
        assertEquals(server.baseUrl() + "help.html", started(setting, WebViewActivity.class).getStringExtra("intent_url"));
        click(setting, R.id.userrule_layout);
        assertEquals("http://rules.example/rule_yh.html", started(setting, WebViewActivity.class).getStringExtra("intent_url"));
        click(setting, R.id.privacy_layout);
        assertEquals("http://rules.example/rule_ys.html", started(setting, WebViewActivity.class).getStringExtra("intent_url"));
        click(setting, R.id.rate_layout);
        // The rate row opens a market URI built from the app's package id.
        assertEquals("market://details?id=com.tortelix.mcloud", shadowOf(setting).getNextStartedActivity().getDataString());
        click(setting, R.id.share_layout);
        popupClick(R.id.more);
        Intent shared = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "help.html"));

        // The stub first reports nothing newer, so the check only shows a toast. setVersion then
        // registers a release. Its name "2.0" becomes the dialog title, its two notes joined by a
        // newline become the message, and its APK URL opens on confirm.
        click(setting, R.id.checkupdate_layout);
        waitForToast(app.getString(R.string.update_latest));
        server.setVersion(2, "2.0", server.baseUrl() + "mcloud-2.0.apk", "Faster sync", "Bigger pictures");
        click(setting, R.id.checkupdate_layout);
        // The dialog appears after an async request, and an earlier dialog can still be the latest
        // until then. So the wait polls until the latest title is the new version name.
        waitUntil(() -> "2.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster sync\nBigger pictures", shadowOf(offer).getMessage().toString());
        confirm(offer);
        assertEquals(server.baseUrl() + "mcloud-2.0.apk", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    /**
     * Sends feedback, finds the server's reply on the feedback list, then sends an appeal that
     * logs the user out.
     */
    @Test
    public void feedback() {
        UserInfo user = loginAs("13800000021", "secret21");
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(setting, R.id.advice_layout);
        AdviceActivity advice = follow(setting, AdviceActivity.class);
        ((EditText) advice.findViewById(R.id.et_content)).setText("Please add a night theme");
        ((EditText) advice.findViewById(R.id.et_phone)).setText("13900000021");
        // Submitting shows a thank-you dialog. Confirming it finishes the screen with RESULT_OK.
        click(advice, R.id.nt_feedback_tv);
        confirm(waitForDialog("Thank you, your feedback has been received"));
        assertTrue(advice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        // The reply colour "#FF0000" parses to opaque red, 0xFFFF0000. That equals Color.RED,
        // which the text colour assertion below expects.
        server.replyToAdvice(user.getUserID(), "It comes in 1.1", "#FF0000");
        ListView list = open(MyFeedBackActivity.class, new Intent(app, MyFeedBackActivity.class)).findViewById(R.id.my_feedback_list);
        // One piece of feedback sent, so the list should hold exactly one row.
        waitUntil(() -> list.getChildCount() == 1);
        TextView reply = list.getChildAt(0).findViewById(R.id.replyCommentTv);
        assertEquals("Please add a night theme", text(list.getChildAt(0), R.id.contentTv));
        assertEquals("It comes in 1.1", reply.getText().toString());
        assertEquals(Color.RED, reply.getCurrentTextColor());

        // With intent_type 1 the screen submits with no text typed. It asks for confirmation
        // first. After success it clears the stored user id (read back as the default 0) and opens
        // the login screen.
        AdviceActivity appeal = open(AdviceActivity.class, new Intent(app, AdviceActivity.class).putExtra("intent_type", 1));
        click(appeal, R.id.nt_feedback_tv);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        confirm(waitForDialog(app.getString(R.string.apply_commit_success)));
        assertEquals(0, userPrefs().getInt(AppConfig.USER_ID, 0));
        started(appeal, LoginOrRegisterActivity.class);
    }

    /**
     * Loads the help page in the WebView, then drives its buttons, its script bridge, a download
     * and the file chooser.
     */
    @Test
    public void webPages() throws Exception {
        loginAs("13800000022", "secret22");
        HelpAndFeedbackActivity help = open(HelpAndFeedbackActivity.class,
                new Intent(app, HelpAndFeedbackActivity.class).putExtra("intent_url", server.baseUrl() + "help.html"));
        WebView web = help.findViewById(R.id.wv_web);
        assertEquals(server.baseUrl() + "help.html", shadowOf(web).getLastLoadedUrl());
        click(help, R.id.nt_feedback_tv);
        started(help, MyFeedBackActivity.class);
        click(help, R.id.feedback_layout);
        started(help, AdviceActivity.class);

        // The bridge is fetched under the name the page script uses. js then calls its methods by
        // reflection, the way a page script would.
        Object bridge = shadowOf(web).getJavascriptInterface("TDYYWebView");
        js(bridge, "MsBoard");
        started(help, MsgBoardActivity.class);
        js(bridge, "MsSend");
        started(help, AdviceActivity.class);
        js(bridge, "MsVip");
        started(help, VipCenterActivity.class);
        // MsShare takes a title and a URL and shares them joined by two spaces.
        js(bridge, "MsShare", "Try it", "http://app.example/");
        Intent shared = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try it  http://app.example/", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Downloading an image URL starts an activity whose data is that same URL.
        shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + "pics/logo.png", "", "", "image/png", 1);
        assertEquals(server.baseUrl() + "pics/logo.png", shadowOf(help).getNextStartedActivity().getDataString());

        // The callback stores whatever the chooser answers. takePhoto supplies a camera result,
        // which arrives as a file URI for webpic.jpg in the image cache dir, and that file is
        // non-empty.
        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        takePhoto(help);
        assertEquals(Uri.fromFile(new File(AppConfig.IMAGE_CACHE_DIR, "webpic.jpg")), chosen[0][0]);
        assertTrue(new File(chosen[0][0].getPath()).length() > 0);

        // Backing out of the camera answers the page too, with no file, so it can ask again.
        boolean[] answered = new boolean[1];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answered[0] = uris == null, null);
        popupClick(R.id.camera_linear);
        // The camera intent starts asynchronously, so the wait peeks without removing it. The
        // intent is then taken and answered with RESULT_CANCELED and no data, and the callback
        // must receive null.
        waitUntil(() -> shadowOf(help).peekNextStartedActivity() != null);
        shadowOf(help).receiveResult(shadowOf(help).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
    }

    /**
     * Seeds 21 messages and pages through them, then posts one more as board admin and deletes it
     * again.
     */
    @Test
    public void messageBoard() {
        UserInfo user = loginAs("13800000023", "secret23");
        // 21 posts is one more than the first page of 20 rows, so the last post only appears once
        // a second page loads.
        for (int i = 1; i <= 21; i++) {
            postAsUser(user, "MCAddMessage.ashx", "content", "message " + i);
        }
        // Admin status is set before the board opens. In the rules test a non-admin's long press
        // offers no delete.
        server.setBoardAdmin(user.getUserID(), true);
        MsgBoardActivity board = open(MsgBoardActivity.class, new Intent(app, MsgBoardActivity.class));
        ListView list = board.findViewById(R.id.lv_board_main);
        waitUntil(() -> rowCount(list) == 20);
        // The user drags the list up until its end comes into view and the next page loads.
        waitUntil(() -> {
            drag(list, -200);
            return rowCount(list) == 21;
        });

        click(board, R.id.nt_right_iv);
        // idle lets the dialog fragment commit, so it can then be found by its "reply" tag.
        idle();
        View reply = ((DialogFragment) board.getSupportFragmentManager().findFragmentByTag("reply")).requireView();
        ((EditText) reply.findViewById(R.id.edit_input)).setText("Hello board");
        reply.findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> rowCount(list) == 22);
        // The list is moved to its top. Child 0 is not a post row, so the first post, the new one,
        // is child 1.
        list.setSelection(0);
        idle();
        View top = list.getChildAt(1);
        assertEquals("Hello board", text(top, R.id.contentTv));

        // The admin's long press offers a delete. Confirming it brings the list back to 21 rows,
        // and page 0 from the server again starts with "message 21", the last seeded post.
        top.performLongClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitUntil(() -> rowCount(list) == 21);
        assertEquals("message 21", postAsUser(user, "MCGetMessageList.ashx", "pagenum", "0")
                .getJSONArray("result").getJSONObject(0).getString("Content"));
    }

    /**
     * Reports a user with two reasons ticked, a summary and a photo. Then checks the stored report
     * fields and the uploaded photo.
     */
    @Test
    public void reportUser() throws Exception {
        loginAs("13800000024", "secret24");
        openMyInfo();
        // Person id 7 and news id 9 come back in the report's personid and newsid fields.
        ReportUserActivity report = open(ReportUserActivity.class, new Intent(app, ReportUserActivity.class)
                .putExtra("intent_pesonid", 7).putExtra("intent_newsid", 9));
        // Ticking items 1 and 3 shows up as the flags "1 0 1 0" for item1 through item4.
        click(report, R.id.item1_layout);
        click(report, R.id.item3_layout);
        ((EditText) report.findViewById(R.id.summary_edit)).setText("Spam pictures");
        click(report, R.id.photo_layout);
        takePhoto(report);
        assertEquals(View.VISIBLE, report.findViewById(R.id.photo).getVisibility());
        click(report, R.id.tv_right);
        confirm(waitForDialog("Thank you, your report has been received and will be reviewed"));
        assertTrue(report.isFinishing());
        Map<String, String> got = server.reports().get(0);
        assertEquals("7 9 1 0 1 0 Spam pictures", String.join(" ", got.get("personid"), got.get("newsid"),
                got.get("item1"), got.get("item2"), got.get("item3"), got.get("item4"), got.get("summary")));
        // The report carries the photo's upload key. The stub serves the photo under pics/ with
        // status 200.
        URL photo = new URL(server.baseUrl() + "pics/" + got.get("key"));
        assertEquals(200, ((HttpURLConnection) photo.openConnection()).getResponseCode());
    }

    /**
     * Opens the VIP centre from the profile, tries the pay popup, and starts a WeChat pay that is
     * never completed.
     */
    @Test
    public void vipCentre() {
        UserInfo user = loginAs("13800000025", "secret25");
        MyInfoActivity my = openMyInfo();
        click(my, R.id.user_vip_des);
        Intent toVip = started(my, VipCenterActivity.class);
        // Coming from the profile's VIP description, the buy type is 2. The expiry dialog sends
        // the same value.
        assertEquals(2, toVip.getIntExtra("intent_buy_type", 0));
        VipCenterActivity vip = open(VipCenterActivity.class, toVip);
        ListView plans = vip.findViewById(R.id.lv_vip);
        // Two plans are loaded. Child 0 of the list is not a plan, so child 2 at position 2 is the
        // second plan.
        waitUntil(() -> rowCount(plans) == 2);
        assertEquals(app.getString(R.string.vip_grant), text(vip, R.id.tv_title));
        plans.performItemClick(plans.getChildAt(2), 2, 2);

        // The title opens the pay-method popup. Its second item is picked before WeChat is
        // installed. The first item is picked once the pay entry activity exists, and that starts
        // the WeChat package with the stub partner id.
        click(vip, R.id.tv_title);
        popupClick(R.id.second_linear);
        installWechat("com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        click(vip, R.id.tv_title);
        popupClick(R.id.first_linear);
        Intent[] toWechat = new Intent[1];
        waitUntil(() -> (toWechat[0] = shadowOf(vip).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", toWechat[0].getComponent().getPackageName());
        assertEquals("stub-wx-partner", toWechat[0].getStringExtra("_wxapi_payreq_partnerid"));
        // No payment result comes back. So no success toast shows, and the server still reports
        // the user as expired.
        assertNotEquals(app.getString(R.string.pay_success_alipay), ShadowToast.getTextOfLatestToast());
        assertEquals(1, postAsUser(user, "MCGetUserStat.ashx").getJSONObject("result").getIntValue("IsExpired"));
    }

    /**
     * For an unpaid user, tapping add on the patient list shows the expiry dialog. Its upgrade
     * button opens the VIP centre and nothing else.
     */
    @Test
    public void expiryDialogLeadsToVipCentre() {
        loginAs("13800000026", "secret26");
        PatientListActivity patients = open(PatientListActivity.class, new Intent(app, PatientListActivity.class));
        click(patients, R.id.nt_right_iv);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free period has ended", text(expired.getWindow().getDecorView(), R.id.dialog_title));
        expired.findViewById(R.id.upgrade).performClick();
        assertEquals(2, started(patients, VipCenterActivity.class).getIntExtra("intent_buy_type", 0));
        // Coming after started, this null shows that exactly one activity was started.
        assertNull(shadowOf(patients).getNextStartedActivity());
    }

    /**
     * Checks that the usage report fills the upload settings on start, and again after the app
     * returns to the foreground.
     */
    @Test
    public void usageReportOnReturnToForeground() {
        loginAs("13800000027", "secret27");
        SharedPreferences settings = settings();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        waitUntil(() -> settings.contains(AppConfig.UP_URL_KEY));
        // The stored upload URL lacks the final slash: the base URL without its trailing "/".
        // Compression 60 and size 750 arrive with the same report.
        assertEquals(server.baseUrl(), settings.getString(AppConfig.UP_URL_KEY, "") + "/");
        assertEquals(60, settings.getInt("key_picpress", 0));
        assertEquals(750, settings.getInt("key_picsize", 0));
        // The shortened setting begins with the stub's access key followed by a colon.
        assertTrue(SignUtils.getShortenedSetting(app).startsWith("stub-access-key:"));

        // commit writes synchronously, so both keys are gone before the screen stops. Stop, then
        // restart and resume, models leaving the app and coming back, which must fetch both keys
        // again.
        settings.edit().remove(AppConfig.UP_TOKEN_KEY).remove(AppConfig.UP_URL_KEY).commit();
        screen.pause().stop();
        screen.restart().resume();
        waitUntil(() -> settings.contains(AppConfig.UP_URL_KEY) && settings.contains(AppConfig.UP_TOKEN_KEY));
    }

    // ------------------------------------------------------------------ helpers of this class

    private AlertDialog waitForDialog(String message) {
        // String.valueOf turns a missing message into "null" instead of throwing, so such dialogs
        // simply don't match. The latest dialog is returned once the wait ends.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private com.alibaba.fastjson.JSONObject me(UserInfo user) {
        // Reads the current user's profile fields, such as Face and NickName, from the "result"
        // object of an MCGetMeCount call.
        return postAsUser(user, "MCGetMeCount.ashx").getJSONObject("result");
    }

    /** A call from the page's script into the app's bridge. */
    private static void js(Object bridge, String name, String... args) throws Exception {
        // There is one String parameter type per argument, so getMethod finds the method with
        // exactly that many String parameters, or none when no arguments are given. The Object[]
        // cast passes the arguments as the varargs array itself.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }
}
