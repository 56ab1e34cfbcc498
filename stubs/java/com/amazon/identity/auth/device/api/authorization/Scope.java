/*
 * Stand-in for Login with Amazon's scope (see AuthorizationManager).
 */
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
