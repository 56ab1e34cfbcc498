/*
 * Stand-in for Login with Amazon's result (see AuthorizationManager): the access token, null when
 * no user is signed in.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
