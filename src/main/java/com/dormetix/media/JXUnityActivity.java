/*
 * Hosts the Unity player, and also reads launch parameters and handles runtime camera and storage
 * permission requests. When onCreate finds no media handler in JXAppUtil, it forwards its launch
 * intent to JXBackgroundActivity and finishes. Otherwise it sets up the analytics SDK and remote
 * config, then passes Mode, FunctionId and DanceId from intent extras or deep-link path segments
 * to JXCommunicationController. Permissions follow a fixed sequence: GetPermission stores the mode
 * and callback, a check method either reports at once or calls requestPermissions, and
 * onRequestPermissionsResult resumes. In REQUEST_ALL mode the camera check always leads into the
 * storage check.
 */
package com.dormetix.media;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dormetix.R;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.UnityLog;
import com.umeng.cconfig.RemoteConfigSettings;
import com.umeng.cconfig.UMRemoteConfig;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;

public class JXUnityActivity extends UnityPlayerActivity {

  /**
   * Static, so it is shared by every instance of this activity. It records which GetPermission
   * mode is active, so onRequestPermissionsResult can decide whether a camera answer should lead
   * into the storage request.
   */
  static int RequestPermissionType;
  static final String TAG = "Unity/Permission";
  private static final String SINGLE_PERMISSION = "android.permission.CAMERA";
  /**
   * These values serve both as permissionType arguments to GetPermission and as request codes for
   * requestPermissions. A permissionType with no case in GetPermission, such as 2 or 4, only
   * stores the type and callback and requests nothing.
   */
  private static final int REQUEST_ALL     = 0x00;
  private static final int REQUEST_CAMERA  = 0x01;
  private static final int REQUEST_MICROPHONE  = 0x02;
  private static final int REQUEST_STORAGE  = 0x03;
  private static final int REQUEST_INSTALL_PACKAGES  = 0x04;
  /**
   * Set on each GetPermission call. It is nulled after the last result of a sequence, so a later
   * result does not reach a stale listener.
   */
  OnPermissionResultCallBack resultCallBack = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The trace starts before super.onCreate so that Unity's startup is measured. It is closed by
    // onActivityCreateEnd at the end of this method on both branches.
    com.huawei.agconnect.apms.instrument.TraceManager.startActivityTrace(this.getClass().getName());
    super.onCreate(savedInstanceState);


    // The check runs on every creation. The whole launch intent is nested under "extra" so that
    // its extras or deep-link data survive the hop, and finish() stops Unity from starting in this
    // instance.
    if (JXAppUtil.Instance().mediaActivityHandler == null) {
      // No media handler yet: hand the launch intent over to JXBackgroundActivity
      UnityLog.logi("ja on create 1 : " + JXUnityActivity.this.hashCode());
      Intent passinIntent = new Intent(this.getApplicationContext(), JXBackgroundActivity.class);
      passinIntent.putExtra("extra", this.getIntent());
      startActivity(passinIntent);
      finish();
    }
    else {
      UnityLog.logi("ja on create 22 : " + JXUnityActivity.this.hashCode() + "   activityName:" + this.getLocalClassName());

      UMConfigure.setLogEnabled(true);

      UMRemoteConfig mRemoteConfig = UMRemoteConfig.getInstance();

      // With auto-update on, fetched values replace the XML defaults set below without an explicit
      // activate call.
      RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
              .setAutoUpdateModeEnabled(true).build();
      mRemoteConfig.setConfigSettings(configSettings);

      mRemoteConfig.setDefaults(R.xml.cloud_config_parms);

      String appKey = "YOUR_UMENG_APP_KEY";
      String channel = "none";

      // If the package lookup throws, appKey and channel keep their initial values, and preInit
      // still runs with them.
      try {
        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        channel = appInfo.metaData.getString("install_channel");
        appKey =  appInfo.metaData.getString("UmengAppKey");
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      UnityLog.logi("channel : " + channel);
      // preInit runs after the metadata read, so the channel and key from the manifest take
      // effect.
      UMConfigure.preInit(this, appKey, channel);


      Intent intent = this.getIntent();
      if (intent != null) {
        SetOpenParams(intent);

        Intent originalIntent = intent.getParcelableExtra("extra");
        if (originalIntent != null) {
          SetOpenParams(originalIntent);
        }
      }
    }



    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityCreateEnd();
  }
  @Override
  protected  void onRestart() {
    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
    super.onRestart();
    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityRestartEnd();
  }

  @Override
  protected void onStart() {
    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityStartBegin(this.getClass().getName());
    super.onStart();
    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityStartEnd();
  }

  @Override
  protected void onResume() {
    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
    super.onResume();

    UnityLog.logd("ja enter on resume : " + JXUnityActivity.this.hashCode());

    com.huawei.agconnect.apms.instrument.AppInstrumentation.onActivityResumeEnd();
  }

