/*
 * Stand-in for Login with Amazon's scope factory (see AuthorizationManager).
 */
package com.amazon.identity.auth.device.api.authorization;

public final class ScopeFactory {
    private ScopeFactory() {
    }

    public static Scope scopeNamed(String name) {
        return () -> name;
    }
}
