/*
 * Sets up every Robolectric job test against an in-process stub server and supplies the helpers
 * the test classes share. startServer first resets the statics and storage a fresh process would
 * have. It then starts StubServer, writes its address into the app's settings, sets the agreement
 * flag and calls OpenUdid.init. stopServer ends the server after each test. Data is prepared by
 * posting signed form requests straight to the server (post, loginAs, postAsUser, addMember,
 * addRecord). The screen, list and picture helpers drive activities and run the main looper
 * through idle or waitUntil, so posted work and HTTP replies land before a test asserts.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tortelix.mcloud.activity.MainActivity;
import com.tortelix.mcloud.activity.MyInfoActivity;
import com.tortelix.mcloud.adapter.MedicalRecordAdapter;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppInitializer;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.MyLetterView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Base of the job tests: starts the stub server in-process on a free port and points the app's own
 * settings at it, then begins behind the launch's signature check, as the launch does after it
 * (OpenUdid.init, the agreement flag). Each test starts as a fresh process of the app would, whatever ran before it.
 * Below the set-up: the helpers the test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The Robolectric application, fetched anew in each startServer; the preference, permission,
     * content and package helpers all work through it.
     */
    protected Application app;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before the application is fetched and the settings written, so the reset statics
        // and storage folder are what the app finds in this test.
        startAsFreshProcess();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port; baseUrl then carries the port it got, and every
        // address below is built from it.
        server = new StubServer(0);
        server.start();
        // commit writes synchronously, so the server address, the WX_API_KEY address and the
        // agreement flag are stored before any screen reads them.
        settings().edit()
                .putString(AppConfig.SERVER_WEB_KEY, server.baseUrl())
                .putString(AppConfig.WX_API_KEY, server.baseUrl())
                .putBoolean("key_is_agreement", true)
                .commit();
        // Called after the agreement flag is set, as the launch does; post and loginAs read
        // OpenUdid.getOpenUdid, so this must run before either of them.
        OpenUdid.init(app);
    }

    /**
     * As a fresh start of the app finds things: Robolectric keeps the app's statics from earlier tests (the usage
     * report flag, the started-screen count, FileProvider's roots) and gives each test another, unmounted, external
     * storage folder than the one AppConfig's paths were made from. The media store answers thumbnails too
     * (ImageDecoder on a file descriptor does not run under Robolectric).
     */
    private static void startAsFreshProcess() throws Exception {
        // Cleared so the usage report goes out again in this test; openMyInfo waits for its
        // answer.
        AppConfig.usageReportSent = false;
        // startedCount is private, so it is reset through reflection on the singleton; a changed
        // field name would throw NoSuchFieldException out of startServer and stop every test.
        Field count = AppInitializer.class.getDeclaredField("startedCount");
        count.setAccessible(true);
        count.setInt(AppInitializer.getInstance(), 0);
        // sCache is static, so get(null) reads it; clearing it drops roots that an earlier test
        // built on its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Taking the parent of IMAGE_CACHE_DIR's parent gives the folder two levels above it,
        // which becomes this test's external storage root so the app's stored paths lie inside the
        // mounted storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.IMAGE_CACHE_DIR).getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every thumbnail request is answered with this 8 x 8 bitmap, whatever picture was asked
        // for.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @After
    public void stopServer() {
        // @After runs even when the test body throws, so the port is freed for the next test.
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on worker threads). */
    protected void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 15 seconds; each round idles the looper before checking, so
        // main-thread callbacks from worker replies have run, then sleeps 20 ms to give the
        // workers time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the deadline passes and the condition never held.
        fail("condition not reached");
    }

    protected void waitForToast(String text) {
        // Only the latest toast is compared, so a toast shown after the expected one, before a
        // check, hides it.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent waitForStarted(Activity from, Class<?> target) {
        // A one-element array lets the lambda hand the match out, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // peek leaves the Intent on the queue; started takes it off afterwards. Only the head
            // is examined, so a different screen queued first keeps the wait running until it runs
            // out.
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName())) {
                found[0] = next;
                return true;
            }
            return false;
        });
        return found[0];
    }

    /** A form POST to the stub server, as HttpUtils sends it. */
    protected JSONObject post(String endpoint, String... keyValues) {
        try {
            // Every body opens with clientid and imei, as the app's requests do. keyValues is read
            // in pairs of key then value, and only values are URL-encoded: ("phone", "1 2")
            // appends "&phone=1+2". An odd count throws ArrayIndexOutOfBoundsException, wrapped
            // below.
            StringBuilder body = new StringBuilder("clientid=2&imei=" + OpenUdid.getOpenUdid());
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append('&').append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
            // Setting doOutput makes HttpURLConnection send a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getInputStream throws an IOException on an error status, which comes out of post as
            // a RuntimeException.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            // A reply that is not a JSON object makes parseObject throw.
            return JSON.parseObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers an account at the server and stores it as the app does after a login. */
    protected UserInfo loginAs(String phone, String password) {
        // Both requests share one timestamp. MCSetMobileCode asks for an SMS code with otype 0,
        // then MCRegister sends back the code the stub handed out, read through smsCode.
        String imei = OpenUdid.getOpenUdid();
        long ts = System.currentTimeMillis();
        post("MCSetMobileCode.ashx", "timestamp", "" + ts, "phone", phone, "otype", "0",
                "token", SignUtils.signWithPrefix(phone, ts, imei));
        // The password travels only as its MD5 digest.
        String pwd = DigestUtils.md5(password);
        // The register token is signed with user id 0, since the account has no id until the
        // reply.
        JSONObject reply = post("MCRegister.ashx", "timestamp", "" + ts, "phone", phone,
                "code", server.smsCode(phone), "pwd", pwd,
                "token", SignUtils.signWithUserSecret(0L, ts, phone, imei));
        // The reply's result field is parsed into UserInfo; saveUserInfo stores it as the
        // logged-in user the screens then read.
        UserInfo user = JSON.parseObject(reply.getString("result"), UserInfo.class);
        AppUtils.saveUserInfo(app, user);
        return user;
    }

    /** The request fields, signed with the stored user's token, for a user-scoped endpoint. */
    protected JSONObject postAsUser(UserInfo user, String endpoint, String... keyValues) {
        long ts = System.currentTimeMillis();
        // Six leading slots hold userid, timestamp and token, and the caller's pairs are copied
        // after them: two extra pairs give a 10-element array.
        String[] all = new String[keyValues.length + 6];
        all[0] = "userid";
        all[1] = "" + user.getUserID();
        all[2] = "timestamp";
        all[3] = "" + ts;
        all[4] = "token";
        // Signed from the user id and timestamp alone, unlike the four-argument form used for
        // registering.
        all[5] = SignUtils.signWithUserSecret(user.getUserID(), ts);
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        return post(endpoint, all);
    }

    protected SharedPreferences settings() {
        // xml_setting holds the server addresses and agreement flag written in startServer.
        return app.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
    }

    protected SharedPreferences userPrefs() {
        return app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
    }

    /** Points the app at another server address. */
    protected void setServer(String url) {
        // commit stores it at once, so a screen opened afterwards uses the new address.
        settings().edit().putString(AppConfig.SERVER_WEB_KEY, url).commit();
    }

    /** Adds a patient at the server as MCAddMember gets it from the app. */
    protected void addMember(UserInfo user, String name, String... more) {
        // The caller's extra pairs go first and membername last.
        List<String> fields = new ArrayList<>(Arrays.asList(more));
        fields.addAll(Arrays.asList("membername", name));
        postAsUser(user, "MCAddMember.ashx", fields.toArray(new String[0]));
    }

    /** Adds a record of no patient at the server, with one tag, as MCAddTopic gets it from the app. */
    protected void addRecord(UserInfo user, String summary, String tag) {
        // The summary and one tag go in as summary and tag1.
        postAsUser(user, "MCAddTopic.ashx", "summary", summary, "memberid", "0", "tag1", tag);
    }

    // ------------------------------------------------------------------ screens

    /** Sets up the screen from the Intent that starts it, and runs what it posted. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through its lifecycle to a visible, resumed state; idle then
        // runs what it posted on the main looper.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The Intent the activity started next, which must be for that screen (taken off its queue). */
    protected Intent started(Activity from, Class<?> screen) {
        Intent intent = waitForStarted(from, screen);
        // Taking the Intent off the queue lets a later started or follow call see the next one.
        shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** Sets up the screen the activity started next (which must be of that class), from the Intent it started. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    /** Hands the finished screen's result back to the screen that started it, as the system does. */
    protected void handBack(Activity caller, Activity finished) {
        // Waits for finish() so the result code and data are final before they reach the caller's
        // onActivityResult.
        waitUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The "my" tab in the main screen, with its profile loaded and the usage report answered. */
    protected MyInfoActivity openMyInfo() {
        // Building MainActivity first runs its start-up work; the instance itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        MyInfoActivity my = open(MyInfoActivity.class, new Intent(app, MyInfoActivity.class));
        // Waits for both the nickname loaded from the server and the UP_URL_KEY setting, so
        // neither reply is still in flight when the test continues.
        waitUntil(() -> !text(my, R.id.user_nickname).isEmpty() && settings().contains(AppConfig.UP_URL_KEY));
        return my;
    }

    protected static void idle() {
        // Runs every task due on the main looper; posted work does not run until something idles
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        // performClick runs the listener at once; whatever the listener posts waits for idle.
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity screen, int id) {
        // Searching from the decor view finds views anywhere in the screen's window, not only in
        // its content.
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        // Casts the found view to TextView; an id that is missing or not a TextView throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A view of the popup the screen shows last (wheels, picture menu, share menu). */
    protected static View popupView(int id) {
        // The latest popup of the whole application, not of one screen; the assert stops the test
        // if it is already dismissed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    protected static void popupClick(int id) {
        popupView(id).performClick();
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    protected static void confirm(AlertDialog dialog) {
        // Only the positive button is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the text into the TextEditDialog the screen opened under the tag, and confirms it. */
    protected static void editText(AppCompatActivity screen, String tag, String text) {
        // Idles first so the fragment the screen showed is committed and found by its tag.
        idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getView().findViewById(R.id.input_edit)).setText(text);
        dialog.getView().findViewById(R.id.confirm_btn).performClick();
        idle();
    }

    // ------------------------------------------------------------------ lists

    /** The rows the list's adapter holds, its header and footer rows left out. */
    protected static int rowCount(ListView list) {
        // The cast needs a header or footer on the list, since only then is its adapter wrapped in
        // HeaderViewListAdapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The patient list's rows below its search header: "letter|name" where a letter header shows, else "name". */
    protected static List<String> patientRows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Starts after the header rows, so i is a ListView position and the wrapped adapter is
        // read through the outer one.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String name = text(row, R.id.memberNameTv);
            // A visible spyLt marks the first row of a letter group: rows come out as "A|Anna"
            // then "Andy".
            rows.add(row.findViewById(R.id.spyLt).getVisibility() == View.VISIBLE ? text(row, R.id.spyTv) + "|" + name : name);
        }
        return rows;
    }

    /** Touches the patient list's letter index at one of its 27 rows ("#" last), then lets go. */
    protected static void touchLetter(MyLetterView letters, int row) {
        // Aims at the middle of the row: on a 540 px view, row 0 is at 540 x 0.5 / 27 = 10 and row
        // 26 ("#") at 530.
        float y = letters.getHeight() * ((row + 0.5f) / 27);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one time and point 5 px in from the left, so the view sees a touch at
        // that row and a release.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        idle();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
    }

    /** The record list of the screen. */
    protected static ListView listView(Activity list) {
        return list.findViewById(R.id.listView);
    }

    protected static MedicalRecordAdapter recordRows(Activity list) {
        // The cast holds only while the list wraps a MedicalRecordAdapter behind its header or
        // footer.
        return (MedicalRecordAdapter) ((HeaderViewListAdapter) listView(list).getAdapter()).getWrappedAdapter();
    }

    /** A finger drag over the view: dy < 0 scrolls the list on, dy > 0 pulls it down from the top. */
    protected static void drag(View view, int dy) {
        idle();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts 10 px in from the edge the finger moves away from: dy = -300 on a 600 px view
        // moves from 590 to 290, and dy = 200 from 10 to 210.
        float y0 = dy < 0 ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves 10 ms apart spread the distance evenly so the list sees a scroll, not one
        // jump; UP follows the last move 10 ms later at the end point.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y0 + dy, 0));
        idle();
    }

    /** The row at the list position (header rows counted), scrolled into view. */
    protected static View row(ListView listView, int position) {
        idle();
        // setSelection takes effect at the next layout, hence the idle after it; the child index
        // is then the position less the first visible position.
        listView.setSelection(position);
        idle();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    protected static void tapRow(ListView listView, int position) {
        // Calls the list's item click listener with the row view, its position and the adapter's
        // id, as a tap does.
        listView.performItemClick(row(listView, position), position, listView.getItemIdAtPosition(position));
    }

    // ------------------------------------------------------------------ pictures, camera, WeChat

    /** The user allowed the app's storage and camera. */
    protected void allowStorageAndCamera() {
        // Grants both groups at once, so no permission prompt interrupts the screens.
        shadowOf(app).grantPermissions(PermissionConstants.storagePermissions);
        shadowOf(app).grantPermissions(PermissionConstants.cameraPermissions);
    }

    /** A picture of one colour. */
    protected static Bitmap picture(int color) {
        // A fixed 400 x 300 size; eraseColor fills every pixel with the one colour.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    protected String putPicture(String folder, String name, int color) {
        return putPicture(folder, name, picture(color));
    }

    /**
     * A real picture put in the phone's shared folder (DCIM or Pictures) and its media store, as a camera or download
     * would: a PNG where the name ends in ".png", else a JPEG. Gives its path.
     */
    protected String putPicture(String folder, String name, Bitmap bitmap) {
        // Only a lowercase ".png" ending picks PNG; any other name, ".PNG" included, is written as
        // JPEG.
        boolean png = name.endsWith(".png");
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        // RELATIVE_PATH takes the folder with a trailing slash, as "DCIM/".
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // The inserted row is read back for its DATA column, the file path the picture is then
        // written to.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
        // The folder may not exist yet on this test's fresh storage, so it is made first.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so its quality value is ignored; JPEG is written at 90.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return path;
    }

    /** From the picture popup the screen shows: the camera writes its photo where the app asked, and answers OK. */
    protected void takePhoto(Activity screen) throws Exception {
        // CAMERA is granted before the tap, so the popup goes on to start the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        popupClick(R.id.camera_linear);
        // Waits for any started Intent; the assert below checks it is the capture request.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the Uri the app put in EXTRA_OUTPUT, through the screen's
        // resolver, so it lands where the app will read it.
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(target)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, since the photo already sits at the output Uri.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** WeChat installed on the phone (the SDK checks the package, not its signature); its pay entry is where pay requests go. */
    protected void installWechat(String payEntry) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The package is signed with a certificate that is not the app's own.
        wechat.signatures = new Signature[]{new Signature(foreignCertificate())};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        // The pay entry class name goes into the package's metaData under this key.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", payEntry);
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** A real certificate that is not the app's (a self-signed one made for the tests). */
    protected static byte[] foreignCertificate() {
        // Decoded on every call, so each caller gets its own array.
        return Base64.getDecoder().decode("MIIBSjCB8aADAgECAggO7v+g6zdQVjAKBggqhkjOPQQDAjAZMRcwFQYDVQQDEw5Gb3JlaWduIFNpZ25lcjAgFw0y"
                + "NjEyMTYwMzQwMTNaGA8yMTI2MTEyMjAzNDAxM1owGTEXMBUGA1UEAxMORm9yZWlnbiBTaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC"
                + "AATNsew8/mNeMouA1VkqHn70KsOb8VApUtlK8VDDVJRbXR3BBAK4bkxWuOqqffZXXQdsyMgEjJWiCSzTzygM9nBxoyEwHzAdBgNVHQ4EFgQU"
                + "jSvA3UZ+kcneJnEJ4QYA5gxI/kEwCgYIKoZIzj0EAwIDSAAwRQIhAPlcGdSqyS/J12X9apjZUGKKeJjPTqAN0Ev+BOfTxe2TAiAZcUMV/jKn"
                + "FC/ZGNB3wJNNHv9AbiJLgeFwg2uSRElNtQ==");
    }
}
