/*
 * Builds LoginOrRegisterActivity under Robolectric through setup() and checks that the login
 * button is inflated and shown and that the WeChat button exists; a broken theme, resource or
 * library class fails in setup() before any assertion.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tortelix.mcloud.activity.LoginOrRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build joins theme, resources and AAR classes: the first screen inflates from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Test
    public void loginOrRegisterShowsItsLayout() {
        LoginOrRegisterActivity activity = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        View login = activity.findViewById(R.id.loginButton);
        assertNotNull(login);
        assertTrue(login.isShown());
        assertNotNull(activity.findViewById(R.id.loginByWeChatBtn));
    }
}
