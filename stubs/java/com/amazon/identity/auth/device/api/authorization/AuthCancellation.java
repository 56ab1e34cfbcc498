/*
 * Stand-in for Login with Amazon's cancelled sign-in (see AuthorizationManager); the stand-in never
 * cancels, so nothing makes one.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
