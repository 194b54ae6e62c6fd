package com.dormetix.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the UnityPlayer view as the whole content of the activity. A new intent replaces the
 * stored one, so getIntent() after onNewIntent returns the latest launch intent.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Null until onCreate runs. Subclasses reach the player through this field.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made after super.onCreate, so the player gets an activity that is already set up.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
