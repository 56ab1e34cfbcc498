/*
 * Stand-in for Login with Amazon's request context (see authorization.AuthorizationManager): it
 * keeps the listener that an authorize request answers.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private AuthorizeListener listener;

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** The listener an authorize request made with this context answers. */
    public AuthorizeListener getListener() {
        return listener;
    }
}
