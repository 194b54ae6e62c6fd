/*
 * Starts LoginActivity with a LoginParam and sends its outcome to the caller's callback. loginOnce
 * releases earlier listener holders, so only the newest callback is answered, then launches the
 * activity or reports a failure. Activities in this package register through loginActivityOpened
 * and report through the notifyListener overloads. Each report runs through
 * JXAppUtil.executeRunnable, which finishes the tracked activities, calls every unreleased holder
 * and clears the list. Release finishes activities, drops holders and clears the shared instance.
 */
package com.dormetix.user;

import android.app.Activity;
import android.content.Intent;

import com.dormetix.user.data.LoginParam;
import com.dormetix.utils.JXAppUtil;
import com.dormetix.utils.UnityLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JXUnityUserLoginHelper {
    private static final String TAG = "ImiUnityUserLoginHelper";

    static final String LOGIN_PARAM_KEY = "key_of_login_param";

    static JXUnityUserLoginHelper instance = null;
    /**
     * Copy-on-write lets invokeAll iterate while other threads add or clear holders without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ListenerHolder> listenerHolders = new CopyOnWriteArrayList<>();
    /**
     * Filled by loginActivityOpened and emptied by finishAllLoginActivityIfOpened.
     */
    private final List<Activity> openedActivities = new ArrayList<>();


    public static JXUnityUserLoginHelper Instance(){
        if(instance==null){
            synchronized (JXUnityUserLoginHelper.class){
                if(instance==null){
                    instance = new JXUnityUserLoginHelper();
                }
            }
        }
        return instance;
    }

    public void Release(){
        finishAllLoginActivityIfOpened();
        clearListenerHolders();
        clearInstance();
    }

    private void clearInstance(){
        instance = null;
    }

    private JXUnityUserLoginHelper(){
    }


    public void loginOnce(Activity activity, final String appId, final String version, String gameId, String firmId, LoginResultCallback callback) {
        // With a null activity or callback nothing happens and no callback is ever called.
        if (activity != null && callback != null) {
            //release previous listeners
            for (ListenerHolder listenerHolder : listenerHolders) {
                // Released holders stay in the list but invoke skips them; after two calls the
                // list holds two holders and only the second one fires.
                listenerHolder.release();
            }
            listenerHolders.add(new ListenerHolder(callback));

            if (checkLoginCondition(appId, version, gameId, firmId)) {
                Intent intent = new Intent(activity, LoginActivity.class);
                LoginParam lp = new LoginParam(appId, version, gameId, firmId,UUIDUtil.getDeviceUUID(activity));
                intent.putExtra(LOGIN_PARAM_KEY, lp);
                activity.startActivity(intent);
            } else {
                // Even a failed condition check goes through the deferred notify path, so the
                // callback is not called before loginOnce returns.
                notifyListener("login condition err");
            }


        }
    }

    void loginActivityOpened(Activity activity) {
        openedActivities.add(activity);
    }

    private void finishAllLoginActivityIfOpened() {
        for (Activity activity : openedActivities) {
            activity.finish();
        }
        openedActivities.clear();
    }

    void notifyListener(String msg){
        notifyListener(null,null,msg);
    }

    void notifyListener(String accessToken,String refreshToken){
        notifyListener(accessToken,refreshToken,null);
    }

    void notifyListener(final String accessToken,final String refreshToken,final String msg){
        UnityLog.logi("start notifyListener internal");
        JXAppUtil.Instance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                UnityLog.logi("start finish login activity");
                finishAllLoginActivityIfOpened();
                invokeAll(listenerHolders, new ListenerInvocation() {
                    @Override
                    public void invokeListener(LoginResultCallback listener) {
                        // Success needs both tokens; if either is null the failure path runs with
                        // msg, which is null for the two-token overload.
                        if (accessToken != null && refreshToken != null) {
                            listener.onLoginSuccess(accessToken,refreshToken);
                        } else {
                            UnityLog.logi("onLoginFalied");
                            listener.onLoginFalied(msg);
                            UnityLog.logi("onLoginFalied end");
                        }
                    }
                });
                // Clearing after the calls means each callback fires at most once per login.
                clearListenerHolders();
            }
        });
    }


    private void clearListenerHolders() {
        listenerHolders.clear();
    }

    private static void invokeAll(CopyOnWriteArrayList<ListenerHolder> holders, ListenerInvocation invocation) {
        for (ListenerHolder holder : holders) {
            holder.invoke(invocation);
        }
    }

    private boolean checkLoginCondition(String appId, String version, String gameId, String firmId) {
        boolean ret = false;
        if (appId != null && gameId != null && version != null && firmId != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Kept as an empty method; it has no effect.
     */
    @Deprecated
    public void logout(){}

    interface ListenerInvocation{
        void invokeListener(LoginResultCallback listener);
    }

    public interface LoginResultCallback{
        public void onLoginSuccess(String accessToken,String refreshToken);
        public void onLoginFalied(String msg);
    }

    static final class ListenerHolder {
        public final LoginResultCallback loginResultCallback;
        private boolean released;

        public ListenerHolder(LoginResultCallback listener){
            loginResultCallback = listener;
        }

        public void release(){
            released = true;
        }

        public void invoke(ListenerInvocation invocation){
            if(!released){
                invocation.invokeListener(loginResultCallback);
            }
        }

        /**
         * Holders compare and hash by their callback, so two holders with equal callbacks count as
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;
            ListenerHolder that = (ListenerHolder) o;
            return loginResultCallback.equals(that.loginResultCallback);
        }

        @Override
        public int hashCode() {
            return loginResultCallback.hashCode();
        }
    }

}
