/*
 * Keeps one shared set of open parameters and publishes it as JSON. SetOpenParams overwrites all
 * three fields, then passes the serialized object to the listener registered by Start, if any;
 * GetOpenParams returns the same JSON on demand.
 */
package com.dormetix.media;

import android.util.Log;

import com.google.gson.Gson;

public class JXCommunicationController {

    public class OpenParams{
        public String mode;
        public String functionId;
        public String danceId;
    }

    public interface OnReceiverListener {
        void OnOpenParams(String openParams);
    }
    private static JXCommunicationController instance;

    private Gson gson = new Gson();
    private OpenParams openParams = new OpenParams();
    private OnReceiverListener receiverListener;

    /**
     * Created on first call and shared afterwards.
     */
    public static JXCommunicationController Instance() {
        if (instance == null) {
            instance = new JXCommunicationController();
        }
        return instance;
    }

    public void Start(OnReceiverListener listener){
        this.receiverListener = listener;
    }

    public void SetOpenParams(String mode, String functionId, String danceId) {
        this.openParams.mode = mode;
        this.openParams.functionId = functionId;
        this.openParams.danceId = danceId;

        if (receiverListener != null) {
            // With no listener the values are still stored for GetOpenParams.
            receiverListener.OnOpenParams(gson.toJson(openParams));
        }
        Log.i("MyLog", "SetPlayParams "+ mode + " " + functionId + " " + danceId);
    }

    public String GetOpenParams() {
        return gson.toJson(openParams);
    }

    public void Stop() {

    }
}
