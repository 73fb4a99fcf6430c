/*
 * Lazily created singleton that passes VK access tokens from the MyVK login activity to a
 * listener. setVKlogin stores the listener and starts MyVK, and MyVK later hands a token to
 * setVKCallback. Tokens are queued, so a token that arrives before any listener is set is
 * delivered once one is registered. Each token is removed from the queue when it is handed over.
 */
package com.brarotra.vk;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.auth.VKAccessToken;

import java.util.LinkedList;
import java.util.Queue;

public class InitSDK {

    public static final int SUCCESS = 0;
    public static final int CANCEL  = -1;
    public static final int ERROR = -2;
    public interface onMQVKLoginListener {
        void process(VKAccessToken vkAccessToken);
    }

    private static InitSDK initSDK;
    private InitSDK(){

    }
    private static InitSDK getInitSDK(){
        Logger.Debug("InitSDK.getInitSDK 1");
        // The instance is created on first use and reused after that.
        if(initSDK == null){
            Logger.Debug("InitSDK.getInitSDK 2");
            initSDK = new InitSDK();
            Logger.Debug("InitSDK.getInitSDK 3");
        }
        Logger.Debug("InitSDK.getInitSDK 4");
        return initSDK;
    }

    public static InitSDK SDKManager(){
        return getInitSDK();

    }

    /**
     * Each setVKlogin call replaces this listener, and it is never cleared, so queued tokens go to
     * the most recent one.
     */
    private InitSDK.onMQVKLoginListener VKLoginListener = null;
    private Queue<VKAccessToken> callbackQueue = new LinkedList<VKAccessToken>();

    public void setVKlogin(Activity activity, InitSDK.onMQVKLoginListener listener){
        Logger.Debug("InitSDK.setVKlogin 1");
        VKLoginListener = listener;
        Intent callIntent = new Intent(UnityPlayer.currentActivity, MyVK.class).setClass(activity, MyVK.class);
        activity.startActivity(callIntent);
        Logger.Debug("InitSDK.setVKlogin 2");
        // Flushes any tokens that were queued before this listener was set.
        trySendToken2Listener();
    }

    void setVKCallback(VKAccessToken vkAccessToken){
        Logger.Debug("InitSDK.setVKCallback 1");
        callbackQueue.add(vkAccessToken);
        trySendToken2Listener();
        Logger.Debug("InitSDK.setVKCallback 2");
    }

    void trySendToken2Listener() {
        if (VKLoginListener == null)
            return;

        while (!callbackQueue.isEmpty()) {
            try {
                // The listener's exceptions are ignored, so the remaining queued tokens are still
                // delivered.
                VKLoginListener.process(callbackQueue.poll());
            } catch (Exception ignored) { }
        }
    }
}
