/*
 * Application subclass that initializes the VK SDK with the application context when the process
 * starts, before any activity is created.
 */
package com.brarotra.vk;

import android.app.Application;

import com.vk.api.sdk.VK;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.Debug("MyApplication.onCreate 1");
        VK.initialize(getApplicationContext());
        Logger.Debug("MyApplication.onCreate 2");
    }

}
