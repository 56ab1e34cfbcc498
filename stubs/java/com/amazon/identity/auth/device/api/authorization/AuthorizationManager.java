/*
 * Stand-in for Login with Amazon, written for this project from its callers: no account service is
 * reached. The device has one Amazon account, signed in unless the host signs it out. authorize and
 * getToken answer at once, on the caller's thread, with that account's access token for the scopes
 * asked; a token lasts an hour, as LWA's do, or until the host revokes it, and getToken then hands
 * out a new one, which is how LWA refreshes a token. Each new token is printed.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class AuthorizationManager {
    private static final long TOKEN_LIFETIME = 3600000L;

    private static boolean signedIn = true;
    private static String accessToken;
    private static long issuedAt;
    private static int tokensIssued;

    private AuthorizationManager() {
    }

    /** Answers the listener registered on the request's context. */
    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.getRequestContext().getListener();
        String token = token(request.getScopes());
        if (token == null) {
            listener.onError(new AuthError("No Amazon account is signed in on this device."));
        } else {
            listener.onSuccess(new AuthorizeResult(token));
        }
    }

    /** The result's token is null when no account is signed in, as LWA answers before a sign-in. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(token(Arrays.asList(scopes))));
    }

    /** Host side: the device's account signs in or out; signing out drops its token. */
    public static synchronized void setSignedIn(boolean signedIn) {
        AuthorizationManager.signedIn = signedIn;
        accessToken = null;
    }

    /** Host side: the account service revokes the current token, so the next one asked for is new. */
    public static synchronized void revokeToken() {
        accessToken = null;
    }

    private static synchronized String token(List<Scope> scopes) {
        if (!signedIn) {
            return null;
        }
        if (accessToken == null || SystemClock.elapsedRealtime() - issuedAt >= TOKEN_LIFETIME) {
            accessToken = "Atza|stand-in-" + (++tokensIssued);
            issuedAt = SystemClock.elapsedRealtime();
            System.out.println("LWA: new access token " + accessToken + " for "
                    + scopes.stream().map(Scope::getName).collect(Collectors.joining(" ")));
        }
        return accessToken;
    }
}
