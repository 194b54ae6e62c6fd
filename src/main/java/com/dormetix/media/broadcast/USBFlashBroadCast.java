/*
 * Forwards media mount and unmount broadcasts to the listener held by JXMediaController, and does
 * nothing while that listener is null. On a mount it reports the root path at once. It then hands
 * JXAppUtil.executeRunnable a scan of that root for movie files, which reports a map with the root
 * as its only key. Any other action is reported as an unmount of the root.
 */
package com.dormetix.media.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormetix.media.JXMediaController;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.Utils4Unity;

import java.util.ArrayList;
import java.util.HashMap;

public class USBFlashBroadCast extends BroadcastReceiver {
    private static final String TAG = "Unity/bc_usb";

    //这里监听系统发出的广播
    @Override
    public void onReceive(Context context, Intent intent) {
        if (JXMediaController.Instance().onUsbFlashStateListener == null) {
            return;
        }
        String action = intent.getAction();
        //获取USB设备信息
        String rootPath = intent.getData().getPath();

        final ArrayList<String> path = new ArrayList<>();
        path.add(rootPath);
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            JXMediaController.Instance().onUsbFlashStateListener.onMounted(path);
            // onMountedData therefore comes after onMounted, carrying the same root.
            JXAppUtil.Instance().executeRunnable(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, ArrayList<String>> map = new HashMap();
                    map.put(rootPath, Utils4Unity.getAllFilePaths(rootPath, Utils4Unity.movieTypes));
                    JXMediaController.Instance().onUsbFlashStateListener.onMountedData(map);
                }
            });

        } else {
            JXMediaController.Instance().onUsbFlashStateListener.onUnmounted(rootPath);
        }
    }
}
