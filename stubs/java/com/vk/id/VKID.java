// Stand-in for VK ID's VKID entry (a sign-in service; com.vk.id:vkid is not served here). There is
// no VK account on this device: authorize signs in a local user at once, with a new access token
// for the scopes asked.
package com.vk.id;

import android.app.Activity;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

import java.util.UUID;

public class VKID {
    public static final Companion Companion = new Companion();
    private static final VKID INSTANCE = new VKID();

    public static final class Companion {
        public VKID getInstance() {
            return INSTANCE;
        }
    }

    public void authorize(Activity activity, VKIDAuthCallback callback, VKIDAuthParams params) {
        callback.onAuth(new AccessToken(UUID.randomUUID().toString(), params.getScopes()));
    }
}
