/*
 * Prepares the process at startup and reports when the app leaves the foreground. onCreate
 * installs the crash handler, then instantiates each class in MODULESLIST by reflection and calls
 * init on those implementing ApplicationBase. A lifecycle callback tracks activities that have
 * resumed and not yet stopped. When the last one stops, the app exits if no stop listener is set
 * and Unity never initialized the media controller; otherwise it hands JXMediaController's stop
 * listener a background notice through JXAppUtil.
 */
package com.dormetix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.dormetix.media.JXBackgroundActivity;
import com.dormetix.media.JXMediaController;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.UnityLog;

import java.util.HashSet;
import java.util.List;

public class UnityApplication extends Application {

    // 多Module化需要有Application的初始化操作
    private static final String[] MODULESLIST = new String[]{
            "com.lgh.test.UVCModule",
    };

    /**
     * Hash codes of activities that have resumed and not yet stopped; empty means none is in the
     * foreground.
     */
    private final HashSet<Integer> activityIds = new HashSet<>();

    /**
     * Entries that fail to load or instantiate are printed and skipped, so later modules still
     * initialize; instances not implementing ApplicationBase are ignored.
     */
    private void modulesApplicationInit() {
        final int length = MODULESLIST.length;
        for (int i = 0; i < length; i++) {
            final String moduleClass = MODULESLIST[i];
            try {
                final Class<?> clazz = Class.forName(moduleClass);
                final Object module = clazz.newInstance();
                if (module instanceof ApplicationBase) {
                    ((ApplicationBase)module).init(this);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        AppInstrumentation.attachBaseContextBegin(context);     // 性能监控代码
        super.attachBaseContext(context);
        // Installed after super.attachBaseContext, since MultiDex needs the base context before
        // classes from secondary dex files can load.
        MultiDex.install(this);
        AppInstrumentation.attachBaseContextEnd();              // 性能监控代码
    }

    @Override
    public void onCreate() {
        AppInstrumentation.applicationCreateBegin(getApplicationContext());// 性能监控代码
        super.onCreate();

        MultiDex.install(this);
        // Instance() builds the singleton, whose constructor makes it the default uncaught handler
        // and chains to the previous one; doing this before module init lets it see crashes there.
        UnityCrashHandler.Instance();// 注册为默认的异常处理器
        modulesApplicationInit();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                final int hashCode = activity.hashCode();
                activityIds.add(hashCode);
                UnityLog.logd("resume activity id : " + hashCode);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                final int hashCode = activity.hashCode();
                activityIds.remove(hashCode);
                UnityLog.logd("stopped activity id : " + hashCode);
                UnityLog.logd("has activity foreground ? " + activityIds.size());

                // Zero means the app went to the background, e.g. A resumed (1), B resumed (2), A
                // stopped (1), B stopped (0).
                if (activityIds.size() == 0) {
                    // The listener is read once and captured by the runnable, so a listener
                    // cleared later still gets this notification.
                    final JXMediaController.OnActivityStopListener onActivityStopListener = JXMediaController.Instance().getOnActivityStopListener();
                    UnityLog.logd("has listener ? " + (onActivityStopListener != null));
                    // Without a listener, the app exits only when Unity has not initialized the
                    // controller; otherwise nothing is notified.
                    if (onActivityStopListener == null) {
                        if (!JXMediaController.Instance().initFromUnity) {
                            UnityLog.logd("unity not init, self exit" );
                            // 直接退出 无unity 界面
                            JXAppUtil.Instance().Exit();
                        }
                        return;
                    }
                    JXAppUtil.Instance().executeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            notifyAppEnterBackground(onActivityStopListener);
                        }
                    });
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        AppInstrumentation.applicationCreateEnd();
    }

    /**
     * Reads the first running task's top activity; an empty task list makes get(0) throw.
     */
    private String getTopActivity() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        return runningTaskInfos.get(0).topActivity.getClassName();
    }

    /**
     * The listener always receives JXBackgroundActivity's simple name, not the activity that
     * actually stopped.
     */
    private void notifyAppEnterBackground(JXMediaController.OnActivityStopListener onActivityStopListener) {
        if (onActivityStopListener != null) {
            UnityLog.logi("enter background");
            onActivityStopListener.onActivityStop(JXBackgroundActivity.class.getSimpleName());
        }
    }
}
