// Stand-in for Unity's player (the host engine, not served). It is the plain view that
// UnityPlayerActivity shows, and prints each message the Java side sends to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "Unity <- " + gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        System.out.println(line);
    }
}
