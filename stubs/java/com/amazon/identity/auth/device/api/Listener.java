/*
 * Stand-in for Login with Amazon's result listener (see authorization.AuthorizationManager).
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
