// Stand-in for VK ID's AccessToken (see VKID).
package com.vk.id;

import java.util.Set;

public class AccessToken {
    private final String token;
    private final Set<String> scopes;

    public AccessToken(String token, Set<String> scopes) {
        this.token = token;
        this.scopes = scopes;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getScopes() {
        return scopes;
    }
}
