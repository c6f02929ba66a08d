/*
 * Checks three things the account requests rely on: that SignUtils builds each token as
 * DigestUtils.md5 of the salt, the timestamp and the fields joined in a fixed order; that file
 * names and the stored upload token are shortened by dropping characters 10 to 19; and which
 * params HttpUtils.post really sends. Every expected token is rebuilt by hand from SALT, so a
 * change in the order of the parts or in the salt fails here. The HttpUtils case reads the params
 * back in onStart, so it checks the request as sent, whatever the server answers.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.openudid.OpenUdid;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lzy.okgo.request.base.Request;

/** The rules the account jobs rest on: the token recipes, the name shortening, HttpUtils' fields. */
public class SignRulesTest extends AppTest {

    /**
     * Same text as StubServer's SALT, so a token rebuilt here is exactly what the stub server
     * recomputes and compares.
     */
    private static final String SALT = "SIGN_SALT_PLACEHOLDER";

    @Test
    public void tokenRecipesJoinSaltTimestampAndFieldsInOrder() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DigestUtils.md5(""));
        // digest must be the same function as md5, since the expected values below are all built
        // with md5.
        assertEquals(DigestUtils.md5("pwd"), DigestUtils.digest("pwd"));

        // Parts are joined with no separator, so the timestamp must sit right after the salt and
        // before the fields; swapping any two parts changes the digest.
        assertEquals(DigestUtils.md5(SALT + 5 + "13800001111" + "dev"), SignUtils.signWithPrefix("13800001111", 5L, "dev"));
        // A null field (the device id before OpenUdid.init) is signed as the text "null".
        assertEquals(DigestUtils.md5(SALT + 5 + "p" + "null"), SignUtils.signWithPrefix("p", 5L, (String) null));
        // signParams takes no timestamp: only the salt and the two values, in the order given.
        assertEquals(DigestUtils.md5(SALT + "12" + "3.50"), SignUtils.signParams("12", "3.50"));

        // commit writes at once, so signWithUserSecret, which is not passed the secret, already
        // finds S3 on the next line.
        userPrefs().edit().putString("key_usersecret", "S3").commit();
        // User id 7 and the stored secret S3 go between the timestamp and the fields: salt, 5, 7,
        // S3, a, b.
        assertEquals(DigestUtils.md5(SALT + 5 + 7 + "S3" + "a" + "b"), SignUtils.signWithUserSecret(7, 5L, "a", "b"));
        // User id 0 or less: no id and no secret.
        assertEquals(DigestUtils.md5(SALT + 5 + "a"), SignUtils.signWithUserSecret(0, 5L, "a"));
        assertEquals(DigestUtils.md5(SALT + 5 + "a"), SignUtils.signWithUserSecret(-1, 5L, "a"));

        // Only the form of a nonce is pinned: 32 lowercase hex characters.
        String nonce = SignUtils.createNonce(1);
        assertTrue(nonce.matches("[0-9a-f]{32}"));
        // Two calls with the same argument must differ, so createNonce cannot depend on its
        // argument alone.
        assertNotEquals(nonce, SignUtils.createNonce(1));
    }

    @Test
    public void shorteningDropsCharactersTenToNineteenOfLongNames() {
        // The last segment abcdefghijKLMNOPQRSTuv.jpg is 26 long; characters 10 to 19 (KLMNOPQRST)
        // go and the rest, extension included, is kept.
        assertEquals("http://h/p/abcdefghijuv.jpg", SignUtils.shortenFileName("http://h/p/abcdefghijKLMNOPQRSTuv.jpg"));
        // Exactly 20 characters keep the first 10; 19 stay whole; only the last segment counts.
        assertEquals("a/abcdefghij", SignUtils.shortenFileName("a/abcdefghijKLMNOPQRST"));
        assertEquals("a/abcdefghijKLMNOPQRS", SignUtils.shortenFileName("a/abcdefghijKLMNOPQRS"));
        assertEquals("abcdefghijKLMNOPQRST/x", SignUtils.shortenFileName("abcdefghijKLMNOPQRST/x"));
        // With no slash at all, shortenFileName keeps even a 22-character text whole.
        assertEquals("abcdefghijKLMNOPQRSTuv", SignUtils.shortenFileName("abcdefghijKLMNOPQRSTuv"));

        // getShortenedSetting, unlike shortenFileName, cuts the whole stored text even without a
        // slash: ak:sign:da is 10 characters, KLMNOPQRST is removed, ta is kept.
        settings().edit()
                .putString(AppConfig.UP_TOKEN_KEY, "ak:sign:daKLMNOPQRSTta").commit();
        // This undoes StubServer.scramble, which inserts 10 random characters after the first 10
        // of the upload token it hands out.
        assertEquals("ak:sign:data", SignUtils.getShortenedSetting(app));
        settings().edit()
                .putString(AppConfig.UP_TOKEN_KEY, "short:token").commit();
        // An 11-character token comes back unchanged.
        assertEquals("short:token", SignUtils.getShortenedSetting(app));
    }

    @Test
    public void httpUtilsDropsEmptyValuesAndSetsTheDeviceFields() {
        Map<String, String> params = new HashMap<>();
        // Spaces and & go into the map as given; encoding them is left to the request.
        params.put("phone", "138 0000&1111");
        // An empty code and a null headimgurl must both be left out of what is sent.
        params.put("code", "");
        params.put("headimgurl", null);
        params.put("imei", "caller's");
        params.put("clientid", "9");
        Map<String, String> sent = new LinkedHashMap<>();
        // A one-slot array, because locals used inside the anonymous callback must be effectively
        // final.
        String[] reply = new String[1];
        // An endpoint the server does not have: it answers 404, which reaches the screen as "".
        HttpUtils.post(app, "NoSuchEndpoint.ashx", params, new RequestCallback() {
            @Override
            public void onStart(Request request) {
                // onStart gets the request after HttpUtils has filled in its params, so this sees
                // exactly what will be sent.
                sent.putAll(request.getParams());
            }

            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });
        // The reply comes back on the main looper after a worker thread has sent the request, so
        // the test must wait before it compares.
        waitUntil(() -> reply[0] != null);
        Map<String, String> expected = new HashMap<>();
        expected.put("phone", "138 0000&1111");
        // The caller's imei and clientid are both replaced: the device id from OpenUdid and the
        // fixed clientid 2.
        expected.put("imei", OpenUdid.getOpenUdid());
        expected.put("clientid", "2");
        assertEquals(expected, new HashMap<>(sent));
        assertEquals("", reply[0]);
    }
}
