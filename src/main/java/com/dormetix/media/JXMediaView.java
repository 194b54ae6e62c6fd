/*
 * Plays a video beneath an activity's window content and runs a separate whole-file download into
 * the playback cache, all through one shared instance. Init must come first: it clears the cache
 * folder, starts a background handler thread, builds the local caching proxy and has the UI thread
 * insert a surface view into the window. Start and Stop run playback on that view, optionally
 * through the proxy, while media player callbacks move a state enum that gates volume, seek, pause
 * and position queries. The handler thread polls the playback position every 20 ms and the
 * download progress every second. Destroy tears all of this down and arms a process kill on the
 * next activity stop.
 */
package com.dormetix.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dormetix.media.videocache.CacheListener;
import com.dormetix.media.videocache.HttpProxyCacheServer;
import com.dormetix.media.videocache.StorageUtils;
import com.dormetix.media.videocache.XConfig;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.util.Locale;

public class JXMediaView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, Application.ActivityLifecycleCallbacks {
    public static final String TAG = "Unity/ImiMediaView";

    /**
     * What codes for the handler thread: a self-repeating 20 ms poll that records the playback
     * position, and a one-second poll of the download task.
     */
    private static final int MSG_GET_SEEK_POSITION = 0;
    private static final int MSG_CACHE_PERCENT = 1;

    private static final String TEMP_POSTFIX = ".temp";



    /**
     * Ordinals matter: GetPlayerState returns them, and the range checks below treat LOADING
     * through COMPLETE (above INIT, below ERROR) as the states in which the media player may be
     * queried or controlled.
     */
    private enum PLAYERSTATE{
        NONE,
        INIT,
        LOADING,
        PLAYING,
        PAUSE,
        COMPLETE,
        ERROR,
        DESTROY
    }


    private static JXMediaView instance = null;
    /**
     * True for a network stream. It picks between the proxy and the raw url in Start, and between
     * setVideoURI and setVideoPath when playback begins.
     */
    private boolean isNet = false;
    //记录播放位置
    private int seekPosition = 0;

    private String mediaUri = null;
    /**
     * What the view actually plays: the proxy url or mediaUri itself. Non-null means a Start is
     * active; Stop clears it under the instance lock, and every control method checks it.
     */
    private String mediaProxyUri = null;

    /**
     * Set only by DestroyResource; the next onActivityStopped then kills the process and clears
     * it.
     */
    private boolean realDestroy = false;

    /**
     * True after a successful Pause until Resume. It keeps the player paused after a re-prepare
     * seek, after buffering ends and on activity resume.
     */
    private boolean needResume = false;

    private PLAYERSTATE playerCurrState = PLAYERSTATE.NONE;

    private FrameLayout.LayoutParams layoutParams = null;
    private ViewGroup decorView = null;

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private Activity activityUnity = null;
    private OnCacheDownloadListener cacheDownloadListener = null;
    private JXVideoView videoView = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Download task id from XLTaskHelper; -1 means no task, and StartCache takes a new url only
     * while it is -1 and no listener is held.
     */
    private long taskId = -1;

    private HttpProxyCacheServer httpProxyCacheServer = null;

