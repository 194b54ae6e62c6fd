/*
 * Keeps one controller that passes playback calls to a pluggable IMediaPlayer and also downloads
 * URLs into a cache directory in the background. When playing, it picks a finished local cache
 * file, a proxy caching URL or the raw URL. Init sets the cache directory, starts the download
 * library and builds the proxy cache server that pre-cached play and Stop rely on. StartCache
 * binds a URL and listener, trims storage, adds a download task that writes a ".uid" file, and
 * polls its progress once a second on a HandlerThread. Success or failure is posted through
 * JXAppUtil and ends in StopCache, which quits polling, stops the task and clears the binding.
 * Only one download task and one playing URL are tracked at a time, and layout or background
 * requests go as messages to the handler given to SetMediaHandler.
 */
package com.dormetix.media;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.media.videocache.HttpProxyCacheServer;
import com.dormetix.media.videocache.JXFileNameGenerator;
import com.dormetix.media.videocache.XConfig;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.UnityLog;
import com.dormetix.utils.Utils4Unity;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class JXMediaController {

    /**
     * Subfolder that Init appends to the activity's external cache directory.
     */
    private static final String CACHE_DIR_NAME = "media";

    /**
     * Created on demand by Instance and set back to null by Destroy, so getInstance returns null
     * before the first Instance call and after Destroy.
     */
    private static JXMediaController instance = null;
    private IMediaPlayer iMediaPlayer;
    private Handler mainActivityHandler;
    /**
     * Bit flags: H264Support is 1 and H265Support is 2, so both together are 3. In this class the
     * value is only stored and read back through GetMediaDecoderType.
     */
    private int support;
    public static final int NoneSupport = 0;
    public static final int H264Support = 1;
    public static final int H265Support = 1 << 1;


    public interface OnPlayerInfoListener {
        void onPlayerInfo(int what, String info);

        void onPlayerError(int errorCode, String errorMessage);
    }

    /**
     * Public field that SetOnPlayerInfoListener also sets.
     */
    public OnPlayerInfoListener onPlayerInfoListener;

    private JXMediaController() {
    }

    /**
     * Creates the controller on first use; a controller created after Destroy needs Init and a new
     * player again.
     */
    public static JXMediaController Instance() {
        if (instance == null) {
            instance = new JXMediaController();
        }
        return instance;
    }

    /**
     * Unlike Instance, this never creates the controller and may return null.
     */
    public static JXMediaController getInstance() {
        return instance;
    }

    /**
     * 设置Player实例
     */
    public void SetMediaPlayer(IMediaPlayer player) {
        this.iMediaPlayer = player;
    }

    /**
     * 设置Handler（本类会发送message给这个handler）
     */
    public void SetMediaHandler(Handler handler) {
        this.mainActivityHandler = handler;
    }

    /**
     * Replays the current mediaPlayUri without pre-caching. After a pre-cached start, that field
     * already holds the proxy URL, so the retry plays the proxy URL and looks up the cache file
     * under the proxy URL's name.
     */
    public void retryPlay() {
        if (mediaPlayUri != null) {
            play();
        }
    }

    /**
     * 设置是否支持硬解
     *
     * @param support NoneSupport / H264Support / H265Support
     */
    public void SetMediaDecoderType(int support) {
        this.support = support;
    }

    /**
     * cacheDirPath comes from Init or SetCacheDirPathWithLimit, whichever ran last. cacheFileName
     * and cacheUrl describe the bound download; bind sets them and unBind clears them.
     */
    private String cacheDirPath;
    private String cacheFileName;
    private String cacheUrl;

    private DownloadTaskWrapper downloadTaskWrapper;
    /**
     * 存储限制占用大小作用条件
     */
    private boolean isInternalDir = false;

    /**
     * Call order matters. Init overwrites any directory set earlier but keeps the earlier size
     * limit for the proxy. The proxy's directory and size are fixed here, so a later
     * SetCacheDirPathWithLimit changes only the downloader's directory and trimming.
     */
    public void Init(Activity currentActivity) {
        if (currentActivity == null) {
            UnityLog.logi("activity is null, cannot init");
            return;
        }
        UnityLog.logd("Environment External State : " + Environment.getExternalStorageState() + ", mounted : " + Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        UnityLog.logd("Environment External : " + Environment.getExternalStorageDirectory() + ", state : " + Environment.getExternalStorageState());

        // The directory is appended as a string, so the result is "<external cache dir>/media".
        cacheDirPath = currentActivity.getExternalCacheDir() + File.separator + CACHE_DIR_NAME;
        XLTaskHelper.init(currentActivity.getApplicationContext());
        // The size is in bytes; the default limit of 1024 MB gives 1024 * 1024 * 1024 =
        // 1073741824.
        proxyCacheServer = new HttpProxyCacheServer.Builder(currentActivity)
                .maxCacheSize(1024 * 1024 * cacheSizeLimitMB)
                .fileNameGenerator(new JXFileNameGenerator())
                .cacheDirectory(new File(cacheDirPath)).build();
        UnityLog.logi("init success");
        initFromUnity = true;
    }

    private HttpProxyCacheServer proxyCacheServer;

    private HandlerThread monitorThread;
    /**
     * -1 means no download task is active. StartCache refuses to start while this holds any other
     * value.
     */
    private long taskId = INVALID_DOWNLOAD_TASK_ID;
    private static final int INVALID_DOWNLOAD_TASK_ID = -1;
    private Handler monitorHandler;

    /**
     * Both values are in megabytes and are passed to every storage trim.
     */
    private int cacheSizeLimitMB = 1024;
    private int deviceProtectSizeMB = 200;

    /**
     * 设置存储限制占用大小作用条件
     *
     * @param cacheDir            cache storage path
     * @param limitMB             limit size by mb
     * @param isInternalStorage   is internal storage
     * @param deviceProtectSizeMB device protect storage size when user set storage limit
     */
    public void SetCacheDirPathWithLimit(String cacheDir,
                                         int limitMB,
                                         boolean isInternalStorage,
                                         int deviceProtectSizeMB) {

        // The path, limit, storage flag and protect size are stored even when the trim below is
        // skipped.
        if (cacheDir == null) {
            UnityLog.logi("cache path cannot be null");
            return;
        }
        this.cacheDirPath = cacheDir;
        this.cacheSizeLimitMB = limitMB;
        this.isInternalDir = isInternalStorage;
        this.deviceProtectSizeMB = deviceProtectSizeMB;
        // A negative limit skips only this immediate trim; trimStorageSize still passes the stored
        // negative limit on each StartCache.
        if (limitMB >= 0) {
            Utils4Unity.trimSizeIfNeeded(Utils4Unity.getLruListFiles(new File(cacheDirPath)),
                    cacheSizeLimitMB, isInternalDir, deviceProtectSizeMB);
        }
        UnityLog.logd("set cache path : " + cacheDirPath + ", limit : " + limitMB);
    }

    private String mediaPlayUri = null;
    private String mediaOriUri = null;
    public boolean initFromUnity = false;

    /**
     * Does nothing if no handler is set; otherwise asks the activity to refresh its surface.
     */
    public void ClearDraw() {
        UnityLog.logi("call clearDraw");
        if (mainActivityHandler == null) {
            return;
        }
        mainActivityHandler.obtainMessage(JXBackgroundActivity.WHAT_UPDATE_SURFACE).sendToTarget();
    }

    /**
     * Remembers the file name computed for each URL that getCacheFile has seen, so the digest runs
     * once per URL until Destroy clears the map.
     */
    private HashMap<String, String> cacheUrlNames = new HashMap<>();
    private HashMap<String, Boolean> booleanAttrs = new HashMap<>();

    public void SetBoolAttr(String attr, boolean value) {
        booleanAttrs.put(attr, value);
    }

    /**
     * Keys that were never set read as false.
     */
    public boolean GetBoolAttr(String attr) {
        if (booleanAttrs.containsKey(attr)) {
            return booleanAttrs.get(attr);
        }
        return false;
    }

    /* -------------------------------------------Cache Resource Methods-------------------------------------------------*/

    /**
     * 监听缓存的后台线程开始下载文件
     *
     * @param url      要缓存目标的路径
     * @param listener 结果回调
     */
    public void StartCache(String url, OnCacheDownloadListener listener) {
        // Each early return below is silent: the listener is not called for a null URL, a task
        // that is already running, or a missing cache directory.
        if (url == null) {
            return;
        }
        if (taskId != INVALID_DOWNLOAD_TASK_ID) {
            return;
        }
        if (listener == null) {
            return;
        }
        UnityLog.logd("enter startCache");
        if (cacheDirPath == null) {
            return;
        }

        // Binding comes first because checkCacheFileExist and createDownloadTask both use
        // cacheFileName and cacheUrl.
        bind(url, listener);
        if (checkCacheFileExist()) {
            UnityLog.logd("cache already complete");
            // A file under the final name is already complete, so the listener gets 100% and
            // completion with no download.
            notifyDownloadComplete(false);
            return;
        }
        // Trimming before the download adds the new file to a directory that is already within the
        // limit.
        trimStorageSize();
        if (createDownloadTask()) {
            monitorDownloadState();
        } else {
            notifyDownloadComplete(true);
        }

        UnityLog.logd("leave startCache");
    }

    /**
     * Polls the task once a second on a dedicated looper thread, reporting progress, handling
     * stalls and finishing at 100%.
     */
    private void monitorDownloadState() {

        UnityLog.logd("start monitorDownloadState");

        monitorThread = new HandlerThread("monitor-download");
        monitorThread.start();

        monitorHandler = new Handler(monitorThread.getLooper()) {
            // The wrapper is created on the first poll and replaced after a retry. missCount
            // counts consecutive polls with no speed and is reset by any poll that shows progress.
            private DownloadTaskWrapper downloadTaskWrapper;
            private int missCount = 0;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each poll reads the outer taskId, so a task re-created by retryDownload is
                // picked up on the next poll.
                if (downloadTaskWrapper == null) {
                    downloadTaskWrapper = new DownloadTaskWrapper();
                }
                downloadTaskWrapper.updateTask(taskId);
                float percent = downloadTaskWrapper.percent();
                // At 100% the temporary ".uid" file must be renamed into place. If it is missing
                // or cannot be renamed, the download is reported as failed.
                if (percent >= 100) {
                    UnityLog.logd("notifyComplete : " + percent);
                    notifyDownloadComplete(!renameFile());
                } else {
                    long downloadSpeed = downloadTaskWrapper.downloadSpeed();
                    if (downloadSpeed <= 0) {
                        retryDownload();
                    } else {
                        missCount = 0;
                        long remain = downloadTaskWrapper.remainTime();
                        // The next poll is scheduled only while a listener is bound; after
                        // StopCache clears it, polling ends.
                        if (onCacheDownloadListener != null) {
                            onCacheDownloadListener.onCacheDownloading(percent, Utils4Unity.convertFileSize(downloadSpeed), remain, downloadSpeed);
                            monitorHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }

                }
            }

            private boolean renameFile() {
                // The download is written under a ".uid" suffix. checkCacheFileExist and
                // getCacheFile therefore only ever see finished files under the final name.
                File completedFile = new File(cacheDirPath, cacheFileName + ".uid");
                UnityLog.logd("completedFile");
                if (completedFile.exists()) {
                    File completed = new File(cacheDirPath, cacheFileName);
                    boolean renamed = completedFile.renameTo(completed);
                    UnityLog.logd("rename file result : " + renamed);
                    UnityLog.logd("set last modify time : " + completed.setLastModified(System.currentTimeMillis()));
                    SystemClock.sleep(10);
                    return renamed;
                }
                return false;
            }

            // Example with no progress at all: polls 1 and 2 raise missCount to 1 and 2. Poll 3
            // re-creates the task and waits 2 s. Polls 4 to 6 bring missCount to 6, and poll 7,
            // about 8 s after start, reports failure.
            private void retryDownload() {
                missCount++;
                // missCount is not reset by a retry, so a re-created task gets only four more
                // stalled polls before the error.
                if (missCount == 3) {
                    if (createDownloadTask()) {
                        UnityLog.logd("retry download");
                        downloadTaskWrapper = new DownloadTaskWrapper();
                        monitorHandler.sendEmptyMessageDelayed(0, 2000);
                        return;
                    }
                }
                // If re-creating the task fails at poll 3, the code falls through to here and
                // keeps polling once a second until poll 7.
                if (missCount == 7) {
                    UnityLog.logd("download error");
                    notifyDownloadComplete(true);
                } else {
                    monitorHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
        monitorHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Both outcomes run on JXAppUtil's executor. They tear down the cache job through StopCache
     * before calling the listener.
     */
    private void notifyDownloadComplete(final boolean fail) {
        Runnable runnable = fail ? new Runnable() {
            @Override
            public void run() {
                UnityLog.logd("notify download error");
                // The listener is copied first because StopCache calls unBind, which sets the
                // field to null.
                OnCacheDownloadListener onCacheDownloadListener = JXMediaController.this.onCacheDownloadListener;
                StopCache(cacheUrl);
                if (onCacheDownloadListener == null) {
                    return;
                }
                onCacheDownloadListener.onDownloadError();
            }
        } : new Runnable() {
            @Override
            public void run() {
                UnityLog.logd("notify download complete");
                OnCacheDownloadListener onCacheDownloadListener = JXMediaController.this.onCacheDownloadListener;
                StopCache(cacheUrl);
                if (onCacheDownloadListener == null) {
                    return;
                }
                // A final 100% progress report with zero speed and remaining time -1 comes just
                // before the completion callback.
                onCacheDownloadListener.onCacheDownloading(100, "0 M/s", -1, 0);
                onCacheDownloadListener.onCacheDownloadComplete();
            }
        };

        JXAppUtil.Instance().executeRunnable(runnable);
    }

    /**
     * bind params to variable
     */
    private void bind(String url, OnCacheDownloadListener listener) {
        UnityLog.logd("enter bind");
        this.cacheUrl = url;
        this.onCacheDownloadListener = listener;
        cacheFileName = getCacheFileName(url);
        UnityLog.logd("leave bind : " + cacheFileName);
    }

    /**
     * unbind the sustain data
     */
    private void unBind() {
        UnityLog.logd("enter unBind");
        cacheUrl = null;
        onCacheDownloadListener = null;
        cacheFileName = null;
    }

    /**
     * Stopping any earlier task first means a retry replaces the old task instead of running
     * beside it. The file is written as cacheFileName plus ".uid", and only an id above zero
     * counts as success.
     */
    private boolean createDownloadTask() {

        stopDownloadTask();

        taskId = XLTaskHelper.instance().addThunderTask(cacheUrl, cacheDirPath, cacheFileName + ".uid");
        UnityLog.logd("add download task : " + taskId);
        return taskId > 0;
    }

    /**
     * Resetting taskId to -1 allows StartCache to start a new download.
     */
    private void stopDownloadTask() {
        if (taskId != INVALID_DOWNLOAD_TASK_ID) {
            XLTaskHelper.instance().stopTask(taskId);
            taskId = INVALID_DOWNLOAD_TASK_ID;
            UnityLog.logd("stop download");
        }
    }

    /**
     * HandlerThread.quit ends the looper and drops delayed poll messages that have not run yet.
     */
    private void quitMonitorThread() {
        if (monitorThread != null) {
            monitorThread.quit();
            monitorThread = null;
            UnityLog.logd("quit monitor thread");
        }
    }

    private void trimStorageSize() {
        Utils4Unity.trimSizeIfNeeded(Utils4Unity.getLruListFiles(new File(cacheDirPath)), cacheSizeLimitMB, isInternalDir, deviceProtectSizeMB);
    }

    /**
     * Any exception counts as not cached.
     */
    private boolean checkCacheFileExist() {
        boolean result = false;
        try {
            result = new File(cacheDirPath, cacheFileName).exists();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The url argument is not read. Calling this with nothing running is harmless, which lets
     * Destroy call it unconditionally.
     */
    public void StopCache(String url) {
        UnityLog.logd("enter stopCache");
        quitMonitorThread();
        stopDownloadTask();
        unBind();
        UnityLog.logd("leave stopCache");
    }

    /**
     * 开始播放视频
     *
     * @param url 要播放的视频url
     */
    public void Start(String url, boolean preCache, float preCacheRatio) {
        // A call is ignored until a player is set, and while a URL is already playing; Stop must
        // run first.
        if (iMediaPlayer == null) {
            UnityLog.logi("player is null , and cannot start play");
            return;
        }
        if (mediaPlayUri != null) {
            return;
        }

        if (url != null) {
            this.mediaPlayUri = url;
            play(preCache, preCacheRatio);
        }
    }

    /**
     * A finished file under the final name takes priority over any network source.
     */
    private void play(boolean preCache, float preCacheRatio) {
        // Raises the calling thread's priority, not a player thread's.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        File localCacheFile = getCacheFile(mediaPlayUri);
        if (localCacheFile.exists()) {
            UnityLog.logi("start play l");
            iMediaPlayer.play(localCacheFile.getAbsolutePath());
        } else {
            // Only a ratio strictly between 0 and 1 enables the proxy; for example 0.3 does, while
            // 0 or 1 plays the raw URL. The ratio is written to the shared XConfig singleton.
            if (preCache && (preCacheRatio > 0 && preCacheRatio < 1)) {
                XConfig.Instance().preCacheRatio = preCacheRatio;
                // The original URL is kept so Stop can shut down the proxy cache for it.
                mediaOriUri = mediaPlayUri;
                mediaPlayUri = proxyCacheServer.getProxyUrl(mediaPlayUri);
                UnityLog.logd("create video cache : " + mediaPlayUri);
            }
            UnityLog.logi("start play u");
            iMediaPlayer.play(mediaPlayUri);
        }
    }

    private void play() {
        play(false, 0);
    }

    /**
     * Only files under the final name count, so a download still writing its ".uid" file reports
     * false.
     */
    public boolean IsVideoCached(String url) {
        if (this.cacheDirPath == null) {
            UnityLog.logi("no cache dir");
            return false;
        }
        return getCacheFile(url).exists();
    }

    /**
     * Only the name is remembered; the directory is read from cacheDirPath on each call, so
     * changing the directory changes the returned path.
     */
    private File getCacheFile(String url) {
        String cacheFileName = cacheUrlNames.get(url);
        if (cacheFileName == null) {
            cacheFileName = getCacheFileName(url);
            cacheUrlNames.put(url, cacheFileName);
        }
        return new File(cacheDirPath, cacheFileName);
    }

    /**
     * The MD5-based name maps the same URL to the same file across runs.
     */
    private String getCacheFileName(String url) {
        String fileName = null;
        try {
            fileName = Utils4Unity.EncoderByMd5(url);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback name: the decimal string of the URL's hashCode.
            fileName = String.valueOf(url.hashCode());
        }
        return fileName;
    }

    public void Stop() {
        Stop(false);
    }

    /**
     * needDrawBG is passed on to the player's stopPlay.
     */
    public void Stop(boolean needDrawBG) {
        if (iMediaPlayer == null) {
            return;
        }
        if (mediaPlayUri == null) {
            return;
        }
        // The proxy is shut down before mediaPlayUri is cleared, and Destroy calls this before
        // shutting down proxyCacheServer, so the proxy still exists here.
        if (mediaOriUri != null) {
            proxyCacheServer.stopCacheAndShutdown(mediaOriUri);
            mediaOriUri = null;
        }
        // Clearing mediaPlayUri allows the next Start call to go ahead.
        synchronized (this) {
            mediaPlayUri = null;
        }
        iMediaPlayer.stopPlay(needDrawBG);
    }

    /**
     * This and the delegates below do nothing when no player is set. The getters then return 0,
     * and GetPlayerState returns -1.
     */
    public void SetVolumn(float left, float right) {
        if (iMediaPlayer == null) {
            return;
        }
        iMediaPlayer.setVolumn(left, right);
    }

    public void SetRepeat(boolean isRepeat) {
        if (iMediaPlayer == null) {
            return;
        }
        iMediaPlayer.setRepeat(isRepeat);
    }

    public void SeekPosition(int position) {
        if (iMediaPlayer == null) {
            return;
        }
        iMediaPlayer.seekPosition(position);
    }

    public void Pause() {
        if (iMediaPlayer == null) {
            return;
        }
        iMediaPlayer.pause();
    }

    public void Resume() {
        if (iMediaPlayer == null) {
            return;
        }
        iMediaPlayer.resume();
    }

    public long GetCurrentPosition() {
        if (iMediaPlayer == null) {
            return 0;
        }
        return iMediaPlayer.getCurrentPosition();
    }

    public long GetDuration() {
        if (iMediaPlayer == null) {
            return 0;
        }
        return iMediaPlayer.getDuration();
    }

    public int GetPlayerState() {
        if (iMediaPlayer == null) {
            return -1;
        }
        return iMediaPlayer.getState();
    }

    public void SetSpeed(float speed) {
        if (iMediaPlayer == null) {
            UnityLog.logi("player is null, set speed fail");
            return;
        }
        iMediaPlayer.setSpeed(speed);
    }

    /**
     * Only JXMediaPlayer supports this; other IMediaPlayer implementations ignore the call.
     */
    public void SwitchSoftDecode() {
        if (iMediaPlayer == null) {
            UnityLog.logi("player is null, set speed fail");
            return;
        }
        if (iMediaPlayer instanceof JXMediaPlayer) {

            ((JXMediaPlayer)iMediaPlayer).SwitchSoftDecode();
        }
    }

    /**
     * Order matters: playback stops first, while the proxy still exists, then the cache job, the
     * player and the proxy are released.
     */
    public void Destroy() {
        UnityLog.logi("call destroy");
        // Stop() passes false, so no background is requested when tearing down.
        Stop();
        StopCache(null);
        if (iMediaPlayer != null) {
            iMediaPlayer.destroy();
            iMediaPlayer = null;
        }
        if (proxyCacheServer != null) {
            proxyCacheServer.shutdown();
            proxyCacheServer = null;
        }
        this.onUsbFlashStateListener = null;
        // After this, Instance builds a new controller that needs Init, a player and a handler
        // again.
        instance = null;
        cacheUrlNames.clear();
        UnityLog.logi("destroy end");
    }

    public void SetOnUsbFlashStateChangeListener(OnUsbFlashStateChangeListener listener) {
        this.onUsbFlashStateListener = listener;
    }

    /**
     * Returns without doing anything when the context or listener is missing, or when no USB path
     * is found.
     */
    public void DetectUSBMediaPaths(Context context) {
        if (context == null || onUsbFlashStateListener == null) {
            return;
        }
        final ArrayList<String> usbPaths = Utils4Unity.DetectUsbPaths(context);
        if (usbPaths.size() > 0) {
            // onMounted is called on the calling thread with the paths. The file scan runs
            // afterwards on JXAppUtil's executor.
            onUsbFlashStateListener.onMounted(usbPaths);
            // onMountedData receives a map from each USB path to the files under it that match
            // Utils4Unity.movieTypes.
            JXAppUtil.Instance().executeRunnable(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, ArrayList<String>> mediaPathsAll = new HashMap<>();
                    for (String path : usbPaths) {
                        mediaPathsAll.put(path, Utils4Unity.getAllFilePaths(path, Utils4Unity.movieTypes));
                    }
                    onUsbFlashStateListener.onMountedData(mediaPathsAll);
                }
            });
        }
    }


    /**
     * Returns the flags last given to SetMediaDecoderType, or 0 (NoneSupport) if never set.
     */
    public int GetMediaDecoderType() {
        return support;
    }

    public void HideBG() {
        if (mainActivityHandler == null) {
            return;
        }
        mainActivityHandler.sendEmptyMessage(JXBackgroundActivity.WHAT_HIDE_BG);
    }


    /**
     * One object is reused for every layout message, so a later SetUpLayout changes the object
     * that an unprocessed earlier message still holds.
     */
    private JXBackgroundActivity.SurfaceLayoutParams mediaLayoutParams;

    public void SetUpLayout(int width, int height, int left, int top) {
        if (mainActivityHandler == null) {
            return;
        }
        if (mediaLayoutParams == null) {
            mediaLayoutParams = new JXBackgroundActivity.SurfaceLayoutParams();
        }
        mediaLayoutParams.width = width;
        mediaLayoutParams.height = height;
        mediaLayoutParams.leftMargin = left;
        mediaLayoutParams.topMargin = top;
        // The layout goes to the activity's handler as the message object; nothing happens without
        // a handler.
        mainActivityHandler.obtainMessage(JXBackgroundActivity.WHAT_SETUP_SURFACE_LAYOUT, mediaLayoutParams).sendToTarget();
    }

    private OnActivityStopListener onActivityStopListener;

    public void SetOnActivityStopListener(OnActivityStopListener listener) {
        this.onActivityStopListener = listener;
        UnityLog.logd("set stopped listener ? " + (this.onActivityStopListener != null));
    }

    public OnActivityStopListener getOnActivityStopListener() {
        return this.onActivityStopListener;
    }

    private OnCacheDownloadListener onCacheDownloadListener;

    public void SetOnPlayerInfoListener(OnPlayerInfoListener listener) {
        this.onPlayerInfoListener = listener;
    }

    public interface OnActivityStopListener {
        void onActivityStop(String uri);
    }

    public interface OnCacheDownloadListener {
        void onCacheDownloading(float percent, String speed, long remain, long downloadSpeed);

        void onDownloadError();

        void onCacheDownloadComplete();
    }

    public interface OnUsbFlashStateChangeListener {
        void onMounted(ArrayList<String> paths);

        void onMountedData(HashMap<String, ArrayList<String>> mediaPathsAll);

        void onUnmounted(String paths);
    }

    public OnUsbFlashStateChangeListener onUsbFlashStateListener = null;

    /**
     * Holds the latest task snapshot from the download library and turns it into MB, percent,
     * speed and remaining time for the monitor.
     */
    private static final class DownloadTaskWrapper {
        XLTaskInfo taskInfo = null;

        /**
         * Ids of zero or below leave the previous snapshot in place.
         */
        void updateTask(long taskId) {
            if (taskId > 0) {
                taskInfo = XLTaskHelper.instance().getTaskInfo(taskId);
            }
        }

        /**
         * Both sizes are returned in MB, or -1 when there is no snapshot yet.
         */
        double downloadSize() {
            if (taskInfo == null) {
                return -1d;
            }
            return (float) taskInfo.mDownloadSize / 1024f / 1024f;
        }

        double fileSize() {
            if (taskInfo == null) {
                return -1d;
            }
            return (float) taskInfo.mFileSize / 1024f / 1024f;
        }

        float percent() {
            // Without task info or a known file size the download has no percent yet: 0.
            double percent = fileSize() > 0 ? downloadSize() / fileSize() * 100 : 0;
            percent = percent >= 0 ? percent : 0;

            // Rounds to two decimals; for example 40 MB of 120 MB gives 33.333…, then 3333.33 is
            // rounded to 3333, giving 33.33.
            return Math.round(percent * 100) / 100f;
        }

        /**
         * No snapshot reads as speed 0, which the monitor counts as a stalled poll.
         */
        long downloadSpeed() {
            if (taskInfo == null) {
                return 0;
            }
            return taskInfo.mDownloadSpeed;
        }

        /**
         * Uses raw byte counts with integer division; for example 100000000 bytes left at 2000000
         * per unit of speed gives 50. The monitor calls this only after a positive speed, which
         * implies a snapshot exists.
         */
        long remainTime() {
            return taskInfo.mDownloadSpeed > 0 ? ((taskInfo.mFileSize - taskInfo.mDownloadSize) / taskInfo.mDownloadSpeed) : -1;
        }
    }
}
