/*
 * On the system shutdown broadcast, sends Unity's GlobalGameConfig object the QuitGame_Android
 * message with an empty argument to stop the game.
 */
package com.dormetix.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "Unity/Shutdown";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Shut down this system, ShutdownBroadcastReceiver onReceive()");
		final String action = intent.getAction();
		// Other actions are only logged; a null action would throw here.
		if (action.equals(Intent.ACTION_SHUTDOWN)) {
			Log.i(TAG, "ShutdownBroadcastReceiver onReceive(), Do thing!");
			// 停止当前游戏
			UnityPlayer.UnitySendMessage("GlobalGameConfig", "QuitGame_Android", "");
		}
	}
}
