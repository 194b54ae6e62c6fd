// Start command of the Flutter shell. It runs MainApplication and MainActivity under Robolectric (their
// host here), plays the Dart side by sending the channel calls given in -Dstart.calls, and prints the
// replies and each call the Android side makes towards Dart. Calls are separated by ';', each
// "channel:method" or "channel:method:{key:value,...}" (whole numbers and true/false are typed):
//   mvn -B -o -q test -Dtest=FlutterStart -Dstart.calls="byte_skeleton_plugin:initialize:{maxPoses:2,mode:auto};audio_focus_control:requestFocus"
package com.dormetix.keepdance;

import com.huawei.agconnect.AGConnectInstance;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FlutterStart {
    /**
     * Index of the next sent message not yet printed, so each message prints exactly once across
     * calls.
     */
    private int printed;

    @Test
    public void start() {
        System.out.println("MainApplication: AGConnect " + (AGConnectInstance.getInstance() != null ? "initialised" : "not initialised")
                + ", Umeng pre-initialised with key " + UMConfigure.appKey + ", channel " + UMConfigure.channel);

        // Activities get a display-bound context, as on a device (ByteSkeletonPlugin reads the activity's display).
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PluginRegistry plugins = controller.get().getFlutterEngine().getPlugins();
        System.out.println("MainActivity: plugins " + (plugins.has(ByteSkeletonPlugin.class) ? "ByteSkeletonPlugin " : "")
                + (plugins.has(algorithm.AlgorithmPlugin.class) ? "AlgorithmPlugin " : "")
                + (plugins.has(bridge.BridgePlugin.class) ? "BridgePlugin " : "")
                + (plugins.has(audio.AudioPlugin.class) ? "AudioPlugin" : ""));
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        printSent(messenger.sent());

        // An unset property splits into one empty entry, which is skipped without a message.
        for (String spec : System.getProperty("start.calls", "").split(";")) {
            // Limit 3 keeps the colons inside the map together: "x:initialize:{maxPoses:2}" stays
            // three parts.
            String[] parts = spec.trim().split(":", 3);
            // A spec with no method name is reported and skipped, unless it is blank.
            if (parts.length < 2) {
                if (!spec.trim().isEmpty()) System.out.println("skipped (not channel:method[:{args}]): " + spec);
                continue;
            }
            // Without a map, the call carries null arguments.
            Object arguments = parts.length == 3 ? parseArguments(parts[2].trim()) : null;
            System.out.println("Dart -> " + parts[0] + "." + parts[1] + "(" + arguments + ")");
            // Printing sent messages after each call shows what the Android side sent towards Dart
            // in response to it.
            System.out.println("  reply: " + messenger.callFromDart(parts[0], new MethodCall(parts[1], arguments)));
            printSent(messenger.sent());
        }

        // Tearing down can send more messages, so they are printed once more.
        controller.pause().stop().destroy();
        printSent(messenger.sent());
    }

    private void printSent(List<String> sent) {
        for (; printed < sent.size(); printed++) {
            System.out.println("Android -> Dart: " + sent.get(printed));
        }
    }

    private static Map<String, Object> parseArguments(String text) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Strips one leading '{' and one trailing '}'; nested maps and commas inside values are
        // not supported.
        String body = text.replaceAll("^\\{|\\}$", "");
        for (String pair : Arrays.asList(body.split(","))) {
            String[] kv = pair.split(":", 2);
            // Entries with no ':' are dropped.
            if (kv.length < 2) continue;
            String value = kv[1].trim();
            // "maxPoses:2" gives Integer 2, "on:true" Boolean true, "mode:auto" the String auto;
            // "1.5" stays a String, and digits beyond int range throw NumberFormatException.
            arguments.put(kv[0].trim(), value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        return arguments;
    }
}
