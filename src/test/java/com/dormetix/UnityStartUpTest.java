/*
 * Runs the Unity shell's start-up through UnityStart under Robolectric and checks what reaches
 * Unity and its listeners: open parameters from deep links and extras, permission results, the
 * stop notice, the exit on going to background, the shutdown broadcast and crash handling. The
 * controllers are reached through Instance(), so their state outlives one test. For that reason
 * listen() registers a fresh collector and clears the stop listener and initFromUnity before every
 * test, and stopListening() replaces the collector afterwards.
 */
package com.dormetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dormetix.media.JXCommunicationController;
import com.dormetix.media.JXMediaController;
import com.dormetix.media.JXUnityActivity;
import com.dormetix.utils.JXAppUtil;
import com.lgh.test.UVCModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityStartUpTest {

    /**
     * Open-parameter strings pushed to the listener, in arrival order; a test that starts several
     * times reads only the newest.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before any start-up, so the parameters sent while starting land in received.
        JXCommunicationController.Instance().Start(received::add);
        JXMediaController.Instance().SetOnActivityStopListener(null);
        JXMediaController.Instance().initFromUnity = false;
    }

    @After
    public void stopListening() {
        JXCommunicationController.Instance().Start(null);
    }

    /**
     * Builds the launch intent from a deep link and/or Key=Value extras and runs the whole
     * start-up, dropping the progress lines.
     */
    private UnityStart.Started start(String data, String extras) {
        return UnityStart.start(UnityStart.launchIntent(data, extras), line -> { });
    }

    /**
     * Unity gets the parameters two ways, pushed to the listener and pulled by GetOpenParams, and
     * both must give the same JSON.
     */
    private void assertOpenParams(String expected) {
        assertEquals(expected, received.get(received.size() - 1));
        assertEquals(expected, JXCommunicationController.Instance().GetOpenParams());
    }

    /**
     * The path /open/<mode>/<id> puts the id in danceId for mode 1 and in functionId for mode 0,
     * with the other key empty; the extras Mode=1,DanceId=42 give only the keys they name, with no
     * functionId at all.
     */
    @Test
    public void launchParametersReachUnityFromDeepLinkAndExtras() {
        start("dormetix://open/1/42", null);
        assertOpenParams("{\"mode\":\"1\",\"functionId\":\"\",\"danceId\":\"42\"}");

        start("dormetix://open/0/7", null);
        assertOpenParams("{\"mode\":\"0\",\"functionId\":\"7\",\"danceId\":\"\"}");

        start(null, "Mode=1,DanceId=42");
        assertOpenParams("{\"mode\":\"1\",\"danceId\":\"42\"}");
    }

    @Test
    public void listedModuleIsInitialisedWithTheApplication() {
        // Same object, not merely an equal one: the module must hold the very application
        // Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), UVCModule.application);
    }

    @Test
    public void permissionGrantAndDenialReachTheCallback() {
        // GetPermission(0, ...) is expected to ask for the camera first and for storage only once
        // the camera answer is in.
        JXUnityActivity unity = start(null, null).unity.get();
        List<String> results = new ArrayList<>();
        unity.GetPermission(0, new JXUnityActivity.OnPermissionResultCallBack() {
            @Override
            public void OnCameraResult(boolean result) {
                results.add("camera " + result);
            }

            @Override
            public void OnStorageResult(boolean result) {
                results.add("storage " + result);
            }
        });

        // Reads the request the shadow recorded last; at this point that can only be the camera
        // request.
        ShadowActivity.PermissionsRequest camera = shadowOf(unity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0]);
        // Answers with the recorded request code, so the activity matches the result to its own
        // request.
        unity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Having answered the camera request, the newest request must now be the storage one.
        ShadowActivity.PermissionsRequest storage = shadowOf(unity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // The storage result carries two entries, and with both denied the callback must report
        // false.
        unity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // Checks the order as well as the values: camera before storage.
        assertEquals(List.of("camera true", "storage false"), results);
    }

    /**
     * The notice must arrive while the shared pool is busy with a task blocked for up to 10 s, and
     * it must carry "JXBackgroundActivity".
     */
    @Test
    public void goingToBackgroundNotifiesTheListener() throws InterruptedException {
        UnityStart.Started started = start(null, null);
        CountDownLatch stopped = new CountDownLatch(1);
        String[] from = new String[1];
        JXMediaController.Instance().SetOnActivityStopListener(uri -> {
            from[0] = uri;
            stopped.countDown();
        });
        // a long task on the shared pool (a drive scan, say) holds the notice back no longer
        CountDownLatch longTask = new CountDownLatch(1);
        JXAppUtil.Instance().executeRunnable(() -> {
            try {
                longTask.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });

        // Pause then stop, the order the platform uses when an activity leaves the screen.
        started.unity.pause().stop();

        // Waits only 5 s, less than the blocker's 10 s, so a notice queued behind the blocker
        // would fail here.
        boolean notified = stopped.await(5, TimeUnit.SECONDS);
        // Releases the blocker before asserting, so it ends even when the assertion fails.
        longTask.countDown();
        assertTrue(notified);
        assertEquals("JXBackgroundActivity", from[0]);
    }

    /**
     * With no stop listener (listen() cleared it), sending Unity to the background must finish the
     * background activity and kill the process.
     */
    @Test
    public void goingToBackgroundWithoutUnityExits() {
        UnityStart.Started started = start(null, null);

        started.unity.pause().stop();
        // Runs the work the stop posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(started.background.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void shutdownBroadcastQuitsTheGame() {
        start(null, null);

        // Idling afterwards lets the receiver run on the main looper before the log is searched.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("Unity <- GlobalGameConfig.QuitGame_Android()")));
    }

    /**
     * Two threads die of an uncaught exception, but the listener must hear only the first; the
     * text is the throwable's toString, class name then message, for example
     * "...IllegalStateException: camera preview crash0".
     */
    @Test
    public void crashListenerGetsAnUncaughtExceptionOnce() throws InterruptedException {
        List<String> crashes = new ArrayList<>();
        UnityCrashHandler.Instance().setCrashListener(crashes::add);

        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("camera preview " + Thread.currentThread().getName());
            }, "crash" + i);
            thread.start();
            // Waits up to 5 s for each thread to die, so the handler has run before the next
            // thread or the assertion.
            thread.join(5000);
        }

        assertEquals(List.of("java.lang.IllegalStateException: camera preview crash0"), crashes);
    }

    /**
     * A handler created while another default handler is installed must still pass the crash on to
     * that handler, exactly once.
     */
    @Test
    public void crashGoesOnToThePreviousDefaultHandler() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // the platform's handler, installed before the application as on a device
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        // The constructor is not public, so reflection builds a second handler that sees the
        // test's handler as the current default.
        Constructor<UnityCrashHandler> install = UnityCrashHandler.class.getDeclaredConstructor();
        install.setAccessible(true);
        try {
            install.newInstance();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            thread.start();
            thread.join(5000);
        } finally {
            // Puts the shared instance back as default even when the block throws, so later tests
            // keep crash handling.
            Thread.setDefaultUncaughtExceptionHandler(UnityCrashHandler.Instance());
        }

        assertEquals(1, previous.size());
    }
}
