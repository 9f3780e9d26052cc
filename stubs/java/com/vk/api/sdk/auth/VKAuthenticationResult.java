// Stand-in for the VK Android SDK's VKAuthenticationResult (see VK).
package com.vk.api.sdk.auth;

import java.util.Collection;

public abstract class VKAuthenticationResult {

    public static final class Success extends VKAuthenticationResult {
        public final String accessToken;
        public final Collection<VKScope> scopes;

        public Success(String accessToken, Collection<VKScope> scopes) {
            this.accessToken = accessToken;
            this.scopes = scopes;
        }
    }
}
