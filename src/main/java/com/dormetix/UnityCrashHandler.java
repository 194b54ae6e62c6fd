package com.dormetix;

import com.dormetix.utils.UnityLog;

public class UnityCrashHandler implements Thread.UncaughtExceptionHandler{
    private static final UnityCrashHandler sInstance = new UnityCrashHandler();
    private CrashListener crashListener = null;
    /**
     * Captured at class load, before the constructor replaces it, so it holds the handler that was
     * previously installed.
     */
    private final Thread.UncaughtExceptionHandler mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static UnityCrashHandler Instance() {
        return sInstance;
    }

    public void setCrashListener(CrashListener crashListener) {
        this.crashListener = crashListener;
    }

    private UnityCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        UnityLog.logd("uncaughtException : " + e);
        // The listener fires at most once; it is cleared after the first crash, and a null
        // throwable is ignored. The previously installed handler then gets every crash.
        if (e != null && crashListener != null) {
            crashListener.onCameraPreviewCrash(e.toString());
            crashListener = null;
        }
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(t, e);
        }
    }

    public interface CrashListener {
        void onCameraPreviewCrash(String crashData);
    }
}
