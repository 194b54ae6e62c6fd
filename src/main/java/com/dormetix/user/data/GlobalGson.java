/*
 * Holds one Gson instance, created when the class loads, and returns it to every caller of the
 * static gson() method.
 */
package com.dormetix.user.data;

import com.google.gson.Gson;

public class GlobalGson {
    private static final GlobalGson ourInstance = new GlobalGson();

    public static Gson gson(){
        return ourInstance.gson;
    }

    private Gson gson = new Gson();

    private GlobalGson() {
    }
}
