/*
 * Stand-in for Login with Amazon's error (see api.authorization.AuthorizationManager).
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
