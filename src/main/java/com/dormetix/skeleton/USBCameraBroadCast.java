/*
 * Receives the USB attach, detach and custom permission broadcasts registered by
 * USBCameraHelper.Start and forwards them to the helper's listener. Attach and detach are passed
 * on only for devices that isUsbCamera accepts, along with the USB camera count at that moment.
 */
package com.dormetix.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class USBCameraBroadCast extends BroadcastReceiver {

    public static final String ACTION_USB_DEVICE_PERMISSION = "ACTION_USB_DEVICE_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, every broadcast is dropped, including permission results.
        if (USBCameraHelper.Instance().onUsbCameraStateListener == null){
            return;
        }
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Log.i("MyLog","usbDevice-->"+usbDevice);
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // Non-camera devices return early, so neither the callback nor the log fires for
                // them.
                if( !USBCameraHelper.Instance().isUsbCamera(usbDevice)) {
                    return;
                }
                USBCameraHelper.Instance().onUsbCameraStateListener.onAttached(USBCameraHelper.Instance().GetUsbCameraNum());
                Log.i("MyLog","onAttached");
                //建立连接
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                if( !USBCameraHelper.Instance().isUsbCamera(usbDevice)) {
                    return;
                }
                //连接断开
                USBCameraHelper.Instance().onUsbCameraStateListener.onDetached(USBCameraHelper.Instance().GetUsbCameraNum());
                Log.i("MyLog","onDetached");
                break;
            // Reads the grant flag, which defaults to false when the extra is absent; no device
            // filter applies here.
            case ACTION_USB_DEVICE_PERMISSION:
                //接收到自定义广播
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                USBCameraHelper.Instance().onUsbCameraStateListener.onGranted(permission);
                Log.i("MyLog","onGranted-->"+permission);
                break;
        }

    }
}
