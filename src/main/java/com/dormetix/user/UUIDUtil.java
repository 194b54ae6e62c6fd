package com.dormetix.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this device: made once from ANDROID_ID (or at random when there is none) and
 * kept in the app's preferences, so every later call returns the same value.
 */
public class UUIDUtil {
    private static final String PREFS = "device_uuid";
    private static final String KEY = "uuid";

    /**
     * Synchronized on the class, so two first calls in one process cannot each store a different
     * id.
     */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY, null);
        if (uuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                // Name-based UUID, so the same ANDROID_ID always gives the same id, even after the
                // preferences are cleared.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            } else {
                uuid = UUID.randomUUID().toString();
            }
            // apply writes to disk in the background; the value is already in memory for the next
            // call.
            sp.edit().putString(KEY, uuid).apply();
        }
        return uuid;
    }
}
