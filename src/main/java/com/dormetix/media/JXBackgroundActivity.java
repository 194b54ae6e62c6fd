/*
 * Hosts the playback surface and splash image, picks the player that renders into it, and launches
 * JXUnityActivity once a surface exists. onCreate shares mainHandler with JXAppUtil and
 * JXMediaController, then a one-time layout listener computes a default 16:9 area and attaches the
 * first SurfaceView. When that surface is created, prepareVideoPlayer picks a hardware or fallback
 * player and a message launches JXUnityActivity; later surfaces are only handed to the existing
 * player. Messages with the WHAT_ codes can resize or rebuild the surface, hide the splash, switch
 * to the fallback player or end the process.
 */
package com.dormetix.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.dormetix.R;
import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.JXSPUtil;
import com.dormetix.utils.MediaCodecUtil;
import com.dormetix.utils.UnityLog;

public class JXBackgroundActivity extends Activity {
    private static final String TAG = "JXBackground";

    /**
     * Message codes handled by mainHandler, which onCreate hands to JXAppUtil and
     * JXMediaController.
     */
    public static final int WHAT_DESTROY = -1;
    public static final int WHAT_UPDATE_SURFACE = 0;
    public static final int WHAT_SETUP_SURFACE_LAYOUT = 4;
    public static final int WHAT_SWITCH_SOFT_PLAYER = 3;
    public static final int WHAT_LAUNCH_MAIN_ACTIVITY = 6;
    public static final int WHAT_HIDE_BG = 5;


    /**
     * Sent as msg.obj of WHAT_SETUP_SURFACE_LAYOUT; a zero width or height falls back to the
     * default layout.
     */
    public static class SurfaceLayoutParams {
        public int leftMargin;
        public int topMargin;
        public int width;
        public int height;
    }

    /**
     * Set on the first surface, or replaced by the fallback player on WHAT_SWITCH_SOFT_PLAYER;
     * also registered with JXMediaController.
     */
    private IMediaPlayer player;
    private ImageView bgImage;
    /**
     * Full-height, centered params computed once on the first layout pass and used whenever no
     * custom layout is set.
     */
    private FrameLayout.LayoutParams defaultLayoutParams = null;

    /**
     * Parcelable read from the "extra" key and passed on to JXUnityActivity; null if the starting
     * intent had none.
     */
    private Intent extraIntent = null;

    /**
     * Last custom layout; null means defaultLayoutParams, and it is kept across
     * WHAT_UPDATE_SURFACE rebuilds.
     */
    private FrameLayout.LayoutParams layoutParams = null;
    private SurfaceView playerView = null;
    private FrameLayout playerViewControlLayout = null;