  @Override
  protected void onPause() {
    super.onPause();
    UnityLog.logd("ja enter on pause : " + JXUnityActivity.this.hashCode());
  }

  @Override
  protected void onStop() {
    super.onStop();
    UnityLog.logd("ja enter on stop : " + JXUnityActivity.this.hashCode());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Parameters come from getIntent(), not the intent argument, so they reflect whatever intent
    // the activity holds after super.onNewIntent.
    Intent callIntent = getIntent();
    if (callIntent != null){
      SetOpenParams(callIntent);
    }

  }

  /**
   * A non-null extras bundle always takes precedence over URI data, even if it lacks all three
   * keys; in that case it passes three nulls.
   */
  void SetOpenParams(Intent callIntent)
  {
    Bundle bundle = callIntent.getExtras();
    if (bundle != null) {
      UnityLog.logi("Launch application type:  bundle");
      String mode = bundle.getString("Mode");
      String funcId = bundle.getString("FunctionId");
      String danceId = bundle.getString("DanceId");

      UnityLog.logi("mode:" + mode + "  funcId:" + funcId + "  danceId:" + danceId);

      JXCommunicationController.Instance().SetOpenParams(mode, funcId, danceId);
    } else {
      UnityLog.logi("Launch application type:  url");
      Uri data = callIntent.getData();
      if (data != null) {
        String mode = null;
        String funcId = "";
        String danceId = "";

        UnityLog.logi("URL : " + data.toString());
        UnityLog.logi("URL : Scheme : " + data.getScheme());
        UnityLog.logi("URL : Host : " + data.getHost());
        List<String> paramPaths = data.getPathSegments();

        for (int i=0;i<paramPaths.size();i++){
          UnityLog.logi("URL : PathSegment : " + paramPaths.get(i));
        }

        // With no segments, mode stays null and both ids stay "", yet the controller is still
        // called.
        if (paramPaths.size() > 0) {
          mode = paramPaths.get(0);
        }
        UnityLog.logi("URL : Mode : " + mode);

        // A recognised mode with no second segment sets its id to null, while the id of the other
        // mode stays "". For example, /1 gives funcId "" and danceId null.
        if ("0".equals(mode)) {
          if (paramPaths.size() > 1) {
            funcId = paramPaths.get(1);
          } else {
            funcId = null;
          }
          UnityLog.logi("URL : FunctionId : " + funcId);
        } else if ("1".equals(mode)) {
          if (paramPaths.size() > 1) {
            danceId = paramPaths.get(1);
          } else {
            danceId = null;
          }
          UnityLog.logi("URL : DanceId : " + danceId);
        }

        JXCommunicationController.Instance().SetOpenParams(mode, funcId, danceId);
      }
    }
  }

  /**
   * Leaving the body empty and not calling super swallows the back key, so back never finishes
   * this activity.
   */
  @Override
  public void onBackPressed() {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    UnityLog.logd("ja enter destroy : " + JXUnityActivity.this.hashCode());


    super.onDestroy();
    UnityLog.logd("ja leave destroy : " + JXUnityActivity.this.hashCode());

  }

  private boolean preferVulkan() {
    // This is true only for devices whose manufacturer string is exactly "Google" and whose model
    // starts with "Pixel".
    return (Build.MANUFACTURER.equals("Google") && Build.MODEL.startsWith("Pixel"));
  }

