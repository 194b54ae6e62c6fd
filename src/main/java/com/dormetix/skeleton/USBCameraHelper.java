/*
 * Tracks USB video devices and reports the supported frame sizes of the device's cameras as JSON.
 * One shared instance from Instance() holds the Context and the receiver that Start registers.
 * USBCameraBroadCast reads its listener, filters devices with isUsbCamera and counts them with
 * GetUsbCameraNum, which needs the Context that Start stored. Stop unregisters through that same
 * Context. The two GetCameraNum methods count cameras through the legacy and camera2 APIs, and the
 * two GetCameraParams methods build one size list per camera through those APIs and serialize it
 * with Gson.
 */
package com.dormetix.skeleton;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Size;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class USBCameraHelper {

    /**
     * Shared by both parameter methods; each CameraParam becomes an object with a sizes array of
     * width and height pairs.
     */
    private Gson gson = new Gson();

    /**
     * One supported output size in pixels, filled from either camera API.
     */
    public class CameraSize{
        public int width;
        public int height;
    }

    /**
     * Sizes for one camera; when the camera reports none, the list stays empty but is still added,
     * so list positions match camera order.
     */
    public class CameraParam{
        List<CameraSize> sizes = new ArrayList<CameraSize>();
    }

    /**
     * Implemented by the caller of Start and invoked by USBCameraBroadCast; each count is read
     * from the device list when the broadcast arrives.
     */
    public interface OnUsbCameraStateChangeListener {
        /**
         * 附加
         * @param num 视频设备数量
         */
        public void onAttached(int num);

        /**
         * 取消
         * @param num 视频设备数量
         */
        public void onDetached(int num);

        /**
         * 回调授权
         * @param permission 是否授权
         */
        public void onGranted(boolean permission);
    }

    private Context context;
    /**
     * Created lazily by Instance; every caller shares its receiver, context and listener.
     */
    private static USBCameraHelper instance;

    private USBCameraBroadCast mUsbCameraReceiver;

    public static USBCameraHelper Instance() {
        if(instance == null) {
            instance = new USBCameraHelper();
        }

        return instance;
    }

    /**
     * Set by Start on registration or by direct assignment; Stop leaves it set, and
     * USBCameraBroadCast ignores broadcasts while it is null.
     */
    public OnUsbCameraStateChangeListener onUsbCameraStateListener = null;

    /**
     * True only for a non-null device whose class is USB_CLASS_MISC and whose subclass is 2;
     * interfaces are not examined.
     */
    public boolean isUsbCamera(UsbDevice usbDevice){
        return usbDevice != null && UsbConstants.USB_CLASS_MISC == usbDevice.getDeviceClass()
                && 2 == usbDevice.getDeviceSubclass();
    }

    /**
     * 获取 camera 设备数量
     * @param context
     * @return
     */
    public int GetCameraNum(Context context) {
        int cameraNum = 0;

        try {
            // Any exception becomes a count of zero, so callers cannot tell a failure from having
            // no cameras.
            cameraNum = Camera.getNumberOfCameras();
        } catch (Exception oEx) {
            cameraNum = 0;
        }

        return cameraNum;
    }

    /**
     * 获取 camera 设备数量 camera2
     * @param context
     * @return
     */
    public int GetCameraNum2(Context context) {
        int cameraNum = 0;

        try {
            // Counts the ids that camera2 lists; any exception, including a null service, yields
            // zero.
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = manager.getCameraIdList();
            cameraNum = cameraIds.length;

        } catch (Exception oEx) {
            cameraNum = 0;
        }

        return cameraNum;
    }

    /**
     * Only the first call's context and listener are kept; a later call after Stop installs its
     * own.
     */
    public void Start(Context context, OnUsbCameraStateChangeListener onUsbCameraStateListener) {
        // Registers once; repeat calls are no-ops until Stop clears the receiver, so Stop
        // unregisters through the context that registered it.
        if(mUsbCameraReceiver == null){
            this.context = context;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(USBCameraBroadCast.ACTION_USB_DEVICE_PERMISSION);//自定义USB授权广播
            mUsbCameraReceiver  = new USBCameraBroadCast();
            this.onUsbCameraStateListener = onUsbCameraStateListener;
            context.registerReceiver(mUsbCameraReceiver, intentFilter);

            Log.i("MyLog","registerUsbCameraReceiver");
        }
    }

    /**
     * Does nothing unless a receiver is registered; clearing it lets a later Start register again.
     */
    public void Stop(){
        if(mUsbCameraReceiver != null){
            context.unregisterReceiver(mUsbCameraReceiver);
            mUsbCameraReceiver = null;

            Log.i("MyLog","unregisterUsbCameraReceiver");
        }
    }

    /**
     * Needs the context stored by Start; if called before Start, context is null and the call
     * throws NullPointerException.
     */
    public int GetUsbCameraNum(){
        int num = 0;

        UsbManager usbManager = (UsbManager) context.getSystemService(context.USB_SERVICE);
        // 本地连接的USB设备列表
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        // Counts matches in the current device map; for example, one USB camera plus a device of
        // another class gives 1.
        if(deviceHashMap != null){
            for(UsbDevice usbDevice : deviceHashMap.values()){
                if(isUsbCamera(usbDevice)){
                    num++;
                }
            }
        }

        return num;
    }

    /**
     * 获取 camera 参数 camera2
     * @param context
     * @return 各相机支持的输出尺寸列表的 JSON 字符串，出错时为空列表
     */
    public String GetCameraParams2(Context context) {
        String cameraParams = "";

        try {
            List<CameraParam> params = new ArrayList<CameraParam>();

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = manager.getCameraIdList();
            Log.i("MyLog","Camera Count " + cameraIds.length);

            // Walks cameras in the order that getCameraIdList returns, so each JSON array index
            // follows that order, not the numeric ids.
            for (int i = 0; i < cameraIds.length; i++)
            {
                Log.i("MyLog","Camera " + cameraIds[i]);

                CameraParam param = new CameraParam();

                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraIds[i]);
                // A null configuration map makes the next line throw, which sends the whole call
                // to the catch block.
                StreamConfigurationMap cfgMap = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // SurfaceTexture sizes take priority; NV21 sizes are read only when that list is
                // null or empty, so the two never mix for one camera.
                Size[] sizes = cfgMap.getOutputSizes(SurfaceTexture.class);
                if( sizes != null && sizes.length > 0 ) {
                    for (int j = 0; j < sizes.length; j++) {
                        Log.i("MyLog", "Camera Output Sizes Format By SurfaceTexture.class : " + sizes[j].getWidth() + "x" + sizes[j].getHeight());

                        CameraSize size = new CameraSize();
                        size.width = sizes[j].getWidth();
                        size.height = sizes[j].getHeight();
                        param.sizes.add(size);
                    }
                }
                else {
                    sizes = cfgMap.getOutputSizes(ImageFormat.NV21);
                    if( sizes != null && sizes.length > 0 ) {
                        for (int j = 0; j < sizes.length; j++) {
                            Log.i("MyLog", "Camera Output Sizes Format By ImageFormat.NV21 : " + sizes[j].getWidth() + "x" + sizes[j].getHeight());

                            CameraSize size = new CameraSize();
                            size.width = sizes[j].getWidth();
                            size.height = sizes[j].getHeight();
                            param.sizes.add(size);
                        }
                    }
                }

                params.add(param);
            }

            // For example, one camera with 1920x1080 and 1280x720 yields
            // [{"sizes":[{"width":1920,"height":1080},{"width":1280,"height":720}]}].
            cameraParams = gson.toJson(params);

        } catch (Exception oEx) {
            // One failing camera discards the results already gathered for every camera, and the
            // method returns an empty JSON list.
            Log.e("MyLog","GetCameraParams2 error "+oEx.getMessage());

            List<CameraParam> params = new ArrayList<CameraParam>();
            cameraParams = gson.toJson(params);
        }

        Log.i("MyLog","GetCameraParams2 " + cameraParams);
        return cameraParams;

    }

    /**
     * 获取 camera 参数
     * @param context
     * @return 各相机支持的预览或拍照尺寸列表的 JSON 字符串，出错时为空列表
     */
    public String GetCameraParams(Context context) {
        String cameraParams = "";
        // Declared outside the try so the catch can release a camera opened by the iteration that
        // failed.
        Camera mCamera = null;

        try {
            List<CameraParam> params = new ArrayList<CameraParam>();

            //Android平台相机总数
            int cameraNum = Camera.getNumberOfCameras();
            Log.i("MyLog","Camera Count " + cameraNum);

            for (int i = 0; i < cameraNum; i++)
            {
                Log.i("MyLog","Camera " + i);

                CameraParam param = new CameraParam();

                //打开ID为i的相机
                mCamera = Camera.open(i);
                // Camera.open throws when a camera cannot be opened, for example while another
                // client holds it, which ends the whole scan in the catch.
                Camera.Parameters mParameters = mCamera.getParameters();
                //获取相机所支持的预览图片大小
                List<Camera.Size> previewSupportSizes = mParameters.getSupportedPreviewSizes();
                // Preview sizes are preferred; picture sizes are used only when no preview sizes
                // are reported.
                if( previewSupportSizes != null && previewSupportSizes.size() > 0 ){
                    for(int j = 0;j < previewSupportSizes.size(); j++)
                    {
                        Log.i("MyLog","Camera Preview Sizes : " +
                                +previewSupportSizes.get(j).width
                                + "x"
                                +previewSupportSizes.get(j).height);

                        CameraSize size = new CameraSize();
                        size.width = previewSupportSizes.get(j).width;
                        size.height = previewSupportSizes.get(j).height;
                        param.sizes.add(size);
                    }
                }
                else {
                    //获取相机所支持的拍照图片大小
                    List<Camera.Size> pictureSupportSizes = mParameters.getSupportedPictureSizes();
                    if( pictureSupportSizes != null && pictureSupportSizes.size() > 0 ) {
                        for (int j = 0; j < pictureSupportSizes.size(); j++) {
                            Log.i("MyLog", "Camera Picture Sizes : "
                                    + pictureSupportSizes.get(j).width
                                    + "x"
                                    + pictureSupportSizes.get(j).height);

                            CameraSize size = new CameraSize();
                            size.width = pictureSupportSizes.get(j).width;
                            size.height = pictureSupportSizes.get(j).height;
                            param.sizes.add(size);
                        }
                    }
                }

                // Each camera is released before the next one is opened, so at most one is held at
                // a time.
                mCamera.release();
                // Clearing the reference keeps the catch block from releasing this camera a second
                // time if a later one fails.
                mCamera = null;

                params.add(param);
            }

            cameraParams = gson.toJson(params);

        } catch (Exception oEx) {
            Log.e("MyLog","GetCameraParams error "+oEx.getMessage());
            if (mCamera != null) {
                mCamera.release();
            }

            List<CameraParam> params = new ArrayList<CameraParam>();
            cameraParams = gson.toJson(params);
        }

        Log.i("MyLog","GetCameraParams " + cameraParams);
        return cameraParams;

    }

}
