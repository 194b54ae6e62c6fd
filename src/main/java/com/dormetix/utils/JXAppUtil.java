/*
 * Keeps one shared instance holding a fixed pool of six worker threads and an optional Handler
 * that the media activity injects. Callers submit work through executeRunnable. Exit shuts the
 * pool down, posts WHAT_DESTROY to the injected handler if there is one, and clears the singleton,
 * so the next Instance call builds a new instance with a new pool.
 */
package com.dormetix.utils;

import android.os.Handler;

import com.dormetix.media.JXBackgroundActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JXAppUtil {

    public Handler mediaActivityHandler = null;

    /**
     * 创建线程池
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 0,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static JXAppUtil instance;

    private JXAppUtil() {
    }

    public static JXAppUtil Instance() {
        if (instance == null) {
            instance = new JXAppUtil();
        }
        return instance;
    }

    public void InjectHandler(Handler mediaActivityHandler) {
        this.mediaActivityHandler = mediaActivityHandler;
    }

    /**
     * 传入Runnable 执行线程池
     */
    public void executeRunnable(Runnable runnable) {
        // Once Exit has shut the pool down, a task sent through a reference kept from before is
        // rejected by the executor's default policy with RejectedExecutionException.
        executor.execute(runnable);
    }

    public void Exit() {
        executor.shutdown();
        // 安全退出
        if (mediaActivityHandler != null) {
            mediaActivityHandler.obtainMessage(JXBackgroundActivity.WHAT_DESTROY).sendToTarget();
        }
        instance = null;
    }
}
