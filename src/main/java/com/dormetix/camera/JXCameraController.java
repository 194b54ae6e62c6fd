/*
 * Manages one camera at a time, either a camera2 device or a UVC camera reached over USB, plus a
 * legacy android.hardware.Camera handle, and runs skeleton detection on the camera's frames.
 * Opening over USB walks the attached UVC devices in order, asks for permission through a
 * broadcast receiver and reports one result to a callback. A detector thread polls the current
 * camera for new frames, copies each into a direct buffer, runs the detector and pushes keypoints
 * to native code. The caller's thread, the receiver and the detector thread all share the camera
 * field; CloseCamera and DisableSkeletonAbility undo the open and enable calls.
 */
package com.dormetix.camera;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.renderscript.RenderScript;
import android.util.Log;

import com.bytedance.labcv.effectsdk.BefSkeletonInfo;
import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.bytedance.labcv.effectsdk.SkeletonDetect;
import com.dormetix.camera.camera2x.JXCamera2x;
import com.dormetix.camera.skeleton.FileUtils;
import com.dormetix.camera.skeleton.NativeBefSkeletonInfo;
import com.dormetix.camera.skeleton.ResourceHelper;
import com.dormetix.camera.uvc.JXUvcCamera;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JXCameraController {
    /**
     * Shared instance handed out by Instance; GetNewInstance overwrites it and Destroy clears it.
     */
    private static JXCameraController jxCameraController = null;
    private static final String TAG = "JXCamera.controller";
    private static final String ACTION_USB_DEVICE_PERMISSION = "ACTION_USB_DEVICE_PERMISSION";
    /**
     * Static, so one quality value applies to every controller instance; SetCameraQuality writes
     * it.
     */
    public static CameraQuality CurCameraQuality = CameraQuality.Low;
    /**
     * One reusable holder for every frame's result: the detector thread overwrites its size fields
     * and point array each frame before passing them to native code.
     */
    private final NativeBefSkeletonInfo skeletonInfo = new NativeBefSkeletonInfo();
    private SkeletonDetect skeletonDetector;
    private final String LICENSE_NAME = "haixin_19700101_20991231_com.dormetix.keepdance_haixin_v3.6.1.licbag";
    private Thread skeletonThread;
    /**
     * Written by DisableSkeletonAbility and read by the detector thread; volatile, so the thread
     * sees the change at its next loop check.
     */
    private volatile boolean shouldRun = true;
    private int mVersionCode;
    public interface OnUsbCameraOpenResult {
        void OnOpenResult(boolean isSuccess);
    }

    public enum CameraQuality {
        Low,
        Medium,
        High
    }


    private final Application application;
    private UsbManager usbManager;
    private JXCameraInterface jxCamera;
    OnUsbCameraOpenResult usbCameraCallBack;

    /**
     * Refreshed on each OpenUsbCamera call; curDeviceIndex points into it while devices are tried
     * in order.
     */
    List<UsbDevice> usbCameraDevices = new ArrayList<>();

    int curDeviceIndex = 0;

    private UsbReceiver usbReceiver;
    private IntentFilter intentFilter;
    /**
     * Stores the application context rather than the given one and hands this object to the native
     * renderer, so building an instance also loads the native libraries.
     */
    private JXCameraController(Context context) {
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        application = (Application)context.getApplicationContext();
        JXNativeMethods.nativeRenderInit(this); /// todo：java层传obj句柄给native 角色待定
    }

    /**
     * Builds the instance on first use only; later calls return it and ignore their context
     * argument.
     */
    public static JXCameraController Instance(Context context){
        if(jxCameraController == null)
        {
            jxCameraController = new JXCameraController(context);
        }
        return jxCameraController;
    }

    /**
     * Always builds a fresh controller and makes it the shared one; the previous instance is not
     * closed here.
     */
    public static JXCameraController GetNewInstance(Context context)
    {
        jxCameraController = new JXCameraController(context);
        return jxCameraController;
    }

    /**
     * Drops the shared reference so the next Instance call builds a new controller; the camera and
     * receiver are left as they are.
     */
    public void Destroy()
    {
        this.usbManager = null;
        jxCameraController = null;
    }

    /**
     * Counts UVC devices only; a null device list from the USB service gives 0.
     */
    public int GetUsbCameraCount()
    {
        List<UsbDevice> usbCamerasDevice = getUsbCameraDevice();
        if(usbCamerasDevice != null)
        {
            return usbCamerasDevice.size();
        }
        return 0;
    }

    /**
     *
     * @param quality 0 Low, 1 Medium, 2 High；超出范围时取最近的值
     */
    public  void  SetCameraQuality(int quality)
    {
        if(quality > 2)
        {
            quality = 2;
        }

        if(quality < 0 )
        {
            quality = 0;
        }
        // Clamped values index the enum in declaration order, e.g. 5 becomes 2 and picks High, -1
        // becomes 0 and picks Low.
        CurCameraQuality = CameraQuality.values()[quality];
    }

    ///> 设置骨骼模型路径
    ///> @params path 模型路径
    public void SetModelPath(String path)
    {
        this.modelPath = path;
    }

    /**
     * 用于获取android 摄像头个数 兼容 android API 1和API 2
     */
    public int GetAndroidCameraCount()
    {
        // Below API 22 (LOLLIPOP_MR1) this falls back to the API 1 count, which is always 0.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return getAndroidCamera1Count();
        }
        else
        {
            return getAndroidCamera2Count();
        }
    }

    /**
     * api 1获取camera 个数（android 系统自带Camera），目前固定返回0
     */
    private int getAndroidCamera1Count()
    {
        return 0;
    }

    /**
     * api 2获取Camera个数
     */
    private int getAndroidCamera2Count()
    {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return 0;
        }
        // Any exception from the camera service, such as one from getCameraIdList, is caught and
        // counted as no cameras.
        CameraManager cameraManager = (CameraManager)application.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if(cameraIdList != null)
            {
                return cameraIdList.length;
            }
        } catch (Exception e) {
            Log.i(TAG,"GetAndroidCameraCount: exception");
            return 0;
        }

        return 0;

    }

    /**
     * 获取所有符合架构UVC的相机设备
     */
    private List<UsbDevice> getUsbCameraDevice()
    {
        // Returns null only when the USB service gives no device map; otherwise the list may be
        // empty, so callers check for both.
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        List<UsbDevice> usbCameraList = new ArrayList<>();
        if(deviceList != null)
        {
            Collection<UsbDevice> deviceCollection = deviceList.values();

            Iterator<UsbDevice> iterator = deviceCollection.iterator();
            while (iterator.hasNext())
            {
                UsbDevice usbDevice = iterator.next();
                // Keeps only devices that JXUvcCamera accepts as USB cameras, in the map's
                // iteration order, which sets the order devices are tried.
                if(JXUvcCamera.isUsbCamera(usbDevice))
                {
                    usbCameraList.add(usbDevice);
                }
            }
            return usbCameraList;
        }
        return null;
    }

    public void OpenAndroidCamera()
    {
        // Does nothing below API 22; otherwise it assigns a new camera2 camera to jxCamera and
        // opens it at once.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return;
        }
        CameraManager cameraManager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        this.jxCamera = new JXCamera2x(cameraManager, RenderScript.create(application));
        this.jxCamera.openCamera();

    }

    /**
     * Starts an asynchronous walk over the attached UVC devices from curDeviceIndex; the callback
     * reports success for the first device that opens, or false once every device has failed.
     * Each call starts the walk again from the first device.
     */
    public void OpenUsbCamera(OnUsbCameraOpenResult usbOpenCallBack)
    {
        usbCameraCallBack = usbOpenCallBack;
        curDeviceIndex = 0;
        // Reading the list again picks up devices attached since the last call; a null list means
        // no callback is made.
        usbCameraDevices = getUsbCameraDevice();
        if(usbCameraDevices != null)
        {
            getUvcAccess();
        }

    }

    public void StartPreview()
    {
        if(this.jxCamera != null) {
            this.jxCamera.startPreview();
        }
    }

    public void StopPreview()
    {
        if(this.jxCamera != null) {
            this.jxCamera.stopPreview();
        }
    }

    private void getUvcAccess() {
        Log.i(TAG, "getUvcAccess   usbDevices.count:" + usbCameraDevices.size());

        if(usbCameraDevices != null)
        {
            getDeviceAccess(curDeviceIndex);
        }
    }

    /**
     * Opens the lowest-numbered legacy camera that opens; because the try wraps the loop, an
     * exception stops the search rather than trying the next index.
     */
    @SuppressWarnings("deprecation")
    public void ControlCamera(boolean open) {
        if (open) {
            int camNum = Camera.getNumberOfCameras();
            Log.i(TAG, "openUsbCamera  camNum: " + camNum);
            if (camNum > 0) {
                try {
                    for (int i = 0; i < camNum && this.mCamera == null; i++) {
                        this.mCamera = Camera.open(i);
                    }

                } catch (Exception e) {
                    Log.i(TAG, "openUsbCamera  Exception: " + e.toString());
                }
            }
        } else {
            if (this.mCamera != null) {
                this.mCamera.release();
                this.mCamera = null;
            }
        }
    }

    /**
     * When false, devices are opened without checking or requesting USB permission.
     */
    boolean needGetAccess = true;

    /**
     * Legacy camera held by ControlCamera; CloseCamera releases it through ControlCamera(false).
     */
    Camera mCamera = null;

    public void SetNeedGetAccess(boolean need)
    {
        this.needGetAccess = need;
    }
    /**
     * An index past the end of the list, as with no device attached, reports false.
     */
    private void getDeviceAccess(int curIndex) {
        if(curIndex < usbCameraDevices.size()) {
            UsbDevice usbDevice = usbCameraDevices.get(curIndex);
            if (!needGetAccess) {
                Log.i(TAG, "noNeedGetAccess  open!!  curIndex:" + curIndex);
                if (!openUsbCamera(usbDevice)) {
                    openNextDevice();
                }
            } else {
                if (this.usbManager.hasPermission(usbDevice)) {
                    Log.i(TAG, "getUvcAccess  hasPermission ");

                    if(!openUsbCamera(usbDevice)) {
                        openNextDevice();
                    }
                } else {
                    Log.i(TAG, "getUvcAccess  requestPermission ");

                    // The receiver is registered once and reused for later permission requests;
                    // CloseCamera unregisters it.
                    if (this.usbReceiver == null) {
                        this.intentFilter = new IntentFilter();
                        this.intentFilter.addAction(ACTION_USB_DEVICE_PERMISSION);
                        usbReceiver = new UsbReceiver();
                        application.registerReceiver(usbReceiver, intentFilter);
                    }

                    Intent intent = new Intent(ACTION_USB_DEVICE_PERMISSION);
                    // Kept to this package, as a mutable PendingIntent needs an explicit intent.
                    intent.setPackage(application.getPackageName());
                    // Request code 0 means every request shares one PendingIntent; it is mutable
                    // so that the system can fill in the device and permission extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    // Returns at once; the answer arrives later in UsbReceiver.onReceive, which
                    // continues the walk from curDeviceIndex.
                    this.usbManager.requestPermission(usbDevice, pendingIntent);
                }
            }
        } else if(usbCameraCallBack != null) {
            usbCameraCallBack.OnOpenResult(false);
        }
    }

    /**
     * Reports success to the callback here; on failure it stays silent and returns false so the
     * caller moves to the next device.
     */
    private boolean openUsbCamera(UsbDevice usbDevice){
        Log.i(TAG, "openUsbCamera  curDeviceIndex :" + curDeviceIndex);
        int error = openPermissionUsbCamera(usbDevice);
        if(error == 0)
        {
            Log.i(TAG, "openUsbCamera  success ");
            if(usbCameraCallBack != null)
            {
                usbCameraCallBack.OnOpenResult(true);
            }
        }
        else
        {
            Log.i(TAG, "openUsbCamera  failed ");
        }
        return error == 0;
    }

    /**
     * Stops at the last index, e.g. with 3 devices a failure at index 2 reports false instead of
     * moving to index 3.
     */
    private void openNextDevice() {

        if(curDeviceIndex < usbCameraDevices.size() - 1)
        {
            curDeviceIndex++;
            Log.i(TAG, "openNextDevice  curDeviceIndex: " + curDeviceIndex);
            getDeviceAccess(curDeviceIndex);
        }
        else
        {
            Log.i(TAG, "openUsbCamera all failed");
            if(usbCameraCallBack != null)
            {
                usbCameraCallBack.OnOpenResult(false);
            }
        }

    }

    private int openPermissionUsbCamera(UsbDevice usbDevice)
    {
        // An open camera makes every device fail with -1, so CloseCamera must run before another
        // device can be opened.
        if(this.jxCamera != null)
        {
            Log.i(TAG,"openPermissionUsbCamera: already open");
            return -1;
        }
        // 获取设备连接
        UsbDeviceConnection conn = this.usbManager.openDevice(usbDevice);
        if(conn == null)
        {
            Log.i(TAG,"openPermissionUsbCamera: open conn fail");
            return -1;
        }

        // The camera takes the device's vendor, product, bus and device numbers, its USB
        // file-system name and the open connection.
        this.jxCamera = new JXUvcCamera(JXUvcCamera.getVendorId(usbDevice),
                JXUvcCamera.getProductId(usbDevice),
                JXUvcCamera.getBusNum(usbDevice),
                JXUvcCamera.getDevNum(usbDevice),
                JXUvcCamera.getUSBFSName(usbDevice),
                conn);

        int err = this.jxCamera.openCamera();
        // Clears jxCamera on failure so a later device can still be opened, and closes the
        // connection that was opened for it.
        if(err != 0)
        {
            this.jxCamera = null;
            conn.close();
        }
        return err;
    }

    /**
     * Order of teardown: the active camera, the permission receiver, the legacy camera, then the
     * native renderer set up in the constructor.
     */
    public void CloseCamera()
    {
        if(jxCamera != null)
        {

            jxCamera.closeCamera();
            jxCamera = null;

        }

        if(usbReceiver != null)
        {
            application.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        ControlCamera(false);
        JXNativeMethods.nativeRenderRelease();
        Log.i(TAG, "CloseCamera: ");
    }

    /**
     * Reads the app's version code, which decides whether the unpacked resources are current; if
     * the package lookup fails, mVersionCode keeps its earlier value.
     */
    private void initVersion(final Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    ///> 骨骼识别功能
    public void EnableSkeletonAbility()
    {
        // A second call while a thread exists does nothing; DisableSkeletonAbility clears the
        // field so the ability can be started again.
        if(skeletonThread == null) {
            skeletonThread = new Thread(new Runnable() {
                // Frame bytes from the camera and their direct-buffer copy, kept across frames and
                // rebuilt only when the skeleton size changes.
                private byte[] imageData = null;
                private ByteBuffer nativeBuffer = null;

                private int fps;
                private long startTime;

                @Override
                public void run() {
                    initVersion(application);

                    ResourceHelper.init(application);
                    boolean success;
                    // Resources are unpacked from the bundled zip once per version code; the
                    // result is saved, and a failed unpack ends the thread before any detector is
                    // built.
                    if (!ResourceHelper.isResourceReady(application, mVersionCode)) {
                        String resourcePath = application.getFilesDir().getAbsolutePath() + "/assets";
                        File dst = new File(resourcePath);
                        String zipName = "resource.zip";
                        success = FileUtils.unzipAssetFile(application, zipName, dst);
                        ResourceHelper.setResourceReady(application, success, mVersionCode);
                    } else {
                        success = true;
                    }
                    if (!success) {
                        return;
                    }

                    skeletonDetector = new SkeletonDetect();
                    String resourceDir = modelPath;
                    String licensePath = ResourceHelper.getLicensePath(LICENSE_NAME);
                    // Init uses the path set by SetModelPath, so SetModelPath should be called
                    // before enabling; only a result of 0 starts the frame loop.
                    int result = skeletonDetector.init(application, resourceDir, licensePath);
                    Log.i(TAG, "skeletonDetector init result = " + result);
                    if (result == 0) {
                        shouldRun = true;
                        while (shouldRun) {
                            // Read once per frame, so CloseCamera clearing the field on another
                            // thread cannot leave this frame with a null camera.
                            JXCameraInterface camera = jxCamera;
                            if(camera == null || !camera.hasNewData())
                            {
                                try {
                                    // Polls every 5 ms while there is no camera or no new frame,
                                    // which also keeps the wait for shouldRun short.
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            if (imageData == null || imageData.length != camera.getSkeletonWidth() * camera.getSkeletonHeight() * 3) {

                                // RGB888 has 3 bytes per pixel, e.g. 160 x 120 gives 57,600 bytes.
                                // The buffer is sized again when the skeleton size changes, e.g.
                                // after another camera opens.
                                imageData = new byte[camera.getSkeletonWidth() * camera.getSkeletonHeight() * 3];

                                nativeBuffer = ByteBuffer.allocateDirect(imageData.length);
                                nativeBuffer.order(ByteOrder.nativeOrder());
                                Log.i(TAG,"new native buffer : " + nativeBuffer.capacity());
                            }

                            camera.readCameraData(imageData);
                            Arrays.fill(skeletonInfo.pointsArray, 0);
                            skeletonInfo.width = camera.getSkeletonWidth();
                            skeletonInfo.height = camera.getSkeletonHeight();
                            skeletonInfo.rotation = 0;
                            skeletonInfo.num = 0;
                            // put advances the position to the end of the buffer; resetting it to
                            // 0 lets the detector read from the first byte and lets the next
                            // frame's put fit instead of overflowing.
                            nativeBuffer.put(imageData);
                            nativeBuffer.position(0);
                            // Row stride is width * 3 because the RGB888 rows are packed with no
                            // padding.
                            BefSkeletonInfo detectResult = skeletonDetector.detectSkeleton(nativeBuffer, BytedEffectConstants.PixlFormat.RGB888, camera.getSkeletonWidth(), camera.getSkeletonHeight(), camera.getSkeletonWidth() * 3, BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0);

                            //骨骼处理：每个骨骼14个关键点，按x、y依次写入
                            if(detectResult != null && (detectResult.getSkeletonNum() > 0)) {

                                BefSkeletonInfo.Skeleton[] skeletons = detectResult.getSkeletons();

                                int skeletonNum = 0;
                                for(BefSkeletonInfo.Skeleton skeleton : skeletons) {
                                    // pointsArray holds two skeletons; any further ones are left out.
                                    if(skeletonNum * NativeBefSkeletonInfo.POINTXY_NUM >= skeletonInfo.pointsArray.length) {
                                        break;
                                    }
                                    int index = 0;
                                    for(int i=0;i<14;i++){
                                        // Each skeleton takes 28 floats, 14 keypoints as x,y
                                        // pairs, so skeleton 2 starts at index 56.
                                        skeletonInfo.pointsArray[skeletonNum*NativeBefSkeletonInfo.POINTXY_NUM+index] = skeleton.getKeypoints()[i].getX();
                                        skeletonInfo.pointsArray[skeletonNum*NativeBefSkeletonInfo.POINTXY_NUM+index+1] = skeleton.getKeypoints()[i].getY();
                                        index+=2;
                                    }
                                    skeletonNum++;
                                }

                                // The count sent to native code is the number of skeletons copied,
                                // which can be lower than the detector's count when the array is
                                // full.
                                skeletonInfo.num = skeletonNum;
                                lastSkeletonNum = skeletonNum;

                                JXNativeMethods.setSkeletonDataToNative(skeletonInfo.width,
                                        skeletonInfo.height,
                                        skeletonInfo.rotation,
                                        skeletonInfo.num,
                                        skeletonInfo.pointsArray);

                                // Counts only frames with skeletons and logs once per window of at
                                // least 1000 ms, e.g. 25 such frames in 1.02 s logs 25, then
                                // restarts the count.
                                if(startTime == 0){
                                    startTime = System.currentTimeMillis();
                                }
                                fps++;
                                if(System.currentTimeMillis() - startTime >= 1000) {
                                    Log.i(TAG,"skeleton detector fps : " + fps);
                                    fps = 0;
                                    startTime = System.currentTimeMillis();
                                }

                            }else {
                                // Only a change from some skeletons to none is pushed to native
                                // code, with a count of 0; repeated empty frames send nothing, and
                                // the -1 start value makes the first empty frame send one update.
                                if(lastSkeletonNum!=0){
                                    int index = 0;
                                    for(int i=0;i<14;i++){
                                        skeletonInfo.pointsArray[index] = 0;
                                        skeletonInfo.pointsArray[index+1] = 0;
                                        index+=2;
                                    }
                                    JXNativeMethods.setSkeletonDataToNative(skeletonInfo.width,
                                            skeletonInfo.height,
                                            skeletonInfo.rotation,
                                            0,
                                            skeletonInfo.pointsArray);
                                    lastSkeletonNum = 0;
                                }
                            }
                        }
                    }
                    // Runs after the loop ends and also after a failed init, so the detector is
                    // released on both paths.
                    if (skeletonDetector != null) {
                        skeletonDetector.release();
                        skeletonDetector = null;
                        Log.i(TAG, "skeleton detector release");
                    }

                    imageData = null;
                    nativeBuffer = null;
                }
            });

            skeletonThread.start();


        }
    }


    ///> 取消骨骼识别功能
    public void DisableSkeletonAbility()
    {
        // Clears the flag before joining, so the thread's loop ends on its next check and the
        // caller blocks until the detector is released.
        shouldRun = false;
        if(skeletonThread != null){
            try {
                skeletonThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            skeletonThread = null;
        }
    }

    /**
     * Skeleton count last sent to native code; -1 until the first frame is processed.
     */
    int lastSkeletonNum = -1;

    /**
     * These getters return 0 while no camera is open, otherwise the active camera's values.
     */
    public int GetSkeletonWidth()
    {
        if(jxCamera == null) {
            return 0;
        }

        return jxCamera.getSkeletonWidth();
    }

    public int GetSkeletonHeight()
    {
        if(jxCamera == null) {
            return 0;
        }
        return jxCamera.getSkeletonHeight();
    }

    public int GetCameraWidth()
    {
        if(jxCamera == null) {
            return 0;
        }
        return jxCamera.getCameraWidth();
    }

    public int GetCameraHeight()
    {
        if(jxCamera == null) {
            return 0;
        }
        return jxCamera.getCameraHeight();
    }

    /**
     * Forwards to the current camera and does nothing while none is open; initRender and
     * destroyRender below follow the same rule.
     */
    private void requestJavaRendering(int time) {
        if(jxCamera == null) {
            return;
        }
        jxCamera.requestRendering(time);
    }

    private void initRender() {
        if(jxCamera != null) {
            jxCamera.initRender();
            Log.i(TAG,"initRender: ");
        }
    }

    private void destroyRender() {
        if(jxCamera != null) {
            jxCamera.destroyRender();
        }
    }

    /**
     * Model directory given to the detector's init; null until SetModelPath is called.
     */
    String modelPath;

    /**
     * Handles the answer to each USB permission request and continues or ends the device walk.
     */
    private class UsbReceiver extends BroadcastReceiver {
        public UsbReceiver() {
        }

        @Override //BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "getUvcAccess  requestPermission   onReceive   curDeviceIndex:" + curDeviceIndex);

            // The device is taken from the broadcast, not from the list, so the granted device is
            // the one opened.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // check whether the device is usb video class device or not
            if (JXUvcCamera.isUsbCamera(usbDevice)){
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.i(TAG, "onReceive: " + permission);

                // A denied permission counts as a failed device and moves on to the next one.
                if(permission) {
                    if(!openUsbCamera(usbDevice)) {
                        openNextDevice();
                    }
                } else {
                    openNextDevice();
                }
            }else {
                // A non-UVC device in the broadcast still advances the walk, so the callback is
                // reached even then.
                Log.i(TAG, "onReceive: not usb camera device");
                openNextDevice();
            }
        }
    }

}
