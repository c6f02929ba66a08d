package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.tortelix.mcloud.activity.AddMemberActivity;
import com.tortelix.mcloud.activity.AdviceActivity;
import com.tortelix.mcloud.activity.AlbumImageFileActivity;
import com.tortelix.mcloud.activity.EditMyInfoActivity;
import com.tortelix.mcloud.activity.HelpAndFeedbackActivity;
import com.tortelix.mcloud.activity.ImageFilterCropActivity;
import com.tortelix.mcloud.activity.LoginOrRegisterActivity;
import com.tortelix.mcloud.activity.MainActivity;
import com.tortelix.mcloud.activity.MsgBoardActivity;
import com.tortelix.mcloud.activity.MyFeedBackActivity;
import com.tortelix.mcloud.activity.MyInfoActivity;
import com.tortelix.mcloud.activity.PatientListActivity;
import com.tortelix.mcloud.activity.ReportUserActivity;
import com.tortelix.mcloud.activity.SettingActivity;
import com.tortelix.mcloud.activity.VipCenterActivity;
import com.tortelix.mcloud.activity.WebViewActivity;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.util.AppInitializer;
import com.tortelix.mcloud.util.PermissionConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The "me" jobs (J18-J27), each from its start screen through the app's screens against the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeJobsTest extends AppTest {

    /**
     * As on a fresh start of the app: Robolectric keeps the app's statics between tests, and gives each test
     * another external storage folder than the one AppConfig's paths were made from.
     */
    @Before
    public void freshProcess() throws Exception {
        startAsFreshProcess();
    }

    static void startAsFreshProcess() throws Exception {
        AppConfig.forceUpdate = false;
        Field count = AppInitializer.class.getDeclaredField("startedCount");
        count.setAccessible(true);
        count.setInt(AppInitializer.getInstance(), 0);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File external = new File(AppConfig.IMAGE_CACHE_DIR).getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider.pictures.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.storagePermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.cameraPermissions);
    }

    @Test
    public void j18MyInfo() {
        UserInfo user = loginAs("13800000018", "secret18");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MyInfoActivity> tab = Robolectric.buildActivity(MyInfoActivity.class).setup();
        MyInfoActivity my = tab.get();
        waitUntil(() -> text(my, R.id.user_nickname).equals("13800000018"));
        assertEquals(View.VISIBLE, my.findViewById(R.id.user_vip_des).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.user_vip_tag).getVisibility());

        my.findViewById(R.id.share_cloud).performClick();
        popupClick(R.id.more);
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("  " + server.baseUrl() + "help.html"));
        installWechat(null);
        // A tap before the share picture has loaded sends nothing: the user taps again.
        Intent[] toWechat = new Intent[1];
        waitUntil(() -> {
            my.findViewById(R.id.share_cloud).performClick();
            popupClick(R.id.friend);
            toWechat[0] = shadowOf(main).getNextStartedActivity();
            return toWechat[0] != null;
        });
        assertEquals("com.tencent.mm", toWechat[0].getComponent().getPackageName());
        assertEquals(server.baseUrl() + "help.html", toWechat[0].getStringExtra("_wxwebpageobject_webpageUrl"));

        server.markPaid(user.getUserID(), 30);
        tab.pause().resume();
        waitUntil(() -> my.findViewById(R.id.user_vip_tag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, my.findViewById(R.id.user_vip_des).getVisibility());
        assertFalse(text(my, R.id.user_vip_end).isEmpty());

        my.findViewById(R.id.help_layout).performClick();
        assertEquals(server.baseUrl() + "help.html", next(my, HelpAndFeedbackActivity.class).getStringExtra("intent_url"));
        my.findViewById(R.id.setting_layout).performClick();
        assertEquals("13800000018", next(my, SettingActivity.class).getStringExtra("intent_phonenum"));
    }

    @Test
    public void j19EditNicknameAndAvatar() throws Exception {
        UserInfo user = loginAs("13800000019", "secret19");
        MyInfoActivity my = openMyInfo(this);
        my.findViewById(R.id.user_face).performClick();
        EditMyInfoActivity edit = open(EditMyInfoActivity.class, next(my, EditMyInfoActivity.class));

        writePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/album.jpg"));
        edit.findViewById(R.id.face_layout).performClick();
        popupClick(R.id.album_linear);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        AlbumImageFileActivity album = open(AlbumImageFileActivity.class, pick);
        ((GridView) album.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.cbIv).performClick();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        Intent cropIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ImageFilterCropActivity crop = open(ImageFilterCropActivity.class, cropIntent);
        crop.findViewById(R.id.nt_feedback_tv).performClick();
        waitUntil(crop::isFinishing);
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitUntil(() -> !me(user).getString("Face").isEmpty());
        assertEquals(200, ((HttpURLConnection) new URL(me(user).getString("Face")).openConnection()).getResponseCode());

        ((EditText) edit.findViewById(R.id.nickname_edit)).setText("Dr. Lin");
        edit.findViewById(R.id.nt_right_iv).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Dr. Lin", me(user).getString("NickName"));
    }

    @Test
    public void j20Settings() throws Exception {
        loginAs("13800000020", "secret20");
        MyInfoActivity my = openMyInfo(this);
        File cached = new File(app.getCacheDir(), "old.tmp");
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        my.findViewById(R.id.setting_layout).performClick();
        SettingActivity setting = open(SettingActivity.class, next(my, SettingActivity.class));
        assertFalse(text(setting, R.id.cache_size).isEmpty());
        setting.findViewById(R.id.clearcache_layout).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitForToast(app.getString(R.string.clear_cache_finish));
        assertEquals("", text(setting, R.id.cache_size));
        assertFalse(cached.exists());

        setting.findViewById(R.id.help_layout).performClick();
        assertEquals(server.baseUrl() + "help.html", next(setting, WebViewActivity.class).getStringExtra("intent_url"));
        setting.findViewById(R.id.userrule_layout).performClick();
        assertEquals("http://rules.example/rule_yh.html", next(setting, WebViewActivity.class).getStringExtra("intent_url"));
        setting.findViewById(R.id.privacy_layout).performClick();
        assertEquals("http://rules.example/rule_ys.html", next(setting, WebViewActivity.class).getStringExtra("intent_url"));
        setting.findViewById(R.id.rate_layout).performClick();
        assertEquals("market://details?id=com.tortelix.mcloud", shadowOf(setting).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.share_layout).performClick();
        popupClick(R.id.more);
        Intent shared = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "help.html"));

        setting.findViewById(R.id.checkupdate_layout).performClick();
        waitForToast(app.getString(R.string.update_latest));
        server.setVersion(2, "2.0", server.baseUrl() + "mcloud-2.0.apk", "Faster sync", "Bigger pictures");
        setting.findViewById(R.id.checkupdate_layout).performClick();
        waitUntil(() -> "2.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster sync\nBigger pictures", shadowOf(offer).getMessage().toString());
        confirm(offer);
        assertEquals(server.baseUrl() + "mcloud-2.0.apk", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    @Test
    public void j21Feedback() {
        UserInfo user = loginAs("13800000021", "secret21");
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        setting.findViewById(R.id.advice_layout).performClick();
        AdviceActivity advice = open(AdviceActivity.class, next(setting, AdviceActivity.class));
        assertFalse(advice.findViewById(R.id.nt_feedback_tv).isEnabled());
        ((EditText) advice.findViewById(R.id.et_content)).setText("Please add a night theme");
        ((EditText) advice.findViewById(R.id.et_phone)).setText("13900000021");
        advice.findViewById(R.id.nt_feedback_tv).performClick();
        AlertDialog thanks = waitForDialog("Thank you, your feedback has been received");
        confirm(thanks);
        assertTrue(advice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        server.replyToAdvice(user.getUserID(), "It comes in 1.1", "#FF0000");
        MyFeedBackActivity mine = open(MyFeedBackActivity.class, new Intent(app, MyFeedBackActivity.class));
        ListView list = mine.findViewById(R.id.my_feedback_list);
        waitUntil(() -> list.getChildCount() == 1);
        TextView reply = list.getChildAt(0).findViewById(R.id.replyCommentTv);
        assertEquals("Please add a night theme", ((TextView) list.getChildAt(0).findViewById(R.id.contentTv)).getText().toString());
        assertEquals("It comes in 1.1", reply.getText().toString());
        assertEquals(Color.RED, reply.getCurrentTextColor());

        AdviceActivity appeal = open(AdviceActivity.class, new Intent(app, AdviceActivity.class).putExtra("intent_type", 1));
        appeal.findViewById(R.id.nt_feedback_tv).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        confirm(waitForDialog(app.getString(R.string.apply_commit_success)));
        assertEquals(0, app.getSharedPreferences("xml_userinfo", 0).getInt(AppConfig.USER_ID, 0));
        next(appeal, LoginOrRegisterActivity.class);
    }

    @Test
    public void j22WebPages() throws Exception {
        loginAs("13800000022", "secret22");
        HelpAndFeedbackActivity help = open(HelpAndFeedbackActivity.class,
                new Intent(app, HelpAndFeedbackActivity.class).putExtra("intent_url", server.baseUrl() + "help.html"));
        WebView web = help.findViewById(R.id.wv_web);
        assertEquals(server.baseUrl() + "help.html", shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.nt_feedback_tv).performClick();
        next(help, MyFeedBackActivity.class);
        help.findViewById(R.id.feedback_layout).performClick();
        next(help, AdviceActivity.class);

        Object bridge = shadowOf(web).getJavascriptInterface("TDYYWebView");
        js(bridge, "MsBoard");
        next(help, MsgBoardActivity.class);
        js(bridge, "MsSend");
        next(help, AdviceActivity.class);
        js(bridge, "MsVip");
        next(help, VipCenterActivity.class);
        js(bridge, "MsShare", "Try it", "http://app.example/");
        Intent shared = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try it  http://app.example/", shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + "pics/logo.png", "", "", "image/png", 1);
        assertEquals(server.baseUrl() + "pics/logo.png", shadowOf(help).getNextStartedActivity().getDataString());

        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        popupClick(R.id.camera_linear);
        Intent camera = shadowOf(help).getNextStartedActivityForResult().intent;
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(help).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(AppConfig.IMAGE_CACHE_DIR, "webpic.jpg")), chosen[0][0]);
        assertTrue(new File(chosen[0][0].getPath()).length() > 0);
    }

    @Test
    public void j23MessageBoard() {
        UserInfo user = loginAs("13800000023", "secret23");
        for (int i = 1; i <= 21; i++) {
            postAsUser(user, "MCAddMessage.ashx", "content", "message " + i);
        }
        server.setBoardAdmin(user.getUserID(), true);
        MsgBoardActivity board = open(MsgBoardActivity.class, new Intent(app, MsgBoardActivity.class));
        ListView list = board.findViewById(R.id.lv_board_main);
        waitUntil(() -> rows(list) == 20);
        // The user drags the list up until its end comes into view and the next page loads.
        waitUntil(() -> {
            dragUp(list);
            return rows(list) == 21;
        });

        board.findViewById(R.id.nt_right_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reply = (DialogFragment) board.getSupportFragmentManager().findFragmentByTag("reply");
        ((EditText) reply.requireView().findViewById(R.id.edit_input)).setText("Hello board");
        reply.requireView().findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> rows(list) == 22);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View top = list.getChildAt(1);
        assertEquals("Hello board", ((TextView) top.findViewById(R.id.contentTv)).getText().toString());

        top.performLongClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitUntil(() -> rows(list) == 21);
        assertEquals("message 21", postAsUser(user, "MCGetMessageList.ashx", "pagenum", "0")
                .getJSONArray("result").getJSONObject(0).getString("Content"));
    }

    @Test
    public void j24ReportUser() throws Exception {
        loginAs("13800000024", "secret24");
        openMyInfo(this);
        ReportUserActivity report = open(ReportUserActivity.class, new Intent(app, ReportUserActivity.class)
                .putExtra("intent_pesonid", 7).putExtra("intent_newsid", 9));
        report.findViewById(R.id.item1_layout).performClick();
        report.findViewById(R.id.item3_layout).performClick();
        ((EditText) report.findViewById(R.id.summary_edit)).setText("Spam pictures");
        report.findViewById(R.id.photo_layout).performClick();
        popupClick(R.id.camera_linear);
        Intent camera = shadowOf(report).getNextStartedActivityForResult().intent;
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, report.findViewById(R.id.photo).getVisibility());
        report.findViewById(R.id.tv_right).performClick();
        confirm(waitForDialog("Thank you, your report has been received and will be reviewed"));
        assertTrue(report.isFinishing());
        Map<String, String> got = server.reports().get(0);
        assertEquals("7 9 1 0 1 0 Spam pictures", String.join(" ", got.get("personid"), got.get("newsid"),
                got.get("item1"), got.get("item2"), got.get("item3"), got.get("item4"), got.get("summary")));
        URL photo = new URL(server.baseUrl() + "pics/" + got.get("key"));
        assertEquals(200, ((HttpURLConnection) photo.openConnection()).getResponseCode());
    }

    @Test
    public void j25VipCentre() {
        UserInfo user = loginAs("13800000025", "secret25");
        MyInfoActivity my = openMyInfo(this);
        my.findViewById(R.id.user_vip_des).performClick();
        Intent toVip = next(my, VipCenterActivity.class);
        assertEquals(2, toVip.getIntExtra("intent_buy_type", 0));
        VipCenterActivity vip = open(VipCenterActivity.class, toVip);
        ListView plans = vip.findViewById(R.id.lv_vip);
        waitUntil(() -> rows(plans) == 2);
        assertEquals(app.getString(R.string.vip_grant), text(vip, R.id.tv_title));
        plans.performItemClick(plans.getChildAt(2), 2, 2);

        vip.findViewById(R.id.tv_title).performClick();
        popupClick(R.id.second_linear);
        installWechat("com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        vip.findViewById(R.id.tv_title).performClick();
        popupClick(R.id.first_linear);
        Intent[] toWechat = new Intent[1];
        waitUntil(() -> (toWechat[0] = shadowOf(vip).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", toWechat[0].getComponent().getPackageName());
        assertEquals("stub-wx-partner", toWechat[0].getStringExtra("_wxapi_payreq_partnerid"));
        assertNotEquals(app.getString(R.string.pay_success_alipay), ShadowToast.getTextOfLatestToast());
        assertEquals(1, postAsUser(user, "MCGetUserStat.ashx").getJSONObject("result").getIntValue("IsExpired"));
    }

    @Test
    public void j26ExpiryDialogLeadsToVipCentre() {
        loginAs("13800000026", "secret26");
        PatientListActivity patients = open(PatientListActivity.class, new Intent(app, PatientListActivity.class));
        patients.findViewById(R.id.nt_right_iv).performClick();
        AlertDialog expired = waitForDialogWith(R.id.upgrade);
        assertEquals("Your free period has ended", ((TextView) expired.findViewById(R.id.dialog_title)).getText().toString());
        expired.findViewById(R.id.upgrade).performClick();
        assertEquals(2, next(patients, VipCenterActivity.class).getIntExtra("intent_buy_type", 0));
        assertNull(shadowOf(patients).getNextStartedActivity());
    }

    @Test
    public void j27UsageReportOnReturnToForeground() {
        loginAs("13800000027", "secret27");
        ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
        waitUntil(() -> !settings().getString(AppConfig.UP_URL_KEY, "").isEmpty());
        assertEquals(server.baseUrl(), settings().getString(AppConfig.UP_URL_KEY, "") + "/");
        assertEquals(60, settings().getInt("key_picpress", 0));
        assertEquals(750, settings().getInt("key_picsize", 0));
        String token = com.tortelix.mcloud.util.SignUtils.getShortenedSetting(app);
        assertTrue(token.startsWith("stub-access-key:"));

        settings().edit().remove(AppConfig.UP_TOKEN_KEY).remove(AppConfig.UP_URL_KEY).commit();
        screen.pause().stop();
        screen.restart().resume();
        waitUntil(() -> !settings().getString(AppConfig.UP_URL_KEY, "").isEmpty());
        assertTrue(com.tortelix.mcloud.util.SignUtils.getShortenedSetting(app).startsWith("stub-access-key:"));
    }

    // ------------------------------------------------------------------ helpers

    /** The "my" tab inside the main screen, its profile loaded and the usage report answered. */
    static MyInfoActivity openMyInfo(AppTest test) {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyInfoActivity my = open(MyInfoActivity.class, new Intent(test.app, MyInfoActivity.class));
        test.waitUntil(() -> !text(my, R.id.user_nickname).isEmpty()
                && !test.app.getSharedPreferences("xml_setting", 0).getString(AppConfig.UP_URL_KEY, "").isEmpty());
        return my;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void popupClick(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog waitForDialog(String message) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog waitForDialogWith(int viewId) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void dragUp(View view) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y - i * y / 11, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, y / 11, 0));
    }

    static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private JSONObject me(UserInfo user) {
        return postAsUser(user, "MCGetMeCount.ashx").getJSONObject("result");
    }

    private android.content.SharedPreferences settings() {
        return app.getSharedPreferences("xml_setting", 0);
    }

    private static void js(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** WeChat as installed on the phone; a pay entry is what its pay requests need. */
    static void installWechat(String payEntry) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", payEntry);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /** A real JPEG, which the album finds through the media store. */
    private static void writePicture(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreProvider.pictures.add(0, file.getPath());
    }

    /** Plays the phone's media store for the album picker: the pictures the test wrote, newest first. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<String> pictures = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            for (String path : pictures) {
                cursor.addRow(new Object[]{cursor.getCount() + 1, path, new File(path).getParentFile().getName()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
