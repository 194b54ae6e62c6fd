/*
 * Handles media audio focus for playback. requestFocus asks for full gain and records whether it
 * was granted. abandonFocus gives focus up. Later focus changes from the system arrive at
 * onAudioFocusChange, which updates the same hasFocus flag and runs the matching callback. On API
 * 26 and later a single AudioFocusRequest is built on the first request and reused, so abandoning
 * releases the very request that was made. Older releases pass the listener object itself to both
 * calls. release abandons focus and drops every callback.
 */
package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Requests and abandons media audio focus through AudioManager, and reports each focus change to
 * the callback set for it.
 */
public final class AudioFocusHelper {
    private static final String TAG = "AudioFocusHelper";

    private final AudioManager audioManager;
    /**
     * Kept in a field so that the same listener object reaches both requestAudioFocus and
     * abandonAudioFocus on older releases; a method reference written out at each call need not be
     * the same object.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::onAudioFocusChange;
    private AudioFocusRequest focusRequest;
    private boolean hasFocus;

    private Function0<Unit> onAudioFocusGained;
    private Function0<Unit> onAudioFocusLost;
    private Function0<Unit> onAudioFocusLostTransient;
    private Function0<Unit> onAudioFocusLostCanDuck;

    public AudioFocusHelper(Context context) {
        // The application context is used so the helper does not hold on to whatever context was
        // passed in.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnAudioFocusGained(Function0<Unit> callback) {
        onAudioFocusGained = callback;
    }

    public void setOnAudioFocusLost(Function0<Unit> callback) {
        onAudioFocusLost = callback;
    }

    public void setOnAudioFocusLostTransient(Function0<Unit> callback) {
        onAudioFocusLostTransient = callback;
    }

    public void setOnAudioFocusLostCanDuck(Function0<Unit> callback) {
        onAudioFocusLostCanDuck = callback;
    }

    public boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and then reused, so abandonFocus hands the system the same request
            // object.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(focusChangeListener)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any result other than granted, such as a failed request, leaves hasFocus false.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.i(TAG, "requestFocus granted=" + hasFocus);
        return hasFocus;
    }

    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If requestFocus was never called there is no request to abandon, but hasFocus is
            // still cleared below.
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        hasFocus = false;
    }

    public boolean hasAudioFocus() {
        return hasFocus;
    }

    public void release() {
        abandonFocus();
        onAudioFocusGained = null;
        onAudioFocusLost = null;
        onAudioFocusLostTransient = null;
        onAudioFocusLostCanDuck = null;
    }

    /**
     * Gain sets hasFocus and full or transient losses clear it; codes not listed are ignored and
     * run no callback.
     */
    private void onAudioFocusChange(int focusChange) {
        Function0<Unit> callback;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                callback = onAudioFocusGained;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasFocus = false;
                callback = onAudioFocusLost;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                hasFocus = false;
                callback = onAudioFocusLostTransient;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Focus is kept; playback may go on at a lower volume.
                callback = onAudioFocusLostCanDuck;
                break;
            default:
                return;
        }
        // A callback that was never set, or was cleared by release, is skipped.
        if (callback != null) {
            callback.invoke();
        }
    }
}
