/* Stand-in for the VK SDK's access scopes: the one the project asks for. */
package com.vk.api.sdk.auth;

public enum VKScope {
    WALL
}
