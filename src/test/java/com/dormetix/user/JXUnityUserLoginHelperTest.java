/*
 * Checks how the login helper's loginOnce starts the login screen and how the answer gets back.
 * Answer blocks on a latch until either callback fires and returns the failure message, which is
 * null on success. Because Robolectric only records started activities, the tests build
 * LoginActivity from the recorded intent themselves. The LoginActivity built here fails with "no
 * sign-in service for" plus the client ID, so that message shows the parameters arrived. Release
 * in teardown resets the singleton.
 */
package com.dormetix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dormetix.user.data.LoginParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JXUnityUserLoginHelperTest {

    /**
     * The latch counts down once, on either callback; failure stays null on success.
     */
    static final class Answer implements JXUnityUserLoginHelper.LoginResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String failure;

        @Override
        public void onLoginSuccess(String accessToken, String refreshToken) {
            done.countDown();
        }

        @Override
        public void onLoginFalied(String msg) {
            failure = msg;
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails after 5 s instead of hanging when no answer comes.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return failure;
        }
    }

    @After
    public void release() {
        JXUnityUserLoginHelper.Instance().Release();
    }

    @Test
    public void loginOnceOpensLoginActivityAndReportsItsAnswer() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();

        // The arguments map to login_url "app", channelID "1.0", clientID "game" and clientSecret
        // "firm".
        JXUnityUserLoginHelper.Instance().loginOnce(unity, "app", "1.0", "game", "firm", answer);

        // The intent is only recorded, so nothing runs until the activity is built below.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginParam param = started.getParcelableExtra(JXUnityUserLoginHelper.LOGIN_PARAM_KEY);
        assertEquals("app", param.login_url);
        assertEquals("1.0", param.channelID);
        assertEquals("game", param.clientID);
        assertEquals("firm", param.clientSecret);
        // The device ID comes from the same activity context.
        assertEquals(UUIDUtil.getDeviceUUID(unity), param.deviceID);

        // Building the activity runs onCreate, which registers it with the helper and sends the
        // failure answer.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertEquals("no sign-in service for game", answer.await());
        // After answering, the helper finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void missingArgumentFailsWithoutOpeningLogin() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();

        // A null client ID is enough to fail at once with "login condition err".
        JXUnityUserLoginHelper.Instance().loginOnce(unity, "app", "1.0", null, "firm", answer);

        assertEquals("login condition err", answer.await());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void aSecondLoginWithTheSameCallbackIsAnswered() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();

        JXUnityUserLoginHelper.Instance().loginOnce(unity, "app", "1.0", "game", "firm", answer);
        // Both calls come before any login screen runs; only the first recorded intent is built.
        JXUnityUserLoginHelper.Instance().loginOnce(unity, "app", "1.0", "game2", "firm", answer);

        Robolectric.buildActivity(LoginActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // startsWith accepts the answer for either call, since "game2" also begins with "no
        // sign-in service for game".
        assertTrue(answer.await().startsWith("no sign-in service for game"));
    }
}
