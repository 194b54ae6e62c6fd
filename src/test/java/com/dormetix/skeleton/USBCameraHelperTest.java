/*
 * Checks USBCameraHelper, a singleton that reports USB camera attach and detach to a listener as
 * counts. The first test attaches a camera-class device and a keyboard, then detaches the camera,
 * expecting events only for the camera. It then reads the camera count and size params from
 * Robolectric's camera shadow, and checks that broadcasts are ignored after Stop. The second test
 * checks that Stop unregisters through the context of the first Start, even after a second Start
 * with another context.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBCameraHelperTest {

    /**
     * Varies only the path, class and subclass; vendor and product ids, names, version and flags
     * are fixed. The serial reader always returns the same string.
     */
    private static UsbDevice device(String name, int deviceClass, int subClass) {
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, subClass, 1, "maker", "product",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private static void broadcast(Context context, String action, UsbDevice device) {
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // checks events.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbCameraEventsCountsAndParams() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> events = new ArrayList<>();
        USBCameraHelper helper = USBCameraHelper.Instance();
        helper.Start(context, new USBCameraHelper.OnUsbCameraStateChangeListener() {
            public void onAttached(int num) { events.add("attached " + num); }
            public void onDetached(int num) { events.add("detached " + num); }
            public void onGranted(boolean permission) { events.add("granted " + permission); }
        });

        // Misc class with subclass 2 must count as a camera, and HID with subclass 1 must not, as
        // the expected events show.
        UsbDevice camera = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_MISC, 2);
        UsbDevice keyboard = device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID, 1);
        // Each device is added to, or removed from, the manager before its broadcast, so a count
        // read from the manager's device list already matches the event.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        shadowOf(usbManager).addOrUpdateUsbDevice(keyboard, true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, keyboard);
        shadowOf(usbManager).removeUsbDevice(camera);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        // Only two events: the keyboard attach gave none, counts go 1 then 0, and no permission
        // event fired.
        assertEquals(List.of("attached 1", "detached 0"), events);

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Two camera infos must give a count of 2. The params are a JSON array with one entry per
        // camera, each listing 320x240 and 640x480.
        assertEquals(2, helper.GetCameraNum(context));
        String sizes = "{\"sizes\":[{\"width\":320,\"height\":240},{\"width\":640,\"height\":480}]}";
        assertEquals("[" + sizes + "," + sizes + "]", helper.GetCameraParams(context));

        helper.Stop();
        // After Stop, this attach broadcast must add no event, leaving the size at 2.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertEquals(2, events.size());
    }

    @Test
    public void stopUnregistersThroughTheContextThatStarted() {
        Context context = RuntimeEnvironment.getApplication();
        // Another context: as on a device, it refuses a receiver that it did not register.
        Context other = new ContextWrapper(context) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                throw new IllegalArgumentException("Receiver not registered: " + receiver);
            }
        };
        List<String> events = new ArrayList<>();
        USBCameraHelper.OnUsbCameraStateChangeListener listener = new USBCameraHelper.OnUsbCameraStateChangeListener() {
            public void onAttached(int num) { events.add("attached " + num); }
            public void onDetached(int num) { events.add("detached " + num); }
            public void onGranted(boolean permission) { events.add("granted " + permission); }
        };
        USBCameraHelper helper = USBCameraHelper.Instance();
        helper.Start(context, listener);
        helper.Start(other, listener);
        // Had Stop unregistered through other, the exception would surface here.
        helper.Stop();

        // Sent through the first context, whose receiver Stop must have removed.
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_MISC, 2));
        // No event shows that the receiver registered through the first context is gone, and that
        // the second Start left none behind.
        assertEquals(List.of(), events);
    }
}
