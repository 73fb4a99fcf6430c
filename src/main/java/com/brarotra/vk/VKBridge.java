/*
 * Static entry points called from Unity for VK login and logout. initSDK records the Unity object
 * and method that will receive results, then starts login. Login runs on the UI thread. If VK
 * already has a session, the stored user id is sent at once. Otherwise MyVK is launched through
 * InitSDK, and the user id from the returned token is sent when it arrives. Each result reaches
 * Unity through UnitySendMessage, with the user id as the message string.
 */
package com.brarotra.vk;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;

public class VKBridge {
    /**
     * These are the Unity object and method names that receive results; both stay null until
     * initSDK sets them.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    public static void setDebug(boolean enable){
        // This line appears only if logging was already on, because it runs before SetEnable.
        Logger.Debug("VKBridge.setDebug 1");
        Logger.SetEnable(enable);
        Logger.Debug("VKBridge.setDebug 2");
    }

    public static void initSDK(String notifyClass, String notifyMethod){
        Logger.Debug("VKBridge.initSDK 1");
        U3DNotifyClass = notifyClass;
        U3DNotifyMethod = notifyMethod;
        login();
        Logger.Debug("VKBridge.initSDK 2");
    }

    public static void login(){
        Logger.Debug("VKBridge.login 1");
        // The work runs later on the UI thread, and this method returns right after posting it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Logger.Debug("VKBridge.login 2");
                if (!VK.isLoggedIn()) {
                    Logger.Debug("VKBridge.login 3");
                    // Each login call registers a new listener, which replaces any earlier one
                    // held by InitSDK.
                    InitSDK.SDKManager().setVKlogin(UnityPlayer.currentActivity, new InitSDK.onMQVKLoginListener() {
                        @Override
                        public void process(VKAccessToken vkAccessToken) {
                            Logger.Debug("VKBridge.login 4");
                            // Unity receives the user id as a plain string, not JSON.
                            VKBridge.notifyVKLoginResult(String.valueOf(vkAccessToken.getUserId()));
                            Logger.Debug("VKBridge.login 5");
                        }
                    });
                    Logger.Debug("VKBridge.login 6");
                }
                else {
                    Logger.Debug("VKBridge.login 7");
                    // With a session already present, no activity is opened and the SDK's stored
                    // id is sent right away.
                    VKBridge.notifyVKLoginResult(String.valueOf(VK.getUserId()));
                    Logger.Debug("VKBridge.login 8");
                }

                Logger.Debug("VKBridge.login 9");
            }
        });
        Logger.Debug("VKBridge.login 10");
    }

    public static void logout(){
        Logger.Debug("VKBridge.logout 1");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Logger.Debug("VKBridge.logout 2");
                // With no session this does nothing, and Unity is not notified in either case.
                if (VK.isLoggedIn()) {
                    Logger.Debug("VKBridge.logout 3");
                    VK.logout();
                    Logger.Debug("VKBridge.logout 4");
                }

                Logger.Debug("VKBridge.logout 5");
            }
        });
        Logger.Debug("VKBridge.logout 6");
    }

    static void notifyVKLoginResult(String vkId) {
        Logger.Debug("VKBridge.notifyVKLoginResult 1 vkId=" + vkId);
        try {
            Logger.Debug("VKBridge.notifyVKLoginResult 2");
            unity3dSendMessage(vkId);
            Logger.Debug("VKBridge.notifyVKLoginResult 3");
        } catch (Exception e) {
            Logger.Error("VKBridge.notifyVKLoginResult 4", e);
        }

        Logger.Debug("VKBridge.notifyVKLoginResult 5");
    }

    public static void unity3dSendMessage(String message) {
        Logger.Debug("VKBridge.unity3dSendMessage 1 json=" + message);
        // The message is delivered to the named method on the Unity object recorded by initSDK.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, message);
        Logger.Debug("VKBridge.unity3dSendMessage 2");
    }
}
