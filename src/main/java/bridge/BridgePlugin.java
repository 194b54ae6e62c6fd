package bridge;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered on the engine by MainActivity. Nothing here names a channel for it, so it opens none:
 * it only notes when it is attached to and detached from the engine.
 */
public final class BridgePlugin implements FlutterPlugin {
    private static final String TAG = "BridgePlugin";

    /**
     * Only logs here; the binding is not kept, so detaching has nothing to release.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Log.i(TAG, "attached to engine");
    }

    /**
     * Nothing was registered on attach, so nothing is torn down here.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.i(TAG, "detached from engine");
    }
}
