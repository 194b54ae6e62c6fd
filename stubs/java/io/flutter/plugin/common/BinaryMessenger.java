// Stand-in for Flutter's BinaryMessenger (the host engine, not served). No Dart runs here: a call the
// Dart side would make is routed by channel name to that channel's handler, and each call the Android
// side makes towards Dart is kept, so a start command or a test can play the Dart side.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<String> sent = new ArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, MethodCall call) {
        String line = channel + "." + call.method + "(" + call.arguments + ")";
        Log.i("BinaryMessenger", "to Dart: " + line);
        sent.add(line);
    }

    /** A call from the Dart side; the reply holds what the handler answered. */
    public Reply callFromDart(String channel, MethodCall call) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.kind = "no handler";
        } else {
            handler.onMethodCall(call, reply);
        }
        return reply;
    }

    /** The calls the Android side made towards Dart, oldest first, as "channel.method(arguments)". */
    public List<String> sent() {
        return sent;
    }

    public static final class Reply implements MethodChannel.Result {
        /** "success", "notImplemented", "no handler", or null while unanswered. */
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return "success".equals(kind) ? "success " + value : String.valueOf(kind);
        }
    }
}
