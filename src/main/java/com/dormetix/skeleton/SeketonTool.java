/*
 * Runs skeleton detection on frames pulled from native code and passes the resulting keypoints
 * back to native code. Start registers for activity lifecycle events and calls initSDK once camera
 * and storage permissions are granted; otherwise it opens PermissionsActivity, and
 * onActivityResumed retries initSDK later. initSDK unzips model resources when they are not ready
 * for the app's version code, then initSkeleton creates the detector and starts a polling thread.
 * Each frame goes through DetectSkeleton, which packs up to two skeletons into a shared holder for
 * native code. Stop sets the done flag that ends the thread, and the thread then releases the
 * detector.
 */
package com.dormetix.skeleton;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.labcv.effectsdk.BefSkeletonInfo;
import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.bytedance.labcv.effectsdk.SkeletonDetect;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SeketonTool implements Application.ActivityLifecycleCallbacks {

    /**
     * Extracts a zipped asset into filesDir/assets on a background thread, then records the
     * outcome and creates the detector on the main thread.
     */
    class UnzipTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;

        public UnzipTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String assetPath = strings[0];
            String targetPath = mContext.getFilesDir().getAbsolutePath() + "/assets";
            File targetFile = new File(targetPath);
            return FileUtils.unzipAssetFile(mContext, assetPath, targetFile);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Stores the success flag under mVersionCode so a later initSDK can skip the unzip;
            // initSkeleton is called whatever the result.
            ResourceHelper.setResourceReady(mContext, success, mVersionCode);
            initSkeleton();
        }
    }

    public SeketonTool() {
    }

    /**
     * Volatile so that the double-checked locking in Instance never hands another thread a
     * half-built object.
     */
    private static volatile SeketonTool instance = null;
    /**
     * Lets initSDK do resource setup and detector creation only once per instance.
     */
    private boolean isInitSDK;
    /**
     * Written by Stop and read by the polling thread on another thread, so volatile makes the
     * change visible to the loop.
     */
    private volatile boolean done;

    public static SeketonTool Instance() {
        if (instance == null) {
            synchronized (SeketonTool.class) {
                if (instance == null) {
                    instance = new SeketonTool();
                }
            }
        }

        return instance;
    }

    /**
     * Start, Stop and initSkeleton cast this to Activity, so Start must be given an Activity.
     */
    private Context context;
    private Gson gson = new Gson();

    private SkeletonDetect mSkeletonDetector;
    private int mVersionCode;

    /**
     * Reused for every frame; DetectSkeleton overwrites all of its fields before each native
     * handoff.
     */
    private NativeBefSkeletonInfo nativeSkeletonInfo = new NativeBefSkeletonInfo();

    private final String LICENSE_NAME = "haixin_19700101_20991231_com.dormetix.keepdance_haixin_v3.6.1.licbag";

    public void Start(Context context) {
        Log.i("MyLog", "x");
        this.context = context;
        ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        // Below Android M, permissions are granted at install time, so initialisation can start at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initSDK();
            } else {
                // PermissionsActivity does not call initSDK itself; the onActivityResumed callback
                // retries it when the matching activity comes back.
                Intent intent = new Intent(context, PermissionsActivity.class);
                context.startActivity(intent);
            }
        } else {
            initSDK();
        }

        Log.i("MyLog", "Start");
    }

    public void Stop() {
        // Clears the singleton, ends the polling thread, which then releases the detector, and
        // stops listening to activity lifecycles; the next Instance().Start begins afresh.
        if (SeketonTool.instance != null) {
            SeketonTool.instance = null;
        }
        done = true;
        if (context != null) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        Log.i("MyLog", "Stop");
    }

    public void initSDK() {
        if (!isInitSDK) {
            // initVersion must run first because the resource readiness check is keyed by
            // mVersionCode.
            initVersion(context);
            ResourceHelper.init(context);


            if (!ResourceHelper.isResourceReady(context, mVersionCode)) {
                UnzipTask unzipTask = new UnzipTask(context);
                unzipTask.execute("resource.zip");
            } else {
                initSkeleton();
            }

            // Set before the unzip task finishes, so a second call during extraction does not
            // start another task.
            isInitSDK = true;
        }
    }

    private void initVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            // If the package lookup fails, mVersionCode stays 0 and resources are tracked under
            // version 0.
            mVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void initSkeleton() {
        mSkeletonDetector = new SkeletonDetect();

        // LICENSE_NAME为授权文件名
        String modelPath = ResourceHelper.getSkeletonModelPath();
        // A return value of 0 means success; any other value shows the toast and starts no polling
        // thread.
        int ret = mSkeletonDetector.init(context, modelPath, ResourceHelper.getLicensePath(LICENSE_NAME));
        if (ret != 0) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Skeleton Initialization failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            Log.i("MyLog","Skeleton Initialization sccessed");

            new Thread(new Runnable() {
                public void run() {

                    try {
                        // Polls until done is set. Any exception ends the loop for good, and the
                        // finally block marks done and releases the detector.
                        while(!done)
                        {
                            ByteBuffer buff = NativeDetectSkeleton.getData();
                            // An empty buffer means no frame is available, so the loop only sleeps
                            // and polls again.
                            if(buff.capacity()>0)
                            {
                                int w = NativeDetectSkeleton.getWidth();
                                int h = NativeDetectSkeleton.getHeight();
                                int r = NativeDetectSkeleton.getRotation();
                                SeketonTool.this.DetectSkeleton(buff,w,h,r);
                            }
                            // The 10 ms pause limits polling to about 100 checks per second.
                            Thread.sleep(10);
                        }
                    }catch (Exception e)
                    {
                        Log.i("MyLog","getData err "+e.toString());
                        e.printStackTrace();
                    }
                    finally {
                        Log.i("MyLog","getData finish");
                        done = true;
                        mSkeletonDetector.release();
                    }
                }
            }).start();
        }
    }

    /**
     * Maps rotation codes 0 to 3 to clockwise 0, 90, 180 and 270 degrees; any other code is
     * detected as 0 but is still passed to native code unchanged. The buffer is read as RGBA8888
     * with a stride of w*4, so a 640-wide frame has 2560 bytes per row.
     */
    public void DetectSkeleton(ByteBuffer buffer,int w,int h,int r) {

        if (mSkeletonDetector != null) {
            BytedEffectConstants.Rotation rotation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0;
            switch (r) {
                case 0:
                    rotation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0;
                    break;
                case 1:
                    rotation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_90;
                    break;
                case 2:
                    rotation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_180;
                    break;
                case 3:
                    rotation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_270;
                    break;
            }
            BefSkeletonInfo skeletonInfo = mSkeletonDetector.detectSkeleton(buffer,
                    BytedEffectConstants.PixlFormat.RGBA8888,w,h, w * 4, rotation);

            // Clearing stops a previous frame's points from leaking through: if the last frame had
            // two people and this one has one, the second block is zeroed and num is 1.
            Arrays.fill(nativeSkeletonInfo.pointsArray, 0);
            nativeSkeletonInfo.width = w;
            nativeSkeletonInfo.height = h;
            nativeSkeletonInfo.rotation = r;
            nativeSkeletonInfo.num = 0;
            if (skeletonInfo != null && skeletonInfo.getSkeletonNum() > 0) {
                int index = 0;
                BefSkeletonInfo.Skeleton[] skeletons = skeletonInfo.getSkeletons();
                for (BefSkeletonInfo.Skeleton skeleton : skeletons) {
                    // pointsArray holds two skeletons; any further ones are left out.
                    if (index * NativeBefSkeletonInfo.POINTXY_NUM >= nativeSkeletonInfo.pointsArray.length) {
                        break;
                    }
                    int j = 0;
                    // 每个骨骼14个关键点
                    for (int i = 0; i < 14; i++) {
                        // Person index p and keypoint i land at p*28+2i for x and p*28+2i+1 for y;
                        // for example, person 1, keypoint 3 gives x at 34 and y at 35.
                        nativeSkeletonInfo.pointsArray[index * NativeBefSkeletonInfo.POINTXY_NUM + j] = skeleton.getKeypoints()[i].getX();
                        nativeSkeletonInfo.pointsArray[index * NativeBefSkeletonInfo.POINTXY_NUM + j + 1] = skeleton.getKeypoints()[i].getY();
                        j += 2;
                    }
                    index++;
                }
                // num is the count actually packed, so it is at most 2 even when more skeletons
                // were detected.
                nativeSkeletonInfo.num = index;
            }

            NativeBefSkeleton.setSkeleton(nativeSkeletonInfo.width, nativeSkeletonInfo.height, nativeSkeletonInfo.rotation,
                    nativeSkeletonInfo.num, nativeSkeletonInfo.pointsArray);

            // Runs after the native handoff, so native code gets unrotated points. The changes
            // only alter the Java objects; a frame with no detection result has nothing to turn.
            if (skeletonInfo == null) {
                return;
            }
            // Case 1 maps (x,y) to (h-y, x), case 2 to (w-x, h-y) and case 3 to (y, w-x). With
            // w=640 and h=480, the point (100,50) becomes (430,100), (540,430) and (50,540). Code
            // 0 and unknown codes leave the points unchanged.
            switch (r) {
                case 1:
                    TransformSkeleton(skeletonInfo,w,h,true,false,true);
                    break;
                case 2:
                    TransformSkeleton(skeletonInfo,w,h,false,true,true);
                    break;
                case 3:
                    TransformSkeleton(skeletonInfo,w,h,true,true,false);
                    break;
            }
        }
    }

    /**
     * Changes the keypoints in place through their setters. Flips are applied before the swap, and
     * w and h are the unrotated frame size, so every flip uses the original axes.
     */
    public void TransformSkeleton(BefSkeletonInfo skeletonInfo,int w,int h,boolean swapXY,boolean flipX,boolean flipY)
    {
        BefSkeletonInfo.Skeleton[] skeletons = skeletonInfo.getSkeletons();
        for(int i = 0;i < skeletons.length;i++) {
            BefSkeletonInfo.Skeleton skeleton = skeletons[i];
            BefSkeletonInfo.SkeletonPoint[] points = skeleton.getKeypoints();
            for (int j = 0;j < points.length;j++) {
                BefSkeletonInfo.SkeletonPoint point = points[j];

                if(flipX) {
                    point.setX(w-point.getX());
                }
                if(flipY)
                {
                    point.setY(h-point.getY());
                }
                if(swapXY)
                {
                    float x = point.getX();
                    point.setX(point.getY());
                    point.setY(x);
                }
            }
        }
    }

    /**
     * Packs the 4 bytes of each pixel with byte 0 in the lowest bits. For bytes
     * 0x11,0x22,0x33,0x44 the result is 0x44332211, which ARGB_8888 reads as A=0x44, R=0x33,
     * G=0x22, B=0x11. byteColors must hold at least w*h*4 bytes.
     */
    public int[] bytes2Colors(byte[] byteColors, int w, int h) {
        int[] intColors = new int[w * h];
        for (int height = 0; height < h; ++height) //控制高度
            for (int width = 0; width < w; ++width) {
                // 每个像素4个字节，依次取出r、g、b、a
                int r = byteColors[(height * w + width) * 4 + 0] & 0xff;
                int g = (byteColors[(height * w + width) * 4 + 1] & 0xff) << 8;
                int b = (byteColors[(height * w + width) * 4 + 2] & 0xff) << 16;
                int a = (byteColors[(height * w + width) * 4 + 3] & 0xff) << 24;
                intColors[height * w + width] = r | g | b | a; //合成一个整型颜色值。注意，这里的位置有变化
            }
        return intColors;
    }

    public Bitmap decodeBytes2ToBitmap(byte[] argbByteColors, int w, int h) {
        int[] pixels = bytes2Colors(argbByteColors, w, h);

        if (pixels == null) return null;
        return Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Starting at -1 makes the time check pass on the first call.
     */
    long lastDrawTime = -1;

    public void Draw(byte[] buff, int w, int h) {
        // Writes a PNG when more than 2 ms have passed since the last one.
        if (System.currentTimeMillis() - lastDrawTime > 2) {
            Bitmap bitmap = decodeBytes2ToBitmap(buff, w, h);
            try {

                // Each file is named by the current millisecond time inside the external cache
                // directory.
                String file = context.getExternalCacheDir() + "/" + System.currentTimeMillis() + ".png";
                OutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
            } catch (Exception e) {
                Log.e("MyLog", e.toString());
            }

            // Taken after the write, so the gap is measured from the end of the previous save.
            lastDrawTime = System.currentTimeMillis();
        }
    }

    // 实现Application.ActivityLifecycleCallbacks接口的钩子函数
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only activities whose local class name contains "Unity" trigger a retry; isInitSDK makes
        // repeated resumes do nothing after the first successful call.
        if (activity.getLocalClassName().contains("Unity")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the camera is checked here, while Start also requires storage before
                // calling initSDK.
                if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    initSDK();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
