/*
 * Wraps an IjkMediaPlayer behind the IMediaPlayer interface and keeps a coarse playback state in
 * ePlayerState. updateSurface must supply a holder before play will do anything. play then builds
 * the player, registers this object for its prepared, info, completion and error callbacks, and
 * starts asynchronous preparation. Speed and looping requested before playback are held in fields
 * and applied in onPrepared, which also starts the player. After that, callbacks move the state,
 * and stopPlay releases the player so that a later play builds a new one.
 */
package com.dormetix.media;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.view.SurfaceHolder;

import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.UnityLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class JXIjkPlayer implements IMediaPlayer, IjkMediaPlayer.OnPreparedListener, IjkMediaPlayer.OnInfoListener
        , IjkMediaPlayer.OnCompletionListener, IjkMediaPlayer.OnErrorListener {

    /**
     * No initialiser sets surfaceHolder, so it is still null when this runs and the state starts
     * at NONE until updateSurface supplies a holder.
     */
    public JXIjkPlayer(Handler handler) {
        UnityLog.logd("enter ijk_player");
        this.handler = handler;
        ePlayerState = surfaceHolder != null ? INIT : NONE;
        UnityLog.logd("leave ijk_player : " + (surfaceHolder != null));
    }

    private IjkMediaPlayer ijkMediaPlayer = null;
    private SurfaceHolder surfaceHolder;
    private String mediaUri;
    /**
     * Holds one of the IMediaPlayer state constants, written mostly by the player callbacks.
     * setSpeed, setRepeat, seekPosition and the position and duration getters reach the player
     * only while it equals PLAYING.
     */
    private int ePlayerState = NONE;
    private Handler handler = null;
    /**
     * Pending rate and looping flag, stored while not PLAYING and applied in onPrepared. stopPlay
     * resets speed to 1.0 but leaves repeat as it was.
     */
    private float speed = 1.0f;
    private boolean repeat = false;

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void play(String mediaUrl) {
        // A second play while a player exists is only logged, so stopPlay must run first to load a
        // different source. Nothing is built without a surface either.
        if (null == ijkMediaPlayer && surfaceHolder != null) {
            ijkMediaPlayer = new IjkMediaPlayer();
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            ijkMediaPlayer.setOnPreparedListener(this);
            ijkMediaPlayer.setOnCompletionListener(this);
            ijkMediaPlayer.setOnInfoListener(this);
            ijkMediaPlayer.setOnErrorListener(this);
            // Listeners and display are attached before preparation starts, so the prepared
            // callback cannot arrive before this object is registered.
            ijkMediaPlayer.setDisplay(surfaceHolder);
            try {
                ijkMediaPlayer.setDataSource(mediaUrl);
                // prepareAsync returns at once, and playback begins only when onPrepared calls
                // start.
                ijkMediaPlayer.prepareAsync();
                this.mediaUri = mediaUrl;
                UnityLog.logd("i prepare play");
            } catch (IOException e) {
                e.printStackTrace();
                // The player that failed stays in ijkMediaPlayer, so further play calls only log
                // until stopPlay clears it.
                ePlayerState = ERROR;
            }
        } else {
            UnityLog.logi("cannot play without i or s");
        }
    }

    @Override
    public void pause() {
        if (ijkMediaPlayer == null) {
            return;
        }
        // Pausing a player that is not playing changes nothing, and the state is then left as it
        // was.
        if (ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.pause();
            ePlayerState = PAUSE;
            UnityLog.logd("i pause play");
        }
    }

    @Override
    public void resume() {
        if (ijkMediaPlayer == null) {
            return;
        }
        // Starts any player that is not playing, whatever the reason, and marks the state PLAYING.
        if (!ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.start();
            ePlayerState = PLAYING;
            UnityLog.logd("i resume play");
        }
    }

    @Override
    public void stopPlay(boolean exit) {
        UnityLog.logd("enter stop play");
        if (ijkMediaPlayer == null) {
            return;
        }
        ijkMediaPlayer.stop();
        // The native player is released and the field cleared, so the next play builds a fresh one
        // and the other calls return early.
        ijkMediaPlayer.release();
        ijkMediaPlayer = null;
        ePlayerState = NONE;
        speed = 1.0f;
        UnityLog.logi("stop play");
    }

    private void clearDraw() {
        if (surfaceHolder == null) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.WHITE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        } catch (Exception e) {
            // ignored, the canvas is still posted below
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void setVolumn(float left, float right) {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void setSpeed(float speed) {
        UnityLog.logi("setSpeed : " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) + "," + ePlayerState + "," + speed);
        // While PLAYING the rate goes straight to the player and the stored speed is left
        // unchanged. Otherwise it is stored, e.g. setSpeed(1.5f) before play is applied once
        // preparation ends.
        if (ePlayerState == PLAYING) {
            ijkMediaPlayer.setSpeed(speed);
        } else {
            this.speed = speed;
        }
    }

    @Override
    public void setRepeat(boolean repeat) {
        UnityLog.logi("setRepeat : " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) + "," + ePlayerState + "," + repeat);
        if (ePlayerState == PLAYING) {
            ijkMediaPlayer.setLooping(repeat);
        } else {
            this.repeat = repeat;
        }
    }

    @Override
    public void seekPosition(long ms) {
        // In any state but PLAYING a seek is dropped, and the two getters below return -1.
        if (ePlayerState == PLAYING) {
            ijkMediaPlayer.seekTo(ms);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (ePlayerState == PLAYING) {
            return ijkMediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    @Override
    public long getDuration() {
        if (ePlayerState == PLAYING) {
            return ijkMediaPlayer.getDuration();
        }
        return -1;
    }

    @Override
    public int getState() {
        return ePlayerState;
    }

    @Override
    public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer mp) {
        // A stored rate of exactly 1.0, or of zero or below, is not sent: 0.5 is applied, while -1
        // is skipped.
        if (speed != 1.0f && speed > 0.f) {
            ijkMediaPlayer.setSpeed(speed);
        }
        if (repeat) {
            ijkMediaPlayer.setLooping(repeat);
        }
        // Raises the priority of the thread delivering this callback before playback starts.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        mp.start();
        UnityLog.logi("ijk_prepared " + speed + " , " + repeat);
    }

    @Override
    public boolean onInfo(tv.danmaku.ijk.media.player.IMediaPlayer mp, int what, int extra) {
        // Info code 701 sets LOADING and 702 sets PLAYING. Code 3 also sets PLAYING unless
        // playback has completed, so a late code 3 cannot undo COMPLETE. Every code returns false.
        if (what == 701) {
            ePlayerState = LOADING;
        } else if (what == 702) {
            ePlayerState = PLAYING;
        } else if (what == 3 && ePlayerState != COMPLETE) {
            ePlayerState = PLAYING;
        }
        UnityLog.logi("ijk_info : " + what + " , " + extra);
        return false;
    }

    @Override
    public void onCompletion(tv.danmaku.ijk.media.player.IMediaPlayer mp) {
        // Stays COMPLETE until an info callback, stopPlay or updateSurface replaces it.
        ePlayerState = COMPLETE;
        UnityLog.logd("ijk_complete");
    }

    @Override
    public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer mp, int what, int extra) {
        ePlayerState = ERROR;
        UnityLog.logi("ijk_error : " + what + " , " + extra);
        // handled, so no completion follows to replace state 6
        return true;
    }

    @Override
    public void updateSurface(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        // Any holder resets the state to INIT, and null resets it to NONE, even while a player
        // exists. That player is not given the new holder; only a player built by a later play
        // uses it.
        ePlayerState = surfaceHolder != null ? INIT : NONE;
        UnityLog.logd("ijk_update : " + (surfaceHolder == null));
    }
}
