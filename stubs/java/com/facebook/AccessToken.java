// Stand-in for the Facebook SDK's AccessToken: no one is signed in here.
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() { return null; }

    public String getUserId() { return userId; }
    public Set<String> getPermissions() { return permissions; }
}
