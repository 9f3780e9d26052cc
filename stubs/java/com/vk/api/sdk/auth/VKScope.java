// Stand-in for the VK Android SDK's VKScope (see VK).
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, PHOTOS, EMAIL, OFFLINE
}
