/*
 * Stores string key-value pairs in the private SharedPreferences file named by mTAG, through a
 * lazily built singleton. Only the first Instance call's Context is used. put writes
 * asynchronously with apply, while removeSP writes synchronously with commit. get returns an empty
 * string for a missing key or when no preferences are loaded.
 */
package com.dormetix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class JXSPUtil {
    //单例模式
    public static JXSPUtil mSharedPreferencesUtil;
    private static SharedPreferences.Editor mEditor;
    private static SharedPreferences mPreferences;
    public static final String mTAG = "jx_sp_cache";

    /**
     * The preferences live in a static field, so calling this public constructor again rebinds
     * every instance to the new context's preferences.
     */
    public JXSPUtil(Context context) {
        mPreferences = context.getSharedPreferences(mTAG, Context.MODE_PRIVATE);
    }


    public static JXSPUtil Instance(Context context) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new JXSPUtil(context);
        }
        return mSharedPreferencesUtil;
    }

    public void put(String key, String value) {
        if (mPreferences == null) {
            UnityLog.logd(" == sp null");
        }
        // Each write takes a fresh editor from the preferences and overwrites the shared static
        // mEditor.
        mEditor = mPreferences.edit();
        mEditor.putString(key, value);
        mEditor.apply();
    }

    public String get(String key) {
        if (mPreferences == null) {
            UnityLog.logd(" == sp null");
            return "";
        }
        return mPreferences.getString(key, "");
    }

    public void removeSP(String key) {
        mEditor = mPreferences.edit();
        mEditor.remove(key);
        mEditor.commit();
    }

}
