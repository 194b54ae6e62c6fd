package com.lgh.test;

import android.app.Application;

import com.dormetix.ApplicationBase;

/** The module that UnityApplication lists, present here: it keeps the application it was given. */
public class UVCModule implements ApplicationBase {
    /**
     * Static, so a test can read which application was passed to init.
     */
    public static Application application;

    @Override
    public void init(Application application) {
        UVCModule.application = application;
    }
}
