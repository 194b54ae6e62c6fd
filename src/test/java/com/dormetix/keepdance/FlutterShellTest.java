/*
 * Starts MainActivity under MainApplication before every test and then plays the Dart side of the
 * platform channels. dart() sends a MethodCall on a named channel through the engine's messenger
 * and returns the reply. answer() also requires the reply kind "success" and returns its value,
 * and skeleton() reads that value as a map for byte_skeleton_plugin. Calls Android makes towards
 * Dart are recorded by messenger.sent() as "channel.method(arguments)" strings, and lastSent()
 * gives the newest one. The tests cover application start-up, plugin registration, the skeleton
 * plugin's modes and status, audio focus and lifecycle events.
 */
package com.dormetix.keepdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.Surface;

import com.dormetix.keepdance.camera.ShadowSkeletonJNIBridge;
import com.huawei.agconnect.AGConnectInstance;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FlutterShellTest {
    /**
     * A fresh activity per test, already through create, start and resume.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The engine's messenger, used both to inject Dart calls and to read what Android sent back.
     */
    private BinaryMessenger messenger;

    /**
     * The property must be set before buildActivity, or the activity gets no display and
     * ByteSkeletonPlugin has none to read.
     */
    @Before
    public void startActivity() {
        // Activities get a display-bound context, as on a device (ByteSkeletonPlugin reads the activity's display).
        System.setProperty("robolectric.createActivityContexts", "true");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Cleared so the system property does not carry into other test classes in the same JVM.
     */
    @After
    public void clearActivityContexts() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    /**
     * keyValues alternates key and value: ("maxPoses", 2, "mode", "direct") becomes {maxPoses=2,
     * mode=direct}. An odd count throws on the missing value, and no pairs at all sends null
     * arguments rather than an empty map.
     */
    private BinaryMessenger.Reply dart(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        return messenger.callFromDart(channel, new MethodCall(method, keyValues.length == 0 ? null : arguments));
    }

    /**
     * The assertion message names channel.method, so a failing call is easy to spot.
     */
    private Object answer(String channel, String method, Object... keyValues) {
        BinaryMessenger.Reply reply = dart(channel, method, keyValues);
        assertEquals(channel + "." + method, "success", reply.kind);
        return reply.value;
    }

    /**
     * The cast is unchecked; a reply whose value is not a map fails only where an entry is read as
     * the wrong type.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> skeleton(String method, Object... keyValues) {
        return (Map<String, Object>) answer("byte_skeleton_plugin", method, keyValues);
    }

    /**
     * Assumes something has been sent; an empty list makes get(-1) throw.
     */
    private String lastSent() {
        List<String> sent = messenger.sent();
        return sent.get(sent.size() - 1);
    }

    /**
     * Start-up must have created the AGConnect instance, and running onCreate again must keep that
     * same instance rather than make another; Umeng is expected to hold the configured key and
     * channel.
     */
    @Test
    public void startUpInitialisesAgConnectOnceAndPreInitialisesUmeng() {
        AGConnectInstance first = AGConnectInstance.getInstance();
        assertNotNull(first);
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertSame(first, AGConnectInstance.getInstance());
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.appKey);
        assertEquals("dangbei_market", UMConfigure.channel);
    }

    /**
     * All four plugins must be registered, and the audio focus channel must answer a known method
     * with success and an unknown one with notImplemented.
     */
    @Test
    public void configureFlutterEngineRegistersPluginsAndAudioFocusChannel() {
        PluginRegistry plugins = controller.get().getFlutterEngine().getPlugins();
        assertTrue(plugins.has(ByteSkeletonPlugin.class));
        assertTrue(plugins.has(algorithm.AlgorithmPlugin.class));
        assertTrue(plugins.has(bridge.BridgePlugin.class));
        assertTrue(plugins.has(audio.AudioPlugin.class));
        assertEquals("success", dart("audio_focus_control", "hasAudioFocus").kind);
        assertEquals("notImplemented", dart("audio_focus_control", "duck").kind);
    }

    /**
     * Pairs of requested mode and reported mode: "direct" gives direct_only, "compatible" gives
     * compatible_only, and both "AUTO" and an unknown value give direct_only while native support
     * is present. Each pass re-initialises the same engine, and getStatus must then agree.
     */
    @Test
    public void initializeRepliesWithTheModeChosen() {
        String[][] modes = {{"direct", "direct_only"}, {"compatible", "compatible_only"}, {"AUTO", "direct_only"}, {"sideways", "direct_only"}};
        for (String[] mode : modes) {
            Map<String, Object> reply = skeleton("initialize", "maxPoses", 2, "mode", mode[0]);
            assertEquals(mode[0], true, reply.get("success"));
            assertEquals(mode[0], mode[1], reply.get("mode"));
            assertNull(reply.get("error"));
            // timeMs comes back as a Long, never negative.
            assertTrue((Long) reply.get("timeMs") >= 0);
            assertEquals(mode[1], skeleton("getStatus").get("mode"));
        }
    }

    /**
     * With the shadow's native support switched off, an explicit direct request fails but still
     * reports direct_only with an error and leaves the plugin uninitialised. An initialize with no
     * mode falls back to compatible_only and succeeds.
     */
    @Test
    public void withoutNativeSupportDirectFailsAndAutoFallsBackToCompatible() {
        ShadowSkeletonJNIBridge.supported = false;
        try {
            Map<String, Object> direct = skeleton("initialize", "mode", "direct");
            assertEquals(false, direct.get("success"));
            assertEquals("direct_only", direct.get("mode"));
            assertNotNull(direct.get("error"));
            assertEquals(false, skeleton("getStatus").get("initialized"));

            Map<String, Object> auto = skeleton("initialize", "maxPoses", 3);
            assertEquals(true, auto.get("success"));
            assertEquals("compatible_only", auto.get("mode"));
            assertEquals(false, answer("byte_skeleton_plugin", "isDirectDetectionMode"));
        } finally {
            // The flag is static, so it is restored even on failure; otherwise later tests would
            // run without native support.
            ShadowSkeletonJNIBridge.supported = true;
        }
    }

    @Test
    public void statusDirectModeDestroyOrientationAndUnknownMethod() {
        // maxPoses is sent as 2.7 and reported as 2, so a fractional value is cut to a whole
        // number.
        skeleton("initialize", "maxPoses", 2.7, "mode", "direct");
        Map<String, Object> status = skeleton("getStatus");
        assertEquals(true, status.get("initialized"));
        assertEquals(2, status.get("maxPoses"));
        assertEquals(true, answer("byte_skeleton_plugin", "isDirectDetectionMode"));

        // destroy replies with a null value and resets the status to uninitialised, maxPoses 0 and
        // no direct mode.
        assertNull(answer("byte_skeleton_plugin", "destroy"));
        status = skeleton("getStatus");
        assertEquals(false, status.get("initialized"));
        assertEquals(0, status.get("maxPoses"));
        assertEquals(false, answer("byte_skeleton_plugin", "isDirectDetectionMode"));

        // Display rotation ROTATION_90 must be reported as 90 degrees; detectPose must be answered
        // with notImplemented.
        shadowOf(controller.get().getDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(90, answer("byte_skeleton_plugin", "getDeviceOrientation"));
        assertEquals("notImplemented", dart("byte_skeleton_plugin", "detectPose").kind);
    }

    @Test
    public void audioFocusCallsAndFocusChangesReachDart() {
        // requestFocus must return true and leave hasAudioFocus true.
        assertEquals(true, answer("audio_focus_control", "requestFocus"));
        assertEquals(true, answer("audio_focus_control", "hasAudioFocus"));

        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The listener is taken from the focus request the shadow recorded, so calling it acts
        // like the system changing focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // A transient loss must be sent to Dart with null arguments and must clear hasAudioFocus;
        // a later gain must be sent as well.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("audio_focus.onAudioFocusLostTransient(null)", lastSent());
        assertEquals(false, answer("audio_focus_control", "hasAudioFocus"));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("audio_focus.onAudioFocusGained(null)", lastSent());

        // abandonFocus must return true, clear hasAudioFocus and hand the request back to the
        // AudioManager, as the shadow records.
        assertEquals(true, answer("audio_focus_control", "abandonFocus"));
        assertEquals(false, answer("audio_focus_control", "hasAudioFocus"));
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void pauseAndResumeSendLifecycleEvents() {
        // Each lifecycle step must send its event on app_lifecycle, and it must be the newest
        // message.
        controller.pause();
        assertEquals("app_lifecycle.onPause(null)", lastSent());
        controller.resume();
        assertEquals("app_lifecycle.onResume(null)", lastSent());
    }
}
