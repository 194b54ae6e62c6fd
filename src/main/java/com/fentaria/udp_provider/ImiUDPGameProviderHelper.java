/*
 * Application-facing singleton that owns one ImiUDPGameProvider and connects it to a single
 * OnSkeletonDetectListener. Start creates the provider with the app label as sn and one receive
 * handler that turns joints messages into a native setSkeleton call. The Send methods queue typed
 * messages for every connected searcher, while Close and Stop tear the provider down, and Stop
 * also drops the singleton. Provider callbacks arrive on the provider's threads and are forwarded
 * to the listener; when the last searcher disconnects, an empty skeleton is pushed to native code.
 */
package com.fentaria.udp_provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ImiUDPGameProviderHelper implements ImiUDPGameProvider.ImiUDPGameConnectHandler, ImiUDPGameProvider.ImiUDPGameErrorHandler {

    /**
     * null until Start and again after Close or Stop; each Send method checks it and its
     * processer, so calls made outside that window are silently dropped.
     */
    public ImiUDPGameProvider provider; //Imi UDP游戏服务类
    private static volatile ImiUDPGameProviderHelper instance = null;
    public Gson gson = new Gson();
    /**
     * Last valid skeleton decoded by the joints handler; it is replaced as a whole and not
     * modified in place.
     */
    NativeBefSkeletonInfo nativeSkeletonInfo = new NativeBefSkeletonInfo();

    /**
     * Buffer passed to native code together with a zero count when the last searcher disconnects.
     */
    public float[] pointsArray = new float[NativeBefSkeletonInfo.POINTXY_NUM * 2];

    public interface OnSkeletonDetectListener {
        //-----------------------------------------------------------------------------
        // 错误回调
        //
        //-----------------------------------------------------------------------------
        void onError(int type, String err);

        //-----------------------------------------------------------------------------
        // 客户端连接回调
        //
        //-----------------------------------------------------------------------------
        void onConnect(ImiUDPGameProvider.GameSearcher gameDevice);

        //-----------------------------------------------------------------------------
        // 客户端断开连接回调
        //
        //-----------------------------------------------------------------------------
        void onDisconnect(ImiUDPGameProvider.GameSearcher gameDevice);

        //-----------------------------------------------------------------------------
        // 骨骼数据回调
        //
        //-----------------------------------------------------------------------------
        void onSkeletonDetect(List<PoseKeyPoint> points);

        //-----------------------------------------------------------------------------
        // 分辨率回调
        //
        //-----------------------------------------------------------------------------
        void onResolution(int width, int height);
    }

    public OnSkeletonDetectListener onSkeletonDetect;

    //-----------------------------------------------------------------------------
    // 获取ImiUDPGameProviderHelper实例
    //
    //-----------------------------------------------------------------------------
    public static ImiUDPGameProviderHelper Instance() {
        // Double-checked locking: the volatile instance makes the fully constructed helper visible
        // to other threads, and the inner check stops two racing callers from each creating one.
        if(instance == null) {
            synchronized (ImiUDPGameProviderHelper.class) {
                if (instance == null) {
                    instance = new ImiUDPGameProviderHelper();
                }
            }
        }
        return instance;
    }

    //-----------------------------------------------------------------------------
    // 发送卡路里数据
    //-----------------------------------------------------------------------------
    public void SendCalorie(int calorie)
    {
        // Builds a message such as "drarelio.calorie250", with no separator after the header, and
        // hands it to the Processer queue; nothing is sent until the next loop pass.
        String calorieMessage = ImiMessageCreator.buildFromCalorie(calorie);
        if(provider != null && provider.processer != null) {
            provider.processer.send(calorieMessage);
        }
    }

    //-----------------------------------------------------------------------------
    // 发送用户信息
    //-----------------------------------------------------------------------------
    public void SendPlayerInfo(boolean playerInfo)
    {
        // Encodes the flag as "drarelio.playerInfotrue" or "drarelio.playerInfofalse".
        String playerInfoMessage = ImiMessageCreator.buildFromPlayerInfo(playerInfo);
        if(provider != null && provider.processer != null) {
            provider.processer.send(playerInfoMessage);
        }
    }

    //-----------------------------------------------------------------------------
    // 发送是否特效
    //-----------------------------------------------------------------------------
    public void SendStrengthenEffect(boolean strengthenEffect)
    {
        String strengthenEffectMessage = ImiMessageCreator.buildFromStrengthenEffect(strengthenEffect);
        if(provider != null && provider.processer != null) {
            provider.processer.send(strengthenEffectMessage);
        }
    }

    //-----------------------------------------------------------------------------
    // 发送进入游戏数据
    //-----------------------------------------------------------------------------
    public void SendEnterGame()
    {
        // Header-only message; searchers match it by its prefix.
        String enterGame = ImiMessageCreator.buildFromEnterGame();
        if(provider != null && provider.processer != null) {
            provider.processer.send(enterGame);
        }
    }

    //-----------------------------------------------------------------------------
    // 退出游戏数据
    //-----------------------------------------------------------------------------
    public void SendExitGame()
    {
        String exitGame = ImiMessageCreator.buildFromExitGame();
        if(provider != null && provider.processer != null) {
            provider.processer.send(exitGame);
        }
    }

    //-----------------------------------------------------------------------------
    // 获取连接手机列表
    //-----------------------------------------------------------------------------
    public String GetSearcherList()
    {
        List<ImiUDPGameProvider.GameSearcher> gameSearcherList;
        if(provider == null)
        {
            gameSearcherList = new ArrayList<>();
        }else{
            synchronized (provider.searchers) {
                for(int i=0; i<provider.searchers.size(); ++i){
                    ImiLog.logi("connected phone ip : " + provider.searchers.get(i).gameSearcherIP + " port : " + provider.searchers.get(i).gameSearcherPort);
                }
                // Copying the list inside the lock gives Gson a snapshot that the provider threads
                // cannot change during serialization.
                gameSearcherList = new ArrayList<>(provider.searchers);
            }
        }

        return gson.toJson(gameSearcherList);
    }

    //-----------------------------------------------------------------------------
    // 开始检测
    //context      activity
    //onSkeletonDetect   回调
    //-----------------------------------------------------------------------------
    public void Start(Context context, OnSkeletonDetectListener onSkeletonDetect) throws Exception {
        ImiLog.logi("Start!!!");
        // The provider is created only once, so a second Start while running just swaps the
        // listener; the listener is stored after provider.start, so callbacks fired in between see
        // the previous listener or none.
        if(provider == null){
            provider = new ImiUDPGameProvider();
            List<ImiUDPGameProvider.ImiUDPGameReceiveHandler> onReceives = new ArrayList<>();
            onReceives.add(new ImiUDPGameJointsHandler());
            // sn is the app label, or null if it cannot be read, in which case string
            // concatenation makes the reply "drarelio.sn:null".
            provider.start(getAppName(context), onReceives, this, this);
        }
        this.onSkeletonDetect = onSkeletonDetect;

    }

    //-----------------------------------------------------------------------------
    // 关闭检测
    //
    //-----------------------------------------------------------------------------
    public void Close() {
        ImiLog.logi("Close!!!");
        // Keeps the singleton, so a later Start on the same instance builds a new provider.
        if(provider != null){
            provider.stop();
            provider = null;
        }
    }

    //-----------------------------------------------------------------------------
    // 停止检测
    //
    //-----------------------------------------------------------------------------
    public void Stop() {
        ImiLog.logi("Stop!!!");

        if(provider != null){
            provider.stop();
            provider = null;
        }
        // Clearing instance makes the next Instance() call build a fresh helper with no listener;
        // references already held still point to this one.
        if(instance != null){
            instance = null;
        }
    }

    //----------------------------------------------------------------------------------
    // 获取APP名字
    //
    //----------------------------------------------------------------------------------
    private String getAppName(Context context){
        String appName = null;
        try{
            if(context != null) {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                // A nonzero labelRes is a string resource ID resolved through Resources; zero
                // means the label is stored as literal text, which loadLabel reads.
                int labelRes = packageInfo.applicationInfo.labelRes;
                appName = labelRes != 0 ? context.getResources().getString(labelRes) : packageInfo.applicationInfo.loadLabel(packageManager).toString();
            }
        }catch (Throwable e){
            // Any failure is only logged, and the method returns null, as it also does for a null
            // context.
            ImiLog.logi( "UDP Game Provider getAppName err. " + e.toString());
        }
        return appName;
    }


    //-----------------------------------------------------------------------------
    // 错误回调
    //
    //-----------------------------------------------------------------------------
    @Override
    public void onError(int type, String err) {
        // Called from the provider's worker threads or from the thread that called start, so the
        // listener may run off the UI thread.
        if(onSkeletonDetect != null) {
            onSkeletonDetect.onError(type, err);
        }
    }

    //-----------------------------------------------------------------------------
    // 客户端连接回调
    //
    //-----------------------------------------------------------------------------
    @Override
    public void onConnect(ImiUDPGameProvider.GameSearcher gameDevice) {
        if(onSkeletonDetect != null) {
            onSkeletonDetect.onConnect(gameDevice);
        }
    }

    //-----------------------------------------------------------------------------
    // 客户端断开连接回调
    //
    //-----------------------------------------------------------------------------
    @Override
    public void onDisconnect(ImiUDPGameProvider.GameSearcher gameDevice) {
        if(onSkeletonDetect != null) {
            onSkeletonDetect.onDisconnect(gameDevice);
        }
        // Runs on the Processer thread after the searcher is removed and under the searchers lock,
        // so size() counts the remaining searchers; at zero, native code gets a skeleton with zero
        // width, height, rotation and count.
        if(provider == null || provider.searchers.size() <= 0) {
            NativeBefSkeleton.setSkeleton(0,0,0,0, pointsArray);
        }
    }

    //-----------------------------------------------------------------------------
    // 骨骼点数据解析
    //
    //-----------------------------------------------------------------------------
    class ImiUDPGameJointsHandler implements ImiUDPGameProvider.ImiUDPGameReceiveHandler {
        @Override
        public boolean onHandle(String ip, int port, String data) {
            // Returns true only for joints messages, leaving other messages to later handlers; a
            // joints message is consumed even when its JSON fails to parse or validate.
            String jointsStr = ImiMessageCreator.parseToJoints(data);
            if(jointsStr != null){
                NativeBefSkeletonInfo info;
                try {
                    // An empty or "null" body makes fromJson return null, which the check below
                    // catches.
                    info = gson.fromJson(jointsStr, new TypeToken<NativeBefSkeletonInfo>() {}.getType());
                } catch (JsonSyntaxException e) {
                    ImiLog.loge("UDP Game Provider joints parse err. " + e.toString());
                    return true;
                }
                // Rejects counts outside 0..POINTXY_NUM (28) and negative sizes before anything
                // reaches native code.
                if(info == null || info.pointsArray == null
                        || info.num < 0 || info.num > NativeBefSkeletonInfo.POINTXY_NUM
                        || info.width < 0 || info.height < 0) {
                    ImiLog.loge("UDP Game Provider joints data invalid.");
                    return true;
                }
                nativeSkeletonInfo = info;
                // Copies into a fresh 56-float array: a 40-float input fills the first 40 slots
                // and leaves 16 zeros, and a 70-float input is cut to 56, so native code always
                // gets the expected length.
                float[] points = new float[NativeBefSkeletonInfo.POINTXY_NUM * 2];
                System.arraycopy(info.pointsArray, 0, points, 0, Math.min(info.pointsArray.length, points.length));
                NativeBefSkeleton.setSkeleton(info.width, info.height, info.rotation, info.num, points);
            }
            return jointsStr != null;
        }
    }
}
