/*
 * Asks for runtime permissions one after another, in the order package install, camera,
 * microphone, storage, and closes itself at the end. Each check method either requests its
 * permission or, if it is already granted or the platform is too old for runtime permissions,
 * calls the next check directly. onRequestPermissionsResult picks up the chain from the request
 * code, so a denial only shows a toast and moves on. The activity finishes once the storage step
 * has been asked or skipped.
 */
package com.dormetix.skeleton;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class PermissionsActivity extends Activity {
    /**
     * Request codes tell onRequestPermissionsResult which step of the chain has just answered.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_MICROPHONE = 2;
    private static final int REQUEST_STORAGE = 3;
    private static final int REQUEST_INSTALL_PACKAGES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏、无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Starts the chain at its first step; every later step is reached from here or from the
        // result callback.
        checkInstallApkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result stops the chain here, and the activity is left open.
        if(grantResults == null || grantResults.length < 1)
            return;

        // A granted or denied install permission both lead on to the camera check; only the toast
        // differs.
        if(requestCode==REQUEST_INSTALL_PACKAGES) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCameraPermission();
            }
            else {
                Toast.makeText(this, "安装权限被拒绝", Toast.LENGTH_SHORT).show();
                checkCameraPermission();
            }
        }
        // This starts a separate if-chain, but the request codes are distinct, so at most one
        // branch runs per result.
        if(requestCode==REQUEST_CAMERA) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkMicrophonePermission();
            }
            else {
                Toast.makeText(this, "Camera权限被拒绝", Toast.LENGTH_SHORT).show();
                checkMicrophonePermission();
            }
        }
        else if(requestCode==REQUEST_MICROPHONE) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission();
            }
            else {
                Toast.makeText(this, "麦克风权限被拒绝", Toast.LENGTH_SHORT).show();
                checkStoragePermission();
            }
        }
        else if(requestCode==REQUEST_STORAGE) {
            // Storage is the last step, so both outcomes close the activity.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
            else {
                Toast.makeText(this, "存储卡读写权限被拒绝", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void checkCameraPermission()
    {
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.M) {
            int ret = checkSelfPermission(Manifest.permission.CAMERA);
            if(ret != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {"android.permission.CAMERA"},REQUEST_CAMERA);
            }
            else {
                checkMicrophonePermission();
            }
        }
        else {
            checkMicrophonePermission();
        }
    }

    /**
     * Only write access is checked, but read and write are requested together under one code;
     * grantResults[0] then gives the write result.
     */
    private void checkStoragePermission()
    {
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.M) {
            int ret = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(ret != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.READ_EXTERNAL_STORAGE"
                        },REQUEST_STORAGE);
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    private void checkMicrophonePermission()
    {
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.M) {
            int ret = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if(ret != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[] {"android.permission.RECORD_AUDIO"},REQUEST_MICROPHONE);
            }
            else {
                checkStoragePermission();
            }
        }
        else {
            checkStoragePermission();
        }
    }

    /**
     * The install permission only exists from Android O onward; older versions go straight to the
     * camera step.
     */
    private void checkInstallApkPermission()
    {
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.O) {
            boolean isInstall = getPackageManager().canRequestPackageInstalls();
            if(!isInstall)
            {
                requestPermissions(
                        new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES},REQUEST_INSTALL_PACKAGES);
            }
            else {
                checkCameraPermission();
            }
        }
        else {
            checkCameraPermission();
        }
    }
}
