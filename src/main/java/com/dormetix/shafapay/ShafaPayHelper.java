/*
 * Connects a Unity-hosted app to the XMXPayManager payment SDK. A lazily created singleton reads
 * the current activity from the Unity player by reflection and initializes the SDK with the app
 * key and secret once. CreateShafaPay builds a one-item PayInfo whose custom data carries the
 * player and order IDs, starts payment, and passes the SDK's status back through the caller's
 * callback. Destroy cancels the pending payment when an activity was found.
 */
package com.dormetix.shafapay;

import android.app.Activity;
import android.util.Log;

import com.ixvevio.pay.PayInfo;
import com.ixvevio.pay.XMXPayManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShafaPayHelper {

    private static ShafaPayHelper instance;

    /**
     * Double-checked creation: start() runs once, on the thread that creates the instance, before
     * that thread returns it.
     */
    public static ShafaPayHelper Instance(){
        if(instance == null){
            synchronized (ShafaPayHelper.class) {
                if (instance == null)
                {
                    instance = new ShafaPayHelper();
                    instance.start();
                }
            }
        }
        return instance;
    }

    public interface OnShafaPayResultCallback {
        /**
         * status is the SDK status passed through, or -1 with the literal orderID "null" when the
         * SDK reports no PayInfo.
         */
        void OnHandle(int status, String orderID);
    }


    final String TAG = "Unity/ShafaPay";

    final String AppKey = "YOUR_APP_KEY";
    final String AppSecret = "YOUR_APP_SECRET";

    private Activity activity;
    /**
     * Only the latest callback is kept, and the SDK callback reads this field when it fires, so a
     * second CreateShafaPay before the first completes sends the earlier result to the newer
     * callback.
     */
    OnShafaPayResultCallback onResultCallBack;

    /**
     * Reads the static currentActivity field of the Unity player class and caches it; any
     * reflection failure is swallowed, leaving null so the next call tries again.
     */
    Activity getActivity(){
        if(activity == null){
            try {
                Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                activity = (Activity)unityPlayer.getDeclaredField("currentActivity").get(unityPlayer);
            } catch (ClassNotFoundException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            }
        }
        return activity;
    }

    void start(){
        activity = getActivity();
        XMXPayManager.init(AppKey,AppSecret);
    }

    /**
     * price must parse with Double.parseDouble, e.g. "6.00" becomes 6.0; a non-numeric string
     * throws NumberFormatException before payment starts, while a JSON failure is only printed and
     * the custom data may then lack keys.
     */
    public void CreateShafaPay(String playerId, String orderID, String productName, String price,OnShafaPayResultCallback callBack){
        onResultCallBack = callBack;
        PayInfo payInfo = new PayInfo();
        JSONObject customData = new JSONObject();
        try {
            customData.put("playerId", playerId);
            customData.put("orderId", orderID);
        }catch(JSONException e){
            e.printStackTrace();
        }
        payInfo.setCustomData(customData);
        //设置商品名称
        payInfo.setName(productName);
        //设置商品数量
        payInfo.setQuantity(1);
        //设置商品单价
        double price_temp = Double.parseDouble(price);
        Log.i(TAG, "  price :" + price_temp);
        payInfo.setPrice(price_temp);
        //调起支付
        XMXPayManager.getInstance(activity).pay(payInfo, new XMXPayManager.PayCallback() {
            @Override
            public void OnStatusCallback(int status, PayInfo info) {
                if(info == null){
                    Log.i(TAG, "  info == null!!!!");
                    if(onResultCallBack != null)
                    {
                        onResultCallBack.OnHandle(-1, "null");
                    }
                }
                else{
                    if(onResultCallBack != null)
                    {
                        onResultCallBack.OnHandle(status, info.getCallbackOrderID());
                    }
                }
            }
        });
    }

    public void Destroy(){
        if(activity != null){
            XMXPayManager.getInstance(activity).cancelPay();
        }
        Log.i(TAG,"Destroy");
    }
}
