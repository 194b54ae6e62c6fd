/*
 * Plays a media URL through Android MediaPlayer onto a SurfaceHolder, keeping a state code that
 * getState returns, and asks for a soft decoder by posting a message on the supplied Handler when
 * hardware playback fails. updateSurface must supply a holder before play. play creates the
 * player, registers this object for the prepared, info, completion and error callbacks, and
 * prepares asynchronously. onPrepared applies the stored speed and loop flag and starts playback.
 * onInfo then moves the state between LOADING and PLAYING. A HEVC support result is saved under
 * the "hevc_support" preference and reported through the controller's listener, at most once per
 * instance.
 */
package com.dormetix.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.JXSPUtil;
import com.dormetix.utils.UnityLog;

import java.io.IOException;

public class JXMediaPlayer implements IMediaPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Non-null only between play and stopPlay. play refuses to start while it is set, and stopPlay
     * nulls it even when stop or release throws.
     */
    private MediaPlayer mediaPlayer = null;
    private Context context = null;
    /**
     * Written by the playback calls and the MediaPlayer callbacks. setSpeed, setRepeat,
     * seekPosition and the position getters read it to decide whether to touch mediaPlayer.
     */
    private int ePlayerState = NONE;
    /**
     * Set only after prepareAsync is queued and cleared by stopPlay. onPrepared checks it so that
     * a player stopped while preparing is never started.
     */
    private String mediaUri = null;
    /**
     * Becomes true once buffering ends or the first video frame renders. onError uses it to tell a
     * failure during playback from one while opening.
     */
    private boolean mediaOpened = false;
    private SurfaceHolder surfaceHolder;
    // 调用handler回传java，切换软解码
    private Handler handler = null;
    /**
     * Pending speed, applied in onPrepared. stopPlay resets it to 1.
     */
    private float speed = 1.0f;
    /**
     * Pending loop flag. Unlike speed, stopPlay does not reset it, so the next play loops as well.
     */
    private boolean repeat = false;
    // 标记一次hevc测试结果回传
    private boolean hevcResultSaved = false;

    public JXMediaPlayer(Context context, Handler handler) {
        UnityLog.logd("m_enter cons");
        this.context = context;
        this.handler = handler;
        // surfaceHolder is still null here, so the state starts at NONE until updateSurface
        // supplies a holder.
        ePlayerState = surfaceHolder != null ? INIT : NONE;
        String support = "";
        // Any saved hevc_support value counts as already reported, so neither notifyInfo nor
        // notifyError reports again for this instance.
        if (JXSPUtil.mSharedPreferencesUtil != null) {
            support = JXSPUtil.mSharedPreferencesUtil.get("hevc_support");
            hevcResultSaved = (!TextUtils.isEmpty(support));
        }
        UnityLog.logd("m_leave cons: " + (context != null) + ", " + support);
    }

    public void destroy() {

    }

    public void init() {

    }

    public void play(String url) {
        UnityLog.logd("m_enter play");
        // Ignored, with the state unchanged, unless a holder is set and any earlier player was
        // released by stopPlay.
        if (mediaPlayer != null || surfaceHolder == null) {
            UnityLog.logi("m_cannot play");
            return;
        }
        mediaPlayer = new MediaPlayer();
        // 设置prepared回调
        mediaPlayer.setOnPreparedListener(this);
        // 播完
        mediaPlayer.setOnCompletionListener(this);
        // 各种info
        mediaPlayer.setOnInfoListener(this);
        // error
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setLooping(repeat);
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation ends in the onPrepared callback, and onPrepared starts playback. The
            // state changes only later, when onInfo reports buffering or rendering.
            mediaPlayer.prepareAsync();
            mediaUri = url;
            UnityLog.logd("m_leave play");
        } catch (IOException e) {
            e.printStackTrace();
            // If setDataSource throws an IOException, the unprepared player stays assigned. Later
            // play calls are refused until stopPlay releases it.
            ePlayerState = ERROR;
        }
    }

    public void pause() {
        UnityLog.logd("m_enter pause");
        if (mediaPlayer == null) {
            return;
        }
        // Only a playing player is paused and marked PAUSE. Otherwise nothing changes.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ePlayerState = PAUSE;
            UnityLog.logd("set");
        }
        UnityLog.logd("m_leave pause");
    }

    public void resume() {
        UnityLog.logd("m_enter resume");
        if (mediaPlayer == null) {
            return;
        }
        // Starts whenever the player is not playing, including after completion. It marks PLAYING
        // at once instead of waiting for onInfo.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            ePlayerState = PLAYING;
            UnityLog.logd("set");
        }
        UnityLog.logd("m_leave resume");
    }

    public void stopPlay(boolean interrupt) {
        UnityLog.logd("m_enter stopPlay");
        if (mediaPlayer == null) {
            return;
        }
        // Clearing mediaUri before release lets a pending onPrepared see the stop and skip start.
        mediaUri = null;
        try {
            // Any exception from stop or release is logged. The finally block still drops the
            // reference, so the state reset below always runs.
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
            UnityLog.loge("stop state error");
        } finally {
            mediaPlayer = null;
        }
        ePlayerState = NONE;
        speed = 1.0f;
        mediaOpened = false;
        UnityLog.logd("m_leave stopPlay");
    }

    public void updateSurface(SurfaceHolder surfaceHolder) {
        UnityLog.logd("m_enter updateSurface");
        this.surfaceHolder = surfaceHolder;
        // A non-null holder resets the state to INIT even while a player exists. A null holder
        // resets it to NONE.
        ePlayerState = surfaceHolder != null ? INIT : NONE;
        UnityLog.logd("m_leave updateSurface : " + (surfaceHolder == null));
    }

    /**
     * Fills the surface with white, then overwrites it with transparent in SRC mode, which leaves
     * it cleared. The canvas is posted back whenever it was obtained, even if drawing failed.
     */
    private void clearDraw() {
        if (surfaceHolder == null) {
            return;
        }
        Canvas canvas = null;
        try {
            UnityLog.logi("clearDraw: lockCanvas");
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.WHITE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        } catch (Exception e) {

        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
                UnityLog.logi("m clearDraw: unlockCanvasAndPost");
            }
        }
    }

    public void setVolumn(float left, float right) {
        // Callers pass (left, right), so the first argument goes to the left channel.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    public void setSpeed(float speed) {
        UnityLog.logd("m_enter set speed : " + speed + " , M : " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
        // PlaybackParams needs API 23 or later. On older devices the speed is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before playback the speed is stored for onPrepared, and while PLAYING it is applied
            // at once. In other states, such as PAUSE or LOADING, the call has no effect.
            switch (ePlayerState) {
                case NONE:
                case INIT:
                    this.speed = speed;
                    break;
                case PLAYING:
                    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    break;
            }
        }
        UnityLog.logd("m_leave set speed");
    }

    public void setRepeat(boolean loop) {
        UnityLog.logd("m_enter set loop : " + speed + " , M : " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
        // Splits by state like setSpeed but has no API check. The flag is stored before playback,
        // applied while PLAYING and ignored in any other state.
        switch (ePlayerState) {
            case NONE:
            case INIT:
                this.repeat = loop;
                break;
            case PLAYING:
                try {
                    mediaPlayer.setLooping(loop);
                } catch (Exception e) {
                    UnityLog.loge("m_setRepeat error : " + e.getMessage());
                }
                break;
        }
        UnityLog.logd("m_leave set loop");
    }

    public void seekPosition(long time) {
        UnityLog.logd("m_enter seekPosition");
        // Seeks only while PLAYING. The millisecond value is narrowed to int because seekTo takes
        // an int.
        if (ePlayerState == PLAYING) {
            mediaPlayer.seekTo((int) time);
            UnityLog.logd("seek");
        }
        UnityLog.logd("m_leave seekPosition");
    }

    public long getCurrentPosition() {
        // Returns -1 in every state except PLAYING, including PAUSE and COMPLETE.
        return (ePlayerState == PLAYING) ? mediaPlayer.getCurrentPosition() : -1;
    }

    public long getDuration() {
        return (ePlayerState == PLAYING) ? mediaPlayer.getDuration() : -1;
    }

    public int getState() {
        return ePlayerState;
    }

    public void onPrepared(MediaPlayer mp) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Skips the default speed 1 and any zero or negative value. For example, 1.5 set
                // before play is applied here, while 0 leaves normal speed.
                if ((speed != 1f && speed > 0)) {
                    if (mediaUri == null) {
                        return;
                    }
                    mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                }
            }
            if (repeat) {
                if (mediaUri == null) {
                    return;
                }
                mp.setLooping(true);
            }
            // Each mediaUri check returns without starting when stopPlay ran during preparation.
            if (mediaUri == null) {
                return;
            }
            // Raises the priority of the thread running this callback before playback starts.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            mp.start();
            UnityLog.logi("m_prepared end");
        } catch (Exception e) {
            UnityLog.logi("e");
        }
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        UnityLog.logi("m_enter onInfo : " + what + " , " + extra);
        // The first rendered frame sets PLAYING, unless playback already completed, and reports
        // HEVC success.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            ePlayerState = LOADING;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mediaOpened = true;
            ePlayerState = PLAYING;
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && ePlayerState != COMPLETE) {
            mediaOpened = true;
            ePlayerState = PLAYING;
            notifyInfo();
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -8000) {
            stopPlay(false);
            // 3: 切换软解码
            handler.obtainMessage(JXBackgroundActivity.WHAT_SWITCH_SOFT_PLAYER, surfaceHolder).sendToTarget();
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, what, extra);
            UnityLog.logd("m_switch player");
        }
        else if (what < 0 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
            notifyError(-1, what, extra);
        }
        UnityLog.logd("m_leave onInfo");
        // Returning false tells MediaPlayer the info was not handled.
        return false;
    }
    /**
     * Records the HEVC test result at most once per instance. hevcResultSaved is set only when the
     * preference store and the listener both exist, so with either missing a later event can still
     * report.
     */
    private synchronized void notifyInfo() {
        if (!hevcResultSaved && JXMediaController.Instance().GetBoolAttr("NEED_TEST_CODEC")) {
            if (JXSPUtil.mSharedPreferencesUtil != null && JXMediaController.Instance().onPlayerInfoListener != null) {
                JXSPUtil.mSharedPreferencesUtil.put("hevc_support", "SUPPORT");
                JXMediaController.Instance().onPlayerInfoListener.onPlayerInfo(0, "PLAY" + " SUCCESS");
                hevcResultSaved = true;
            }
        }
    }

    /**
     * Shares the one-time guard with notifyInfo but saves NOTSUPPORT. A type above 0 adds the
     * soft-decoder text, so type 2, what 100, extra 0 gives "m_error type: 2, what: 100, extra: 0,
     * system codec error, stop now and try soft decoder again".
     */
    private synchronized void notifyError(int type, int what, int extra) {
        if (!hevcResultSaved && JXMediaController.Instance().GetBoolAttr("NEED_TEST_CODEC")) {
            if (JXSPUtil.mSharedPreferencesUtil != null && JXMediaController.Instance().onPlayerInfoListener != null) {
                JXSPUtil.mSharedPreferencesUtil.put("hevc_support", "NOTSUPPORT");
                hevcResultSaved = true;
                StringBuilder sb = new StringBuilder();
                sb.append("m_error ").append("type: ").append(type).append(", what: ").append(what)
                        .append(", extra: ").append(extra);
                if (type > 0){
                    sb.append(", system codec error, stop now and try soft decoder again");
                }

                JXMediaController.Instance().onPlayerInfoListener.onPlayerError(0, sb.toString());
            }
        }
    }

    /**
     * Clearing mediaOpened sends a later error to the teardown branch of onError. COMPLETE also
     * makes onInfo ignore a late rendering-start event.
     */
    public void onCompletion(MediaPlayer mp) {
        UnityLog.logd("m_enter complete");
        mediaOpened = false;
        ePlayerState = COMPLETE;
        UnityLog.logd("m_leave complete");
    }

    /**
     * An error after the media has opened only marks state 6 and keeps the player. An error before
     * that is treated as a decoder failure: the player is stopped and the switch message 3 is
     * sent. Returning true keeps MediaPlayer from also calling onCompletion, so state 6 stays.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        UnityLog.logi("m_enter play error : " + what + " , " + mediaOpened);
        if (mediaOpened) {
            mediaOpened = false;
            ePlayerState = ERROR;
        } else {
            UnityLog.logd("maybe retry");
            stopPlay(false);
            handler.obtainMessage(JXBackgroundActivity.WHAT_SWITCH_SOFT_PLAYER, surfaceHolder).sendToTarget();
            notifyError(2, what, extra);
        }
        UnityLog.logd("m_leave error");
        return true;
    }

    /**
     * Performs the same teardown and handler message as the failure paths, but reports no HEVC
     * result.
     */
    public void SwitchSoftDecode() {
        UnityLog.logd("Switch Soft Decode");
        stopPlay(false);
        handler.obtainMessage(JXBackgroundActivity.WHAT_SWITCH_SOFT_PLAYER, surfaceHolder).sendToTarget();
    }
}
