package com.tortelix.mcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UserInfo;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.SignUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Base of the job tests: starts the stub server in-process on a free port and points the app's own
 * settings at it, then begins behind the launch's signature check, as the launch does after it
 * (OpenUdid.init, the agreement flag).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected StubServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0);
        server.start();
        app.getSharedPreferences("xml_setting", Context.MODE_PRIVATE).edit()
                .putString(AppConfig.SERVER_WEB_KEY, server.baseUrl())
                .putString(AppConfig.WX_API_KEY, server.baseUrl())
                .putBoolean("key_is_agreement", true)
                .commit();
        OpenUdid.init(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on worker threads). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    protected void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent waitForStarted(Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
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
            StringBuilder body = new StringBuilder("clientid=2&imei=" + OpenUdid.getOpenUdid());
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append('&').append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return JSON.parseObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers an account at the server and stores it as the app does after a login. */
    protected UserInfo loginAs(String phone, String password) {
        String imei = OpenUdid.getOpenUdid();
        long ts = System.currentTimeMillis();
        post("MCSetMobileCode.ashx", "timestamp", "" + ts, "phone", phone, "otype", "0",
                "token", SignUtils.signWithPrefix(phone, ts, imei));
        String pwd = DigestUtils.md5(password);
        JSONObject reply = post("MCRegister.ashx", "timestamp", "" + ts, "phone", phone,
                "code", server.smsCode(phone), "pwd", pwd,
                "token", SignUtils.signWithUserSecret(0L, ts, phone, imei));
        UserInfo user = JSON.parseObject(reply.getString("result"), UserInfo.class);
        AppUtils.saveUserInfo(app, user);
        return user;
    }

    /** The request fields, signed with the stored user's token, for a user-scoped endpoint. */
    protected JSONObject postAsUser(UserInfo user, String endpoint, String... keyValues) {
        long ts = System.currentTimeMillis();
        String[] all = new String[keyValues.length + 6];
        all[0] = "userid";
        all[1] = "" + user.getUserID();
        all[2] = "timestamp";
        all[3] = "" + ts;
        all[4] = "token";
        all[5] = SignUtils.signWithUserSecret(user.getUserID(), ts);
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        return post(endpoint, all);
    }
}
