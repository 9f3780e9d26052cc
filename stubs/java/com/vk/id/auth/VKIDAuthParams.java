// Stand-in for VK ID's VKIDAuthParams (see VKID).
package com.vk.id.auth;

import java.util.Set;

public class VKIDAuthParams {
    private final Set<String> scopes;

    private VKIDAuthParams(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public static class Builder {
        private Set<String> scopes;

        public Builder setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public VKIDAuthParams build() {
            return new VKIDAuthParams(scopes);
        }
    }
}