    /**
     * Created with the activity on the main thread, so messages run there; returning false still
     * lets Handler.handleMessage run.
     */
    private final Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_DESTROY) {
                UnityLog.logd("start finish aff");
                // Finishes every activity of this task, then kills the process.
                finishAffinity();
                UnityLog.logd("start kill");
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (msg.what == WHAT_UPDATE_SURFACE) {
                setUpVideoView();
            } else if (msg.what == WHAT_SETUP_SURFACE_LAYOUT) {
                setUpVideoViewLayout((SurfaceLayoutParams)msg.obj);
            } else if (msg.what == WHAT_HIDE_BG) {
                if (null != bgImage) {
                    bgImage.setVisibility(View.GONE);            //隐藏该组件
                    // Nulling the reference turns repeated WHAT_HIDE_BG messages into no-ops.
                    bgImage = null;
                }
            }
            else if (msg.what == WHAT_SWITCH_SOFT_PLAYER){
                // msg.obj must be the SurfaceHolder to render into; the controller then gets
                // decoder type none and retries playback with this player.
                player = new JXIjkPlayer(mainHandler); //备用播放器
                player.updateSurface((SurfaceHolder)msg.obj);

                JXMediaController.Instance().SetMediaDecoderType(JXMediaController.NoneSupport);
                JXMediaController.Instance().SetMediaPlayer(player);
                JXMediaController.Instance().retryPlay();
            }
            else if(msg.what == WHAT_LAUNCH_MAIN_ACTIVITY)
            {
                launchMainActivity();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceManager.startActivityTrace(getClass().getName());
        //use multidex here
        MultiDex.install(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_background);

        // 获取焦点
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests music focus; the listener only logs changes.
        audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                UnityLog.logd("audio focus changed : "+focusChange);
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        JXSPUtil.Instance(this);

        JXAppUtil.Instance().InjectHandler(mainHandler);

        JXMediaController.Instance().SetMediaHandler(mainHandler);


        extraIntent = this.getIntent().getParcelableExtra("extra");

        playerViewControlLayout = findViewById(R.id.bg_view);
        bgImage = findViewById(R.id.splash_view);

        bgImage.setVisibility(View.VISIBLE);
        // Runs on every layout pass; the null check limits the work to the first one, when the
        // container size is known.
        playerViewControlLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (defaultLayoutParams == null)
                {
                    defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                    defaultLayoutParams.gravity = Gravity.CENTER;

                    // Unless the container is exactly 16:9, width becomes a 16:9 box at full
                    // height, centered. Example: 1920x1200 gives 1.6, so width is 16*1200/9 = 2133
                    // and extends past both edges; 1920x1080 keeps MATCH_PARENT.
                    float aspectRatio = (float) playerViewControlLayout.getWidth() / playerViewControlLayout.getHeight();
                    if (aspectRatio != (float) 16 / 9)
                    {
                        defaultLayoutParams.width = (int)(16f*playerViewControlLayout.getHeight()/9);
                        UnityLog.logi("resize width : "+defaultLayoutParams.width);
                    }

                    // Attaches the first SurfaceView; its surfaceCreated sets up the player and
                    // launches JXUnityActivity.
                    setUpVideoViewLayout(null);
                }
            }
        });

        AppInstrumentation.onActivityCreateEnd();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false without calling super keeps key events from reaching any view or
        // onKeyDown.
        return false;
        //这里返回false,表示事件不传下去了
    }

    private void setUpVideoViewLayout(SurfaceLayoutParams layoutParams){
        // Zero width or height counts as no custom layout; the result is stored in the field so
        // later rebuilds reuse it.
        if (layoutParams != null && layoutParams.width != 0 && layoutParams.height != 0) {
            this.layoutParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            this.layoutParams.leftMargin = layoutParams.leftMargin;
            this.layoutParams.topMargin = layoutParams.topMargin;
        } else {
            this.layoutParams = null;
        }
        setUpVideoView();
    }

    private void setUpVideoView() {
        // Removing before adding leaves a single SurfaceView in the container; the new view brings
        // a fresh surfaceCreated.
        clearOldPlayerView();//给surface层赋值一个新的
        attachNewPlayerView();
    }

    private void attachNewPlayerView()
    {
        playerView = new SurfaceView(this);
        playerView.setZOrderOnTop(true);
        playerView.setZOrderMediaOverlay(true);
        // The callback is added before the view is attached so surfaceCreated cannot be missed.
        playerView.getHolder().addCallback(new SurfaceCallback());
        if (layoutParams == null)
        {
            playerViewControlLayout.addView(playerView, defaultLayoutParams);
            UnityLog.logi("use default layout params");
        }
        else
        {
            playerViewControlLayout.addView(playerView, layoutParams);
            UnityLog.logi("use custom layout params");
        }
    }

    private void clearOldPlayerView(){
        if (playerView != null)
        {
            playerViewControlLayout.removeView(playerView);
            playerView = null;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            UnityLog.logd("surfaceCreated");

            // Only the first surface creates a player and launches JXUnityActivity; surfaces from
            // later rebuilds go to the current player.
            if (player == null)
            {
                prepareVideoPlayer(surfaceHolder);

                mainHandler.sendEmptyMessage(WHAT_LAUNCH_MAIN_ACTIVITY);
            }
            else
            {
                player.updateSurface(surfaceHolder);
            }

        }
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            UnityLog.logd("surfaceChanged : "+format+", "+width+", "+height);
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            UnityLog.logd("surfaceDestroyed");
        }
    }

    private void prepareVideoPlayer(SurfaceHolder surfaceHolder) {
        if (player != null) return;

        final JXMediaController mediaController = JXMediaController.Instance();
        // Hardware player if either decoder exists, reporting H.265 over H.264 when both do;
        // otherwise the fallback player with decoder type none.
        if (MediaCodecUtil.isH265DecoderSupport() || MediaCodecUtil.isH264DecoderSupport())
        {
            player = new JXMediaPlayer(this, mainHandler); //优先选择硬解码播放器
            mediaController.SetMediaDecoderType(MediaCodecUtil.isH265DecoderSupport() ? JXMediaController.H265Support : JXMediaController.H264Support);
        }
        else
        {
            player = new JXIjkPlayer(mainHandler); //备用播放器
            mediaController.SetMediaDecoderType(JXMediaController.NoneSupport);
        }
        player.updateSurface(surfaceHolder);
        mediaController.SetMediaPlayer(player);

        UnityLog.logi("update media player");

    }

    private void launchMainActivity() {
        Intent unityIntent = new Intent(this, JXUnityActivity.class);
        unityIntent.putExtra("extra", extraIntent);
        startActivity(unityIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//重写onKeyDown
        return false;
    }

    @Override
    protected void onRestart() {
        // Each lifecycle override brackets the super call with the instrumentation begin and end
        // hooks.
        AppInstrumentation.onActivityRestartBegin(getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }

    @Override
    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(getClass().getName());
        super.onResume();
        AppInstrumentation.onActivityResumeEnd();
    }

    @Override
    protected void onStart() {
        AppInstrumentation.onActivityStartBegin(getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }


}
