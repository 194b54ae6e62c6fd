/*
 * Adapts a SimpleExoPlayer to IMediaPlayer. updateSurface must supply a holder before play does
 * anything; play builds the player on first use, applies speed and repeat values stored while no
 * player existed, and prepares a progressive source from the path. Player state events map onto
 * ePlayerState, which resume and pause also set directly. stopPlay either detaches the surface and
 * keeps the player for the next file, or releases it and resets the state.
 */
package com.dormetix.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.dormetix.exoplayer2.ExoPlaybackException;
import com.dormetix.exoplayer2.PlaybackParameters;
import com.dormetix.exoplayer2.Player;
import com.dormetix.exoplayer2.SimpleExoPlayer;
import com.dormetix.exoplayer2.Timeline;
import com.dormetix.exoplayer2.source.ProgressiveMediaSource;
import com.dormetix.exoplayer2.source.TrackGroupArray;
import com.dormetix.exoplayer2.trackselection.TrackSelectionArray;
import com.dormetix.exoplayer2.upstream.DefaultDataSourceFactory;
import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.UnityLog;

public class JXExoPlayer implements IMediaPlayer {
    /**
     * Read by getState: INIT once a surface is set, then PLAYING, LOADING, COMPLETE or PAUSE, and
     * NONE after a full stop or a null surface.
     */
    private int ePlayerState = NONE;

    private SurfaceHolder surfaceHolder;
    private Context context = null;
    private Handler handler = null;

    /**
     * Speed and repeat are cached only while no player exists and are applied when play builds
     * one.
     */
    private float speed = 1;//目标速度
    private boolean repeat;
    private SimpleExoPlayer simpleExoPlayer = null;

    public JXExoPlayer(Context context,Handler handler){
        this.context = context;
        this.handler = handler;

        ePlayerState = surfaceHolder != null ? INIT : NONE;
    }

    @Override
    public void init(){
    }

    @Override
    public void destroy(){

    }

    @Override
    public void play(String path){
        // Without a surface play returns silently, so updateSurface must come first.
        if (surfaceHolder == null) return;
        if (simpleExoPlayer == null)
        {
            simpleExoPlayer = new SimpleExoPlayer.Builder(context).build();
            simpleExoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Ready with playWhenReady false leaves the state as it was, so a paused
                    // player stays PAUSE; idle changes nothing either.
                    if (playWhenReady && playbackState == Player.STATE_READY)
                    {
                        ePlayerState = PLAYING;
                    }
                    else if (playbackState == Player.STATE_BUFFERING)
                    {
                        ePlayerState = LOADING;
                    }
                    else if (playbackState == Player.STATE_ENDED)
                    {
                        ePlayerState = COMPLETE;
                    }
                    UnityLog.logi("onPlayerStateChanged: "+playbackState);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                }
            });
            simpleExoPlayer.setPlayWhenReady(true);

            // Applies values stored before the player existed; speed 1 and repeat off are defaults
            // and need no call.
            if (speed != 1){
                setSpeed(speed);
            }
            if (repeat) {
                setRepeat(repeat);
            }
        }
        // Set on every call, so a player kept by stopPlay(true) renders into the newly supplied
        // surface.
        simpleExoPlayer.setVideoSurfaceHolder(surfaceHolder);

        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, context.getPackageName());
        ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(path));
        // Each prepare replaces the previous source; playback starts when ready if playWhenReady
        // is still true.
        simpleExoPlayer.prepare(progressiveMediaSource);

        UnityLog.logi("play: prepare");
    }

    @Override
    public void resume(){
        // State becomes PLAYING at once, before the player reports ready; a repeated call while
        // PLAYING does nothing.
        if (simpleExoPlayer != null && ePlayerState != PLAYING)
        {
            simpleExoPlayer.setPlayWhenReady(true);
            ePlayerState = PLAYING;
            UnityLog.logi("resume: ");
        }
    }
    @Override
    public void pause(){
        if (simpleExoPlayer != null && ePlayerState != PAUSE)
        {
            simpleExoPlayer.setPlayWhenReady(false);
            ePlayerState = PAUSE;
            UnityLog.logi("pause: ");
        }
    }
    @Override
    public void stopPlay(boolean next){
        if (simpleExoPlayer == null) return;
        // next only detaches the surface and keeps the player and its settings for the following
        // play; otherwise the player is released and speed, surface and state are reset, so play
        // needs a new surface first.
        if (next)
        {
            simpleExoPlayer.setVideoSurfaceHolder(null);
        }
        else
        {
            simpleExoPlayer.setPlayWhenReady(false);
            simpleExoPlayer.stop();
            simpleExoPlayer.release();
            speed = 1;
            surfaceHolder = null;
            ePlayerState = NONE;
            simpleExoPlayer = null;
        }

        UnityLog.logi("stopPlay? hasNext "+next);
    }

    @Override
    public void setVolumn(float volumnL, float volumnR){
        // One volume is the mean of both channels, e.g. 0.2 and 0.8 give 0.5.
        if (simpleExoPlayer != null) simpleExoPlayer.setVolume((volumnL+volumnR)/2f);
    }
    @Override
    public void setSpeed(float speed){
        if (simpleExoPlayer != null)
        {
            simpleExoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }
        else
        {
            this.speed = speed;
        }
    }
    @Override
    public void setRepeat(boolean repeat){
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setRepeatMode(repeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
        else
        {
            this.repeat = repeat;
        }
    }
    @Override
    public void seekPosition(long seekTime){
        if (simpleExoPlayer != null){
            simpleExoPlayer.seekTo(seekTime);
        }
    }

    @Override
    public long getCurrentPosition(){return simpleExoPlayer == null ? 0 : simpleExoPlayer.getCurrentPosition();}
    @Override
    public long getDuration(){return simpleExoPlayer == null ? 0 : simpleExoPlayer.getDuration();}
    @Override
    public int getState(){return ePlayerState;}

    @Override
    public void updateSurface(SurfaceHolder surfaceHolder){
        this.surfaceHolder = surfaceHolder;
        // A null holder sets NONE and any other sets INIT; the player only takes up the holder on
        // the next play.
        ePlayerState = surfaceHolder == null ? NONE : INIT;
    }
}
