/*
 * Bridges a UDP game provider, phone-side peers that connect to it, and a native skeleton
 * renderer, all through one shared helper instance. Start creates the provider once, passing the
 * app label, a handler list holding the joint handler, and this object as connect and error
 * handler. Joint packets are parsed with Gson and pushed to NativeBefSkeleton.setSkeleton, while
 * connect, disconnect and error events are forwarded to the registered listener. The Send methods
 * build a message string and send it only when the provider and its processer exist. Stop shuts
 * the provider down and drops the shared instance, so the next Instance call builds a fresh
 * helper.
 */
package com.dormetix.udp_provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class JXUDPGameProviderHelper implements JXUDPGameProvider.JXUDPGameConnectHandler, JXUDPGameProvider.JXUDPGameErrorHandler {
    /**
     * Volatile is required by the double-checked locking in Instance, so a thread reading a
     * non-null value sees a fully constructed object.
     */
    private static volatile JXUDPGameProviderHelper instance;
    public Gson gson = new Gson();
    public JXUDPGameProvider provider;
    public OnSkeletonDetectListener onSkeletonDetect;
    //c++输入的关节点数据
    public float[] pointsArray = new float[NativeBefSkeletonInfo.POINTXY_NUM*2];
    /**
     * Replaced with a new object on every parsed joint packet; the initial value is never sent to
     * native code by this class.
     */
    NativeBefSkeletonInfo nativeSkeletonInfo = new NativeBefSkeletonInfo();

    public static JXUDPGameProviderHelper Instance() {
        if (instance == null) {
            synchronized (JXUDPGameProviderHelper.class) {
                if (instance == null) {
                    instance = new JXUDPGameProviderHelper();
                }
            }
        }
        return instance;
    }

    public void SendCalorie(int calorie){
        //发送给手机卡路里信息
        String sendStr = JXMessageCreator.buildFromCalorie(calorie);
        // Messages are dropped silently when Start has not run or Stop has run; each Send method
        // follows this same guard.
        if(provider!=null && provider.processer!=null){
            provider.processer.send(sendStr);
        }
    }

    public void SendPlayerInfo(boolean isPlayer){
        //发送给手机玩家信息
        String sendStr = JXMessageCreator.buildFromPlayerInfo(isPlayer);
        if(provider!=null && provider.processer!=null){
            provider.processer.send(sendStr);
        }
    }
    public void SendStrengthenEffect(boolean isStrengthen){
        //发送给手机是否加强效果信息
        String sendStr = JXMessageCreator.buildFromStrengthenEffect(isStrengthen);
        if(provider!=null && provider.processer!=null){
            provider.processer.send(sendStr);
        }
    }

    public void SendEnterGame(){
        //发送给手机进入游戏指令
        String sendStr = JXMessageCreator.buildFromEnterGame();
        if(provider!=null && provider.processer!=null){
            provider.processer.send(sendStr);
        }
    }
    public void SendExitGame(){
        //发送给手机退出游戏指令
        String sendStr = JXMessageCreator.buildFromExitGame();
        if(provider!=null && provider.processer!=null){
            provider.processer.send(sendStr);
        }
    }

    public String GetSearcherList(){
        List<JXUDPGameProvider.GameSearcher> searchers;
        if (provider == null) {
            searchers = new ArrayList<>();
        } else {
            // The list is copied under its own lock, so Gson serializes a snapshot while the
            // provider may add or remove searchers; with no provider the result is an empty JSON
            // array.
            synchronized (provider.searchers) {
                for (int i = 0; i < provider.searchers.size(); i++) {
                    JXLog.logi("connected phone ip : " + provider.searchers.get(i).gameSearcherIP + " port : " + provider.searchers.get(i).gameSearcherPort);
                }
                searchers = new ArrayList<>(provider.searchers);
            }
        }
        return gson.toJson(searchers);
    }

    public void Start(Context context, OnSkeletonDetectListener onSkeletonDetect)throws Exception {
        JXLog.logi("Start!!!");

        // A second Start keeps the running provider and only replaces the listener; because the
        // listener is set after provider.start, events arriving first on a first start reach the
        // null checks in the callbacks and are skipped.
        if (provider == null) {
            provider = new JXUDPGameProvider();
            List<JXUDPGameProvider.JXUDPGameReceiveHandler> handlers = new ArrayList<>();
            handlers.add(new JXUDPGameJointsHandler());
            //当需要手机接收额外的自定义数据，在这个地方增加自己的接收方法

            provider.start(getAppName(context),handlers,this,this);
        }
        this.onSkeletonDetect = onSkeletonDetect;
    }

    public void Stop(){
        JXLog.logi("Stop!!!");
        if(provider!=null){
            provider.stop();
            provider = null;
        }

        // Clearing the singleton discards this object's listener and arrays along with it.
        if(instance!=null){
            instance = null;
        }
    }

    /**
     * Prefers the label string resource and falls back to loadLabel when labelRes is 0; returns
     * null when the context is null or the lookup throws.
     */
    private String getAppName(Context c){
        String name = null;
        if(c!=null){
            try{
                PackageManager pm = c.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(),0);
                int labelRes = packageInfo.applicationInfo.labelRes;
                name =  labelRes != 0 ? c.getResources().getString(labelRes) : packageInfo.applicationInfo.loadLabel(pm).toString();
            }catch(Throwable e){
                JXLog.logi("UDP Game Provider getAppName err. "+e.toString());
            }
        }
        return name;
    }
    @Override
    public void onError(int error, String errorMsg) {
        if (this.onSkeletonDetect != null) {
            this.onSkeletonDetect.onError(error, errorMsg);
        }
    }

    @Override
    public void onConnect(JXUDPGameProvider.GameSearcher searcher) {
        if (this.onSkeletonDetect != null) {
            this.onSkeletonDetect.onConnect(searcher);
        }
    }

    @Override
    public void onDisconnect(JXUDPGameProvider.GameSearcher searcher) {
        if (this.onSkeletonDetect != null) {
            this.onSkeletonDetect.onDisconnect(searcher);
        }
        // When no searcher remains, the native skeleton is reset to zero width, height, rotation
        // and joint count, passing pointsArray, which this class never writes.
        if (provider == null || provider.searchers.size() <= 0) {
            NativeBefSkeleton.setSkeleton(0, 0, 0, 0, pointsArray);
        }
    }

    class JXUDPGameJointsHandler implements JXUDPGameProvider.JXUDPGameReceiveHandler {
        @Override
        public boolean onHandle(String ip, int port, String data) {
            String jointsJson = JXMessageCreator.parseToJoints(data);

            //解析出来jointsJson为空就不能发送给c++使用的数据格式
            if(jointsJson !=null){
                // Gson builds the object through its no-argument constructor, so fields missing
                // from the JSON keep their defaults, including the 56-float pointsArray.
                nativeSkeletonInfo = gson.fromJson(jointsJson, new TypeToken<NativeBefSkeletonInfo>() {}.getType());
                NativeBefSkeleton.setSkeleton(nativeSkeletonInfo.width, nativeSkeletonInfo.height, nativeSkeletonInfo.rotation, nativeSkeletonInfo.num, nativeSkeletonInfo.pointsArray);
                //在这里调用让c++接口更新点去生成画面
            }
            return jointsJson != null;
        }
    }

    /**
     * Of these methods, this class calls only onError, onConnect and onDisconnect.
     */
    public interface OnSkeletonDetectListener {
        void onError(int error, String errorMsg);
        void onConnect(JXUDPGameProvider.GameSearcher gameSearcher);
        void onDisconnect(JXUDPGameProvider.GameSearcher gameSearcher);
        void onResolution(int width, int height);
        void onSkeletonDetect(List<PoseKeyPoint> keyPoints);


    }
}
