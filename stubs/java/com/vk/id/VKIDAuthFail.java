// Stand-in for VK ID's VKIDAuthFail (see VKID).
package com.vk.id;

public abstract class VKIDAuthFail {
}
