// Stand-in for VK ID's AuthCodeData (see VKID).
package com.vk.id.auth;

public class AuthCodeData {
}
