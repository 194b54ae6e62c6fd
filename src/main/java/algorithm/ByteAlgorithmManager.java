package algorithm;

import android.content.Context;
import android.util.Log;

import com.dormetix.keepdance.camera.SkeletonJNIBridge;

import java.util.Locale;

/**
 * The process-wide set-up of the pose algorithm: whether it is initialised, the detection mode
 * chosen and the pose limit. Direct detection rests on the native SkeletonJNIBridge; AUTO takes it
 * when the bridge is supported and falls back to the compatible mode otherwise.
 */
public final class ByteAlgorithmManager {
    private static final String TAG = "ByteAlgorithmManager";
    /**
     * Volatile so the double-checked locking below hands other threads a fully built instance.
     */
    private static volatile ByteAlgorithmManager instance;

    private boolean initialized;
    private InitMode currentMode = InitMode.AUTO;
    private int maxPoses;
    private String lastError;

    public enum InitMode {
        DIRECT_ONLY, COMPATIBLE_ONLY, AUTO
    }

    public static final class InitResult {
        public final boolean success;
        public final InitMode mode;
        public final String error;
        public final long timeMs;

        public InitResult(boolean success, InitMode mode, String error, long timeMs) {
            this.success = success;
            this.mode = mode;
            this.error = error;
            this.timeMs = timeMs;
        }
    }

    private ByteAlgorithmManager() {
    }

    public static ByteAlgorithmManager getInstance() {
        if (instance == null) {
            synchronized (ByteAlgorithmManager.class) {
                if (instance == null) {
                    instance = new ByteAlgorithmManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialises for up to maxPoses poses in the given mode, releasing an earlier set-up first.
     * The result names the mode chosen (never AUTO).
     */
    public synchronized InitResult initialize(Context context, int maxPoses, InitMode mode) {
        long start = System.nanoTime();
        // A second initialize releases the native set-up first, so a DIRECT_ONLY run is released
        // before the mode may change.
        if (initialized) {
            destroy(context);
        }
        boolean nativeSupported = SkeletonJNIBridge.isSupported();
        InitMode chosen = mode;
        if (mode == InitMode.AUTO) {
            chosen = nativeSupported ? InitMode.DIRECT_ONLY : InitMode.COMPATIBLE_ONLY;
        }
        String error = null;
        // Only an explicit DIRECT_ONLY request can fail; AUTO has already fallen back to
        // COMPATIBLE_ONLY when the bridge is unsupported.
        if (chosen == InitMode.DIRECT_ONLY && !nativeSupported) {
            error = "skeleton_jni_bridge is not loaded or not supported on this device";
        }
        // While not initialised, mode and maxPoses are always AUTO and 0. destroy resets them, so
        // a failed call leaves them that way.
        initialized = error == null;
        lastError = error;
        if (initialized) {
            currentMode = chosen;
            this.maxPoses = maxPoses;
        }
        // Truncated to whole milliseconds: 2_900_000 ns gives 2 ms.
        long timeMs = (System.nanoTime() - start) / 1_000_000L;
        Log.i(TAG, "initialize " + mode + " -> " + chosen + (error == null ? "" : " failed: " + error) + " (" + timeMs + " ms)");
        return new InitResult(initialized, chosen, error, timeMs);
    }

    public synchronized void destroy(Context context) {
        if (!initialized) {
            return;
        }
        // Only the direct mode holds native state to release.
        if (currentMode == InitMode.DIRECT_ONLY) {
            SkeletonJNIBridge.release();
        }
        initialized = false;
        currentMode = InitMode.AUTO;
        maxPoses = 0;
        Log.i(TAG, "destroyed");
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** The mode in use; AUTO while not initialised. */
    public synchronized InitMode getCurrentMode() {
        return currentMode;
    }

    public synchronized int getMaxPoses() {
        return maxPoses;
    }

    /**
     * lastError is set by every initialize and kept through destroy, so this still shows the last
     * failure.
     */
    public synchronized String getStatusInfo() {
        if (!initialized) {
            return "not initialized" + (lastError == null ? "" : ": " + lastError);
        }
        // The bridge is asked again here, not taken from the value seen at initialise.
        return "initialized: mode=" + currentMode.name().toLowerCase(Locale.ROOT) + ", maxPoses=" + maxPoses
                + ", nativeBridge=" + (SkeletonJNIBridge.isSupported() ? "supported" : "unsupported");
    }
}
