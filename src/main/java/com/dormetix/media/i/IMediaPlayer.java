/*
 * Contract for a media player that plays a path and controls pause, resume, seek, speed, volume,
 * repeat and surface, reporting its state as one of the integer constants below.
 */
package com.dormetix.media.i;

import android.view.SurfaceHolder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IMediaPlayer {
    float DEFAULT_SPEED = 1f;
    int NONE = 0;
    int INIT = 1;
    int LOADING = 2;
    int PLAYING = 3;
    int PAUSE = 4;
    int COMPLETE = 5;
    int ERROR = 6;
    int DESTROY = 7;

    /**
     * Source-only marker that tags getState's int as one of the state constants; it has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EPlayerState {

    }

    void init();

    void play(String path);

    void pause();

    void resume();

    void stopPlay(boolean clearPlayItems);

    void destroy();

    void setVolumn(float left, float right);

    void seekPosition(long pos);

    void setSpeed(float speed);

    void setRepeat(boolean status);

    void updateSurface(SurfaceHolder holder);

    @EPlayerState
    int getState();

    long getDuration();
    long getCurrentPosition();
}
