/* Stand-in for the VK SDK's login callback: a token on login, an error code when it fails. */
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
