/*
 * Stores the application context in a static field when the Application starts, so getContext
 * gives null only if it is called before onCreate.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class MyApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