    /**
     * Runs on the UI thread from Init. On API 26 and up the window's first child is taken out and
     * re-added at index 1, so the video surface sits at index 0 beneath it with its z-order set on
     * top. Older versions just append the surface with z-order not on top. Both paths fill the
     * parent.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            decorView = (ViewGroup)activityUnity.getWindow().getDecorView();
            videoView = new JXVideoView(activityUnity);
            videoView.getHolder().addCallback(JXMediaView.this);

            videoView.setOnCompletionListener(JXMediaView.this);
            videoView.setOnPreparedListener(JXMediaView.this);
            videoView.setOnErrorListener(JXMediaView.this);
            videoView.setOnInfoListener(JXMediaView.this);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                videoView.setZOrderOnTop(true);
                videoView.setZOrderMediaOverlay(false);
                ViewGroup unityView = (ViewGroup)(decorView.getChildAt(0));
                decorView.removeView(unityView);
                decorView.addView(videoView, 0, layoutParams);
                decorView.addView(unityView, 1, layoutParams);
            }
            else{
                videoView.setZOrderOnTop(false);
                videoView.setZOrderMediaOverlay(false);
                decorView.addView(videoView, layoutParams);
            }
            Log.d(TAG, "-----------  initRunnable");
        }
    };

    /**
     * Runs on the UI thread after Start has set mediaProxyUri; a network stream or proxy url is
     * parsed as a Uri, while a local file is passed as a path.
     */
    private Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if(isNet){
                Uri uri = Uri.parse(mediaProxyUri);
                videoView.setVideoURI(uri);
            }
            else {
                videoView.setVideoPath(mediaProxyUri);
            }

        }
    };

    /**
     * Stops the current view and replaces it with a new one carrying the same callbacks and
     * layout, so the next Start plays on a fresh surface.
     */
    private Runnable stopPlayRunnable = new Runnable() {
        @Override
        public void run() {
            videoView.stopPlayback();
            decorView.removeView(videoView);
            videoView = new JXVideoView(activityUnity);
            videoView.getHolder().addCallback(JXMediaView.this);

            videoView.setOnCompletionListener(JXMediaView.this);
            videoView.setOnPreparedListener(JXMediaView.this);
            videoView.setOnErrorListener(JXMediaView.this);
            videoView.setOnInfoListener(JXMediaView.this);

            //重新播放还要设置回来
            // The same layering as initRunnable: from API 26 on, the surface goes back under the
            // content at index 0; on older versions it is appended.
            videoView.setZOrderOnTop(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            videoView.setZOrderMediaOverlay(false);
            // An index of -1 makes addView append the view after the existing children.
            decorView.addView(videoView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0 : -1, layoutParams);
        }
    };

    private Runnable destroyViewRunnable = new Runnable() {
        @Override
        public void run() {
            // initRunnable takes the window's first child as Unity's content, so a new Init finds it again
            decorView.removeView(videoView);
        }
    };


    private CacheListener cacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File file, String url, int percentsAvailable) {

            OnCacheDownloadListener listener = cacheDownloadListener;
        }
    };

    /**
     * Private, so instances come only from Instance(); the object does nothing until Init.
     */
    private JXMediaView(){
        Log.d(TAG, "----------- ImiMediaView");
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marks a usable surface; INIT is the lower bound that the control methods compare
        // against.
        playerCurrState = PLAYERSTATE.INIT;
        Log.d(TAG, "----------- IjkMediaView surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "----------- IjkMediaView surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "----------- IjkMediaView surfaceDestroyed ");
    }

    @Override
    public void onCompletion(MediaPlayer player) {

        playerCurrState = PLAYERSTATE.COMPLETE;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is known only from this callback, so volume, seek, pause, resume and
        // the queries all fail before the first prepare.
        mediaPlayer = player;
        if(mediaPlayer == null){
            return;
        }
        //seek
        if(seekPosition == 0){
            mediaPlayer.start();
            playerCurrState = PLAYERSTATE.PLAYING;
        }
        else if(seekPosition > 0){
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.start();
                    if(playerCurrState != PLAYERSTATE.PAUSE && !needResume){
                        playerCurrState = PLAYERSTATE.PLAYING;
                    }
                    else{
                        mp.pause();
                    }
                }
            });
            mediaPlayer.seekTo(seekPosition);
            Log.i(TAG, "onPrepared: seek position " + seekPosition + "," + playerCurrState);
        }
        // Starts the 20 ms position poll unless one is already queued, so repeated prepares do not
        // stack pollers.
        if(!handler.hasMessages(MSG_GET_SEEK_POSITION)){
            handler.sendEmptyMessage(MSG_GET_SEEK_POSITION);
        }
        Log.i(TAG, "onPrepared: ");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Stops the position poll, so seekPosition keeps the last value read before the error.
        if (handler != null && handler.hasMessages(MSG_GET_SEEK_POSITION)) {
            handler.removeMessages(MSG_GET_SEEK_POSITION);
        }
        playerCurrState = PLAYERSTATE.ERROR;
        // The connectivity check only adds a log line; the state is ERROR either way.
        if(!isNetworkAvalible(activityUnity)){
            Log.i(TAG, "onError: 网络没有连接..............");
        }
        Log.i(TAG, "onError: " + what);
        //吞掉onCompletion事件
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        // Buffering moves the state to LOADING and back; returning false reports the info event as
        // not handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            playerCurrState = PLAYERSTATE.LOADING;
        }else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
            // After buffering, a caller's pause wins over playing.
            if(needResume){
                playerCurrState = PLAYERSTATE.PAUSE;
            }
            else{
                playerCurrState = PLAYERSTATE.PLAYING;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Playback is restarted on resume only if some position was recorded and the caller has not
        // paused it. A stream that never started is left alone.
        if(seekPosition > 0 && !needResume){
            videoView.start();
            Log.i(TAG, "onActivityResumed: " + seekPosition);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //停止获取播放位置
        if (handler != null && handler.hasMessages(MSG_GET_SEEK_POSITION)) {
            // Only the next onPrepared restarts the poll, so seekPosition keeps the position from
            // when the activity paused.
            handler.removeMessages(MSG_GET_SEEK_POSITION);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Destroy leaves this object registered for lifecycle callbacks, so the first activity
        // stop after it ends the whole process.
        if(realDestroy){
            Log.i(TAG, "onActivityStopped: " + realDestroy + "," + activity.getLocalClassName());
            realDestroy = false;
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    //Handler
    private void handleMediaViewMsg(Message msg) {
        //当播放器播放时返回当前的播放位置
        switch (msg.what) {
            // Runs on the handler thread every 20 ms. The read happens under the instance lock, so
            // Stop, which clears mediaProxyUri under the same lock, cannot race it. Rescheduling
            // checks handler under the lock too, so the loop ends after DestroyResource.
            case MSG_GET_SEEK_POSITION:
                synchronized (this){
                    if(playerCurrState.ordinal() > PLAYERSTATE.INIT.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                        if(mediaProxyUri != null){
                            seekPosition = mediaPlayer.getCurrentPosition();
                        }
                    }
                    //loading和player状态都需要获取
                    if(handler != null){
                        handler.sendEmptyMessageDelayed(MSG_GET_SEEK_POSITION, 20);
                    }
                }

                break;
            case MSG_CACHE_PERCENT:
                // Runs once a second for the active download. Nothing reschedules when the
                // listener or the task info is missing, which ends the poll.
                if(taskId != -1){
                    XLTaskInfo taskInfo = XLTaskHelper.instance().getTaskInfo(taskId);
                    // Read once: StopCache may clear the field from another thread meanwhile.
                    OnCacheDownloadListener listener = cacheDownloadListener;
                    if(listener != null){
                        if(taskInfo != null){
                            long leftTime = -1;
                            // Remaining bytes divided by speed, with integer division: (10,000,000
                            // - 4,000,000) / 2,000,000 = 3. It stays -1 when speed is zero.
                            if(taskInfo.mDownloadSpeed > 0){
                                leftTime = (taskInfo.mFileSize - taskInfo.mDownloadSize)/taskInfo.mDownloadSpeed;
                            }
                            double downloadedMb = taskInfo.mDownloadSize / 1024.f / 1024.f;
                            double fileSizeMb = taskInfo.mFileSize / 1024.f / 1024.f;
                            // Percent with two decimals: 5,242,880 of 10,485,760 bytes gives 0.5 *
                            // 10000 = 5000, which is rounded and divided by 100 to give 50.0. Only
                            // an exact 100.0 ends the poll.
                            float percent = Math.round(downloadedMb / fileSizeMb * 100.0 * 100) / 100.0f;
                            listener.onCacheDownloading(percent, convertFileSize(taskInfo.mDownloadSpeed), leftTime);
                            if(percent == 100.f){
                                //400096.temp ,要去除.temp
                                String filename = (String)msg.obj;
                                File downloadedFile = new File(httpProxyCacheServer.getCacheDirPath(), filename);
                                // Drops the suffix added in StartCache, so clip.mp4.temp becomes
                                // clip.mp4 in the same directory.
                                String rawFilename = (downloadedFile.getName().substring(0, downloadedFile.getName().length() - TEMP_POSTFIX.length()));
                                downloadedFile.renameTo(new File(downloadedFile.getParentFile(), rawFilename));
                                // After completion, taskId and the listener stay set, so StopCache
                                // must run before StartCache accepts another url.
                                listener.onCacheDownloadComplete();
                            }
                            else{
                                handler.sendMessageDelayed(handler.obtainMessage(MSG_CACHE_PERCENT, msg.obj), 1000);
                            }
                        }
                    }
                }
                break;
            default:break;
        }
    }


    /**
     * Formats a bytes-per-second rate in binary units: 1,572,864 gives 1.5 M/s, 157,286,400 gives
     * 150 M/s because values over 100 drop the decimal, and 512 gives 512 B/s.
     */
    public static String convertFileSize(long size) {
        if (size >= 1073741824L)
            return String.format(Locale.getDefault(), "%.1f GB/s", (float) size / 1073741824L);
        if (size >= 1048576L) {
            float newSize = (float) size / 1048576L;
            return String.format(newSize > 100 ? "%.0f M/s" : "%.1f M/s", newSize);
        }
        if (size >= 1024L) {
            float newSize = (float) size / 1024L;
            return String.format(newSize > 100 ? "%.0f K/s" : "%.1f K/s", newSize);
        }
        return String.format(Locale.getDefault(), "%d B/s", size);
    }
    /*
     * Public APIs supply Unity
     */
    public static JXMediaView Instance(){
        // Lazy creation without synchronisation. Once DestroyResource clears instance, the next
        // call builds a new object that needs Init again.
        if(instance == null){
            instance = new JXMediaView();
        }
        return instance;
    }
    public void Init(Activity activity){
        Init(activity, null);
    }

    public void Init(Activity activity, OnCacheDownloadListener onCacheDownloadListener){

        // A null activity leaves everything uninitialised. Start and Stop then return early
        // because videoView stays null.
        if(activity == null){
            return;
        }

        //初始化时删除缓存目录
        File cacheFile = new File(StorageUtils.getCacheDirectory(activity, true), "video-cache");
        // Deletion is recursive, so nested folders go too.
        deleteDir(cacheFile.getAbsolutePath());
        activityUnity = activity;
        activityUnity.getApplication().registerActivityLifecycleCallbacks(this);
        // The proxy cache is capped at 1024 * 1024 * 1024 = 1,073,741,824 bytes.
        httpProxyCacheServer = new HttpProxyCacheServer.Builder(activityUnity)
                .maxCacheSize(1024L * 1024 * 1024)
                .build();
        // Both polls run on this background thread, not on the UI thread, and handleMessage
        // forwards each message to handleMediaViewMsg.
        handlerThread = new HandlerThread("ImiMediaView2");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMediaViewMsg(msg);
            }
        };
        // The download helper must be initialised before StartCache can add tasks.
        XLTaskHelper.init(activityUnity.getApplicationContext());
        // View creation has to run on the UI thread. Until it does, videoView is null and Start
        // returns early.
        activityUnity.runOnUiThread(initRunnable);
        Log.d(TAG, "----------- ImiMediaView Init");
    }

    public void StartCache(String url, OnCacheDownloadListener onCacheDownloadListener){

        // Only one download runs at a time; further calls are ignored until StopCache.
        if(cacheDownloadListener != null || taskId != -1){
            return;
        }
        // An already cached url reports completion at once, without storing the listener or
        // starting a task.
        if(httpProxyCacheServer.isCached(url)){
            onCacheDownloadListener.onCacheDownloadComplete();
            return;
        }
        String cacheFileName = getCacheFileName(url) + TEMP_POSTFIX;
        taskId = XLTaskHelper.instance().addThunderTask(url, httpProxyCacheServer.getCacheDirPath(), cacheFileName);
        // The listener is kept only for a created task, so a url with no task leaves StartCache free.
        if(taskId != -1){
            cacheDownloadListener = onCacheDownloadListener;
            handler.obtainMessage(MSG_CACHE_PERCENT, cacheFileName).sendToTarget();
        }
    }

    private String getCacheFileName(String url) {
        // A url with no slash is returned whole.
        int splitIndex = url.lastIndexOf('/');
        if(splitIndex != -1){
            url = url.substring(splitIndex + 1) ;
        }
        return url;
    }

    public void StopCache(String url){
        // Does nothing unless a task and its listener are both held.
        if(cacheDownloadListener != null && taskId != -1){
            XLTaskHelper.instance().stopTask(taskId);
            taskId = -1;
            cacheDownloadListener = null;
            if (handler != null) {
                // a new StartCache then starts the only poll
                handler.removeMessages(MSG_CACHE_PERCENT);
            }
        }

    }

    public void Start(String mediaUri, boolean isNet, float preCacheRatio) {

        // initRunnable sets videoView on the UI thread, so a Start right after Init may arrive
        // before the view exists and be dropped.
        if (videoView == null) {
            Log.i(TAG, "Start: imiVideoView == null");
            return;
        }

        // A second Start is ignored until Stop clears mediaProxyUri.
        if(mediaProxyUri != null){
            return;
        }

        this.mediaUri = mediaUri;
        this.isNet = isNet;
        // The ratio is kept in the shared XConfig instance, and Stop resets it to 0.
        XConfig.Instance().preCacheRatio = preCacheRatio;
        //网络视频在开启预缓存时使用代理url
        if (XConfig.Instance().preCacheRatio <= 0 || httpProxyCacheServer == null || !this.isNet) {
            // The proxy is used only when the ratio is above 0, the proxy exists and the source is
            // a network stream. Ratio 0.3 with isNet true goes through getProxyUrl, while ratio 0
            // plays the raw url.
            mediaProxyUri = this.mediaUri;
        } else {
            httpProxyCacheServer.registerCacheListener(cacheListener, this.mediaUri);
            mediaProxyUri = httpProxyCacheServer.getProxyUrl(this.mediaUri);
        }
        activityUnity.runOnUiThread(startPlayRunnable);
        Log.d(TAG, "----------- ImiMediaView Start Play " + (httpProxyCacheServer == null));
    }

    public void Stop(){

        if (videoView == null) {
            return;
        }

        if(mediaProxyUri == null){
            return;
        }

        // Stopping the poll before clearing the uri keeps seekPosition from being read again.
        if (handler.hasMessages(MSG_GET_SEEK_POSITION)) {
            //停止获取播放位置
            handler.removeMessages(MSG_GET_SEEK_POSITION);
        }

        synchronized (this){
            // Cleared under the lock the poll holds, so a poll in progress finishes first and
            // later polls skip the read.
            mediaProxyUri = null;
        }

        if (httpProxyCacheServer != null) {
            // Ends the proxy's caching for this url before its listener is detached.
            httpProxyCacheServer.stopCacheAndShutdown(mediaUri);
            httpProxyCacheServer.unregisterCacheListener(cacheListener, mediaUri);
        }

        //重置
        XConfig.Instance().preCacheRatio = 0.f;

        // Every per-playback field returns to its starting value, including seekPosition, so the
        // next prepare starts from zero instead of seeking.
        mediaUri = null;
        isNet = false;
        needResume = false;
        seekPosition = 0;
        playerCurrState = PLAYERSTATE.NONE;

        // View teardown and replacement happen on the UI thread.
        activityUnity.runOnUiThread(stopPlayRunnable);

        Log.d(TAG, "----------- IjkMediaView Stop Play ------");
    }


    public void SetVolumn(float leftVol, float rightVol) {
        // Stop does not clear mediaPlayer, so the mediaProxyUri check is what rejects calls
        // between Stop and the next Start.
        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- SetVolumn : falied");
            return;
        }

        synchronized (this){
            //加载状态可以设置声音
            if(playerCurrState.ordinal() > PLAYERSTATE.INIT.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                mediaPlayer.setVolume(leftVol, rightVol);
            }
        }

        Log.d(TAG, "----------- SetVolumn : " + leftVol + ","+ rightVol);
    }

    public void SeekPosition(int milSeconds) {
        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- SeekPosition : falied");
            return;
        }
        synchronized (this){
            // Milliseconds, passed straight to the player, and only in LOADING through COMPLETE.
            if(playerCurrState.ordinal() > PLAYERSTATE.INIT.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                if(mediaProxyUri != null){
                    mediaPlayer.seekTo(milSeconds);
                }
            }
        }
        Log.d(TAG, "----------- SeekPosition ");
    }

    public void Pause() {
        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- Pause : falied");
            return;
        }
        // A repeat Pause returns before touching the player.
        if(playerCurrState == PLAYERSTATE.PAUSE){
            return;
        }
        synchronized (this){
            // Narrower than the other checks: pausing needs PLAYING or COMPLETE, so a Pause during
            // LOADING is ignored and needResume stays false.
            if(playerCurrState.ordinal() > PLAYERSTATE.LOADING.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                if(mediaProxyUri != null){
                    mediaPlayer.pause();
                    needResume = true;
                    playerCurrState = PLAYERSTATE.PAUSE;
                }
            }
        }

        Log.d(TAG, "----------- Pause ");
    }

    public void Resume(){

        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- Resume : falied");
            return;
        }
        synchronized (this){
            // Only an earlier successful Pause enables Resume; otherwise the call does nothing.
            if(needResume){
                if(mediaProxyUri != null){
                    mediaPlayer.start();
                    needResume = false;
                    playerCurrState = PLAYERSTATE.PLAYING;
                }
            }
        }

        Log.d(TAG, "----------- Resume ");
    }



    /**
     * Milliseconds from the player, or -1 when there is no prepared player, no active Start, or
     * the state lies outside LOADING through COMPLETE.
     */
    public long GetCurrentPosition(){
        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- GetCurrentPosition : falied");
            return -1;
        }

        long seek = -1;
        synchronized (this){
            if(playerCurrState.ordinal() > PLAYERSTATE.INIT.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                if(mediaProxyUri != null){
                    seek = mediaPlayer.getCurrentPosition();
                }
            }
        }
        return seek;
    }

    /**
     * Same rules and the same -1 result as GetCurrentPosition.
     */
    public long GetDuration(){
        if(mediaPlayer == null || mediaProxyUri == null){
            Log.d(TAG, "----------- getDuration : falied");
            return -1;
        }

        long dur = -1;
        synchronized (this){
            if(playerCurrState.ordinal() > PLAYERSTATE.INIT.ordinal() && playerCurrState.ordinal() < PLAYERSTATE.ERROR.ordinal()){
                if(mediaProxyUri != null){
                    dur = mediaPlayer.getDuration();
                }
            }
        }
        return dur;
    }

    /**
     * The enum ordinal: NONE 0, INIT 1, LOADING 2, PLAYING 3, PAUSE 4, COMPLETE 5, ERROR 6,
     * DESTROY 7.
     */
    public int GetPlayerState(){

        return playerCurrState.ordinal();
    }

    public void Destroy(){
        DestroyResource();
    }

    /*
     * release资源
     *
     */
    public void DestroyResource() {

        // Done under the instance lock, so a running poll sees handler as null and stops
        // rescheduling.
        if(handler != null){
            synchronized (this){
                if (handler.hasMessages(MSG_GET_SEEK_POSITION)) {
                    handler.removeMessages(MSG_GET_SEEK_POSITION);
                    // seekPosition is zeroed only when a poll was still queued.
                    seekPosition = 0;
                }

                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
        }

        if (httpProxyCacheServer != null) {
            httpProxyCacheServer.shutdown();
            httpProxyCacheServer = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
            // stopPlayback runs on the calling thread; removing the view is posted to the UI
            // thread.
            activityUnity.runOnUiThread(destroyViewRunnable);
        }
        // realDestroy arms the process kill in onActivityStopped; clearing instance makes
        // Instance() build a new object.
        realDestroy = true;
        mediaPlayer = null;
        instance = null;
        playerCurrState = PLAYERSTATE.DESTROY;
        Log.d(TAG, "----------- ImiMediaView Destroy : " + realDestroy);
    }

    private static void deleteDir(String dstPath){
        File dir = new File(dstPath);
        deleteDirWithFile(dir);
    }

    private static void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()){
            return;
        }
        // Files are deleted first and subfolders recursed into, since a directory is deleted only
        // once it is empty.
        for (File file : dir.listFiles()) {
            if (file.isFile()){
                file.delete(); // 删除所有文件
            }
            else if (file.isDirectory()){
                deleteDirWithFile(file); // 递规的方式删除文件夹
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * 判断网络是否连接
     * @param context
     * @return
     */
    public boolean isNetworkAvalible(Context context)
    {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);// 获取网络连接管理的对象

        if (connectivity == null)
        {
            return false;// 如果为空，则表示当前没有网络

        } else
        {
            // True when any network reports CONNECTED; a null manager or array counts as offline.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();



            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {// 判断当前是否网络已经连接
                        return true;// 如果网络已经连接，则返回Ture
                    }
                }
            }
        }
        return false;
    }
    /**
     * Progress calls come from the handler thread: percent from 0 to 100 with two decimals, a
     * formatted speed, and leftTime, which is -1 when speed is zero. Completion may also come
     * directly on StartCache's calling thread.
     */
    public interface OnCacheDownloadListener {
        void onCacheDownloading(float percent, String speed, long leftTime);
        void onCacheDownloadComplete();
    }
}
