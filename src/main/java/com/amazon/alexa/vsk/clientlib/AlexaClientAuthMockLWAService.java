package com.amazon.alexa.vsk.clientlib;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

/**
 * Hands the auth manager's calls on to Login with Amazon. With the testing flag
 * "useMockedLWAService" set when it starts, its own token stands for the one LWA returns, for runs
 * against the mock Alexa service.
 */
final class AlexaClientAuthMockLWAService {
    private static final String TAG = AlexaClientAuthMockLWAService.class.getSimpleName();
    private static final String MOCKED_LWA_TOKEN = "Atza|MockedLWAToken";

    private boolean useMockedService = false;

    void start() {
        useMockedService = AlexaClientManager.isPreferenceSet("useMockedLWAService");
        if (useMockedService) {
            Log.i(TAG, "Mocked LWA token is used.");
        }
    }

    boolean isUseMockedService() {
        return useMockedService;
    }

    String getLwaToken() {
        return MOCKED_LWA_TOKEN;
    }

    void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        AuthorizationManager.getToken(context, scopes, listener);
    }

    /**
     * LWA renews a token that is no longer valid when the token is asked for again.
     */
    void refreshToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        AuthorizationManager.getToken(context, scopes, listener);
    }

    /**
     * LWA answers the listener registered on the request context, which is the one given here.
     */
    void authorize(RequestContext requestContext, Scope[] scopes, AuthorizeListener listener) {
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(scopes).build());
    }
}