  private boolean preferES2() {
    // This is true on API 22 and below.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  private String appendCommandLineArgument(String commandLine, String argument)
  {
    // Joins with one space and skips empty parts. For example, "a" and "b" give "a b", null and
    // "b" give "b", and "a" and "" give "a".
    return (argument == null || argument.isEmpty()) ? commandLine : (commandLine == null || commandLine.isEmpty()) ? argument : commandLine + ' ' + argument;
  }


  /**
   * The request itself is asynchronous: results arrive through the callback, either directly from
   * a check method or later from onRequestPermissionsResult.
   */
  public void GetPermission(int permissionType, OnPermissionResultCallBack callBack)
  {
    RequestPermissionType = permissionType;
    resultCallBack = callBack;
    switch (permissionType)
    {
      case REQUEST_ALL:
        checkCameraPermission();
        break;
      case REQUEST_CAMERA:
        checkCameraOnly();
        break;
      case REQUEST_STORAGE:
        checkStoragePermission();
        break;
    }
  }

  /**
   * In REQUEST_ALL mode both methods fire, camera first and then storage. The single modes fire
   * only their own method.
   */
  public interface OnPermissionResultCallBack {
    void OnCameraResult(boolean result);
    void OnStorageResult(boolean result);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {

    // A cancelled request with empty results returns without a callback. resultCallBack stays set
    // until the next GetPermission call replaces it.
    if (grantResults == null || grantResults.length < 1) {
      return;
    }

    // In REQUEST_ALL mode the callback is kept after the camera answer, whether granted or denied,
    // because checkStoragePermission still needs it. It is cleared only after the storage answer.
    if (RequestPermissionType == REQUEST_ALL) {
      if (requestCode == REQUEST_CAMERA) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG, "onRequest   camera  true");
          if (resultCallBack != null)
          {
            resultCallBack.OnCameraResult(true);
          }
          checkStoragePermission();
        } else {
          Log.i(TAG, "onRequest   camera  false");
          Toast.makeText(this, "Camera\u6743\u9650\u88ab\u62d2\u7edd", Toast.LENGTH_SHORT).show();
          if (resultCallBack != null)
          {
            resultCallBack.OnCameraResult(false);
          }
          checkStoragePermission();
        }
      }
      else if (requestCode == REQUEST_STORAGE) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG, "onRequest   storage  true");
          if (resultCallBack != null)
          {
            resultCallBack.OnStorageResult(true);
            resultCallBack = null;
          }

        } else {
          Log.i(TAG, "onRequest   storage  false");
          Toast.makeText(this, "\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650\u88ab\u62d2\u7edd", Toast.LENGTH_SHORT).show();
          if (resultCallBack != null)
          {
            resultCallBack.OnStorageResult(false);
            resultCallBack = null;
          }
        }
      }
    } else if (requestCode == REQUEST_CAMERA) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG, "onRequest   camera  true");
          if (resultCallBack != null)
          {
            resultCallBack.OnCameraResult(true);
            resultCallBack = null;
          }

        } else {
          Log.i(TAG, "onRequest   camera  false");
          Toast.makeText(this, "Camera\u6743\u9650\u88ab\u62d2\u7edd", Toast.LENGTH_SHORT).show();
          if (resultCallBack != null)
          {
            resultCallBack.OnCameraResult(false);
            resultCallBack = null;
          }
        }
    } else if (requestCode == REQUEST_STORAGE) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG, "onRequest   storage  true");
          if (resultCallBack != null)
          {
            resultCallBack.OnStorageResult(true);
            resultCallBack = null;
          }
        } else {
          Log.i(TAG, "onRequest   storage  false");
          Toast.makeText(this, "\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650\u88ab\u62d2\u7edd", Toast.LENGTH_SHORT).show();
          if (resultCallBack != null)
          {
            resultCallBack.OnStorageResult(false);
            resultCallBack = null;
          }
        }
    }
  }


  private void checkCameraPermission() {
    // Below API 23, permissions are granted at install time, so the camera is reported as granted
    // without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      Log.i(TAG, "checkCameraPermission   111");

      if (checkSelfPermission(Manifest.permission.CAMERA) !=
              PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG, "checkCameraPermission  request  111");
        // The answer arrives in onRequestPermissionsResult with code REQUEST_CAMERA. Storage is
        // then checked from there, not here.
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA);
      } else {
        Log.i(TAG, "checkCameraPermission  request   true 222");
        if (resultCallBack != null)
        {
          resultCallBack.OnCameraResult(true);
        }
        checkStoragePermission();
      }
    } else {
      Log.i(TAG, "checkCameraPermission  no request   true  111");

      if (resultCallBack != null)
      {
        resultCallBack.OnCameraResult(true);
      }
      checkStoragePermission();
    }

  }

  private void checkStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.i(TAG, "checkStoragePermission   111");
      // Only write access is checked, but both write and read are requested under one code.
      // onRequestPermissionsResult judges by grantResults[0], which is the write result.
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG, "checkStoragePermission  request  111");
        requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_STORAGE);
      } else {
        Log.i(TAG, "checkStoragePermission  request   true 222");
        if (resultCallBack != null)
        {
          resultCallBack.OnStorageResult(true);
          resultCallBack = null;
        }
      }
    } else {
      Log.i(TAG, "checkStoragePermission  no request   true  111");
      if (resultCallBack != null)
      {
        resultCallBack.OnStorageResult(true);
        resultCallBack = null;
      }
    }
  }

  /**
   * Same checks as checkCameraPermission, but it stops after the camera and clears the callback.
   */
  private void checkCameraOnly() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      Log.i(TAG, "checkCameraPermissionOnly   111");

      if (checkSelfPermission(Manifest.permission.CAMERA) !=
              PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG, "checkCameraPermissionOnly  request  111");
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA);
      } else {
        Log.i(TAG, "checkCameraPermissionOnly  request   true 222");
        if (resultCallBack != null)
        {
          resultCallBack.OnCameraResult(true);
              resultCallBack = null;
        }
      }
    } else {
      Log.i(TAG, "checkCameraPermissionOnly  no request   true  111");

      if (resultCallBack != null)
      {
        resultCallBack.OnCameraResult(true);
        resultCallBack = null;
      }
    }

  }

  public void ExitApp()
  {
    // This ends the whole process, not just this activity, so any other activity or service in it
    // also stops without the normal lifecycle callbacks.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }
}
