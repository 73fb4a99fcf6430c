/*
 * Stand-in for the VK SDK's access token: the user id and token that VK's login screen returned,
 * and when the token expires (0: never).
 */
package com.vk.api.sdk.auth;

import android.text.TextUtils;

public class VKAccessToken {
    private final int userId;
    private final String accessToken;
    private final long expiresAt;

    public VKAccessToken(int userId, String accessToken, long expiresAt) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(accessToken) && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
    }
}
