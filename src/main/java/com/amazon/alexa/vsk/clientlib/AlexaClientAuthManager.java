/*
 * Tracks one user's sign-in status as a small integer, gets and refreshes an access token through
 * the LWA service wrapper, and retries failed sign-ins with growing delays. Activity callbacks
 * move the status from off to offline and then start a silent getToken; a success in any listener
 * stores the token and its timestamp, and reaching the active status clears retry state and
 * notifies the event manager. Failures go to queueContextCreationAndLogin, which posts
 * RequestContextCreationRunner to build a RequestContext and call authorize. A background thread
 * polls every five seconds and calls refreshAccessToken once the token is an hour old. A
 * single-permit semaphore keeps that caller waiting until the refresh listener answers.
 */
package com.amazon.alexa.vsk.clientlib;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages the LWA login state and the access token.<br/>
 * We call this as a AuthManager.
 */
final class AlexaClientAuthManager implements AlexaClientManager.AuthManager {
    private static final String TAG = AlexaClientAuthManager.class.getSimpleName();

    /**
     * Values held in curUserStatus; only USER_STATUS_ACTIVE makes isUserActive true, and OFF is
     * the value before the first onCreate.
     */
    private static final int USER_STATUS_OFF = 0;
    private static final int USER_STATUS_OFFLINE = 1;
    private static final int USER_STATUS_SSO = 2;
    private static final int USER_STATUS_SIGNING = 3;
    private static final int USER_STATUS_ACTIVE = 4;

    // Minimum wait time between login attempts in milli seconds
    private static final long MIN_USER_LOGIN_RETRY_WAIT_TIME = 10000L;
    /**
     * The refresher sleeps this long between age checks and refreshes once LWA_TOKEN_VALID_TIME
     * (one hour) has passed since lastTokenUpdatedTime, so a refresh starts between 60 and 65
     * minutes after the last update.
     */
    private static final long LWA_TOKEN_EXPIRATION_CHECK_TIME = 5000;
    private static final long LWA_TOKEN_VALID_TIME = 3600000L;
    // Wait time for application activity creation which may be needed for storing RequestContext in
    // milli seconds
    private static final long REQUEST_CONTEXT_CREATION_WAIT_TIME = 3000L;
    // Max number of LWA authorization retries
    private static final int MAX_AUTHORIZE_RETRY_COUNT = 5;

    private static final String ALEXA_SCOPE_NAME = "alexa::async_event:write";
    private static final String ALEXA_PROACTIVE_SCOPE_NAME = "alexa::skill:proactive_enablement";

    /**
     * Static, but every constructor call replaces them, so all callbacks reach the most recently
     * created manager.
     */
    private static LwaLoginListener sLwaLoginListener;
    private static LwaGetTokenListener sLwaGetTokenListener;
    private static LwaRefreshTokenListener sLwaRefreshTokenListener;
    private static RequestContextCreationRunner sRequestContextCreationRunner;

    /**
     * True while a delayed RequestContextCreationRunner is pending; it blocks further scheduling
     * and makes refreshAccessToken return false. sAuthorizeRetryCount counts failures since the
     * last success.
     */
    private static AtomicBoolean sWaitRequestContextCreation = new AtomicBoolean(false);
    private static int sAuthorizeRetryCount = 0;

    /**
     * One permit, taken by refreshAccessToken and given back by a refresh listener callback.
     */
    private static final int AVAILABLE_ACCESS_TOKEN_ACCESS = 1;

    private volatile int curUserStatus = USER_STATUS_OFF;
    private RequestContext requestContext;
    /**
     * elapsedRealtime of the last setUserStatus call; canRetryLogin measures its 10 s gap from
     * here.
     */
    private long lastUserStatusChangedTime;

    private String accessToken;
    /**
     * Volatile because the refresher thread reads it while listener callbacks write it.
     */
    private volatile long lastTokenUpdatedTime;
    private Semaphore lockForAccessToken;
    private AlexaClientAuthMockLWAService lwaMockService;

    AlexaClientAuthManager() {
        sLwaLoginListener = new LwaLoginListener(this);
        sLwaGetTokenListener = new LwaGetTokenListener(this);
        sLwaRefreshTokenListener = new LwaRefreshTokenListener(this);
        sRequestContextCreationRunner = new RequestContextCreationRunner(this);
        lockForAccessToken = new Semaphore(AVAILABLE_ACCESS_TOKEN_ACCESS, true);
        lwaMockService = new AlexaClientAuthMockLWAService();

        // Started here, so age polling runs from construction onwards, even before any sign-in.
        new LwaTokenAutoRefresherTask(this).start();
    }

    @Override
    public void startLWA() {
        Log.i(TAG, "StartLWA ....");
        // Explicit sign-in: status goes to SIGNING, then getToken answers in LwaGetTokenListener,
        // whose failure path falls back to a queued authorize.
        lwaMockService.start();
        setUserStatus(USER_STATUS_SIGNING);
        final Context ctx = AlexaClientManager.getSharedInstance().getApplicationContext();
        final Scope[] scopes = getScopes();
        lwaMockService.getToken(ctx, scopes, sLwaGetTokenListener);
    }

    @Override
    public boolean isUserActive() {
        return curUserStatus == USER_STATUS_ACTIVE;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void onCreate(Activity activity) {
        // Only the first call acts; the status moves to OFFLINE even if no RequestContext could be
        // made for lack of an application context.
        if (curUserStatus == USER_STATUS_OFF) {
            Log.i(TAG, "onCreate");
            createAndSetRequestContextIfUnset();
            curUserStatus = USER_STATUS_OFFLINE;
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (curUserStatus == USER_STATUS_OFF) {
            onCreate(activity);
        }

        // The silent token fetch runs only from OFFLINE and only 10 s after the last status
        // change; the SSO status then blocks further attempts until a listener moves it on.
        if (curUserStatus == USER_STATUS_OFFLINE && canRetryLogin()) {
            Log.i(TAG, "onStart");
            Context ctx = AlexaClientManager.getSharedInstance().getApplicationContext();
            Scope[] scopes = getScopes();
            setUserStatus(USER_STATUS_SSO);
            lwaMockService.getToken(ctx, scopes, sLwaGetTokenListener);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Forwards only while neither onCreate nor onStart has yet changed the status.
        if (curUserStatus == USER_STATUS_OFF) {
            onStart(activity);
        }
    }

    @Override
    public synchronized boolean refreshAccessToken() {
        // Returns false without refreshing while a delayed re-login is pending or the user is not
        // active.
        if (!sWaitRequestContextCreation.get()) {
            if (curUserStatus == USER_STATUS_ACTIVE) {
                // wait until current access token push is finished
                try {
                    // The first acquire takes the only permit, waiting out any refresh already in
                    // progress.
                    lockForAccessToken.acquire();
                } catch (InterruptedException e) {
                    // can be ignored safely
                }

                final Scope[] scopes = getScopes();
                final Context ctx = AlexaClientManager.getSharedInstance().getApplicationContext();
                Log.i(TAG, "Try to refresh the LWA access token.");
                lwaMockService.refreshToken(ctx, scopes, sLwaRefreshTokenListener);

                // wait util access token push is finished
                try {
                    // The second acquire blocks until LwaRefreshTokenListener releases the permit
                    // in onSuccess or onError; the finally returns it, so the count ends at one.
                    // Because the method is synchronized, other callers also wait on the monitor.
                    lockForAccessToken.acquire();
                } catch (InterruptedException e) {
                    // can be ignored safely
                } finally {
                    lockForAccessToken.release();
                }
                // True means a refresh was attempted, not that the token changed.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when there is no application context; an existing RequestContext is kept,
     * so the login listener is registered once per context.
     */
    private boolean createAndSetRequestContextIfUnset() {
        if (AlexaClientManager.getSharedInstance().getApplicationContext() == null) {
            return false;
        }

        if (requestContext == null) {

            Log.i(TAG, "LWA requestContext created!");
            requestContext =
                    RequestContext.create(AlexaClientManager.getSharedInstance()
                            .getApplicationContext());
            requestContext.registerListener(sLwaLoginListener);
        }
        return true;
    }

    private Scope[] getScopes() {
        // Both scopes are asked for together in getToken, authorize and refreshToken.
        return new Scope[] {ScopeFactory.scopeNamed(ALEXA_SCOPE_NAME),
                ScopeFactory.scopeNamed(ALEXA_PROACTIVE_SCOPE_NAME)};
    }

    private void setUserStatus(int status) {
        curUserStatus = status;
        // Every status change restarts the canRetryLogin clock.
        lastUserStatusChangedTime = SystemClock.elapsedRealtime();

        // Reaching ACTIVE resets the retry count and clears the pending flag, so a queued
        // RequestContextCreationRunner only logs a cancellation when it runs.
        if (curUserStatus == USER_STATUS_ACTIVE) {

            sAuthorizeRetryCount = 0;
            sWaitRequestContextCreation.set(false);
            AlexaClientManager.getSharedInstance().getEventManager().onAuthCompleted();
        }

    }

    private void login() {
        setUserStatus(USER_STATUS_SIGNING);
        Log.i(TAG, "doLogin");
        final Scope[] scopes = getScopes();
        // Needs requestContext to be set; RequestContextCreationRunner creates it before calling
        // this.
        lwaMockService.authorize(requestContext, scopes, sLwaLoginListener);
    }

    private boolean canRetryLogin() {
        // Example: status changed at 20 000 ms elapsed; at 29 999 ms this is false, at 30 000 ms
        // true.
        return ((SystemClock.elapsedRealtime() - lastUserStatusChangedTime) >= MIN_USER_LOGIN_RETRY_WAIT_TIME);
    }

    /**
     * This class runs in the background to refresh Alexa's access token when required.
     *
     */
    private static class LwaTokenAutoRefresherTask extends Thread {
        private AlexaClientAuthManager authManager;

        LwaTokenAutoRefresherTask(final AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void run() {
            // After a refresh attempt it sleeps a further 50 s, so a slow or failed refresh is not
            // started again on the next 5 s poll.
            while (true) {
                safeWait(LWA_TOKEN_EXPIRATION_CHECK_TIME);
                if (authManager.isUserActive()
                        && ((SystemClock.elapsedRealtime() - authManager.lastTokenUpdatedTime) >= LWA_TOKEN_VALID_TIME)) {
                    Log.i(TAG, "Access Token is expired. Try to refresh it in background.");
                    authManager.refreshAccessToken();
                    // wait a while before checking the token again
                    safeWait(50000L);
                }
            }
        }

        private void safeWait(long delay) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // can be ignored safely
            }
        }
    }

    private static class RequestContextCreationRunner implements Runnable {
        private AlexaClientAuthManager authManager;

        RequestContextCreationRunner(final AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void run() {
            // Three outcomes: cancelled because ACTIVE was reached meanwhile; no application
            // context yet, so it reposts itself every 3 s with the flag still set; or context
            // ready, so the flag is cleared and authorize runs.
            if (!sWaitRequestContextCreation.get()) {
                Log.e(TAG, "RequestContext creation is cancelled.");
            } else if (!authManager.createAndSetRequestContextIfUnset()) {
                Log.e(TAG,
                        "Can't create RequestContext for LWA since there's no Main Activity yet.\nWaiting until MainActivity recreated!");
                AlexaClientEventManager.postDelayedJob(sRequestContextCreationRunner,
                        REQUEST_CONTEXT_CREATION_WAIT_TIME);
            } else {
                sWaitRequestContextCreation.set(false);
                Log.i(TAG, "RequestContext re-created.");
                authManager.login();
            }
        }

        /**
         * Called on every authorize, getToken or refresh failure. The delay grows linearly: 10 s
         * after the first failure, 20 s after the second, 40 s after the fourth, and from the
         * fifth count on nothing is scheduled. Failures while a job is pending still count but
         * schedule nothing.
         */
        static void queueContextCreationAndLogin() {
            sAuthorizeRetryCount++;
            if (sAuthorizeRetryCount >= MAX_AUTHORIZE_RETRY_COUNT) {
                Log.e(TAG,
                        "LWA authentication failed. Voice service will not be available!");
            } else if (!sWaitRequestContextCreation.get()) {
                sWaitRequestContextCreation.set(true);
                final long delay = sAuthorizeRetryCount * MIN_USER_LOGIN_RETRY_WAIT_TIME;
                Log.e(TAG, "Register LWA authentication after " + (delay / 1000) + " seconds");
                AlexaClientEventManager.postDelayedJob(sRequestContextCreationRunner, delay);
            }
        }
    }

    /**
     * Listener for the result of LWA authorize()
     */
    private static class LwaLoginListener extends AuthorizeListener {

        AlexaClientAuthManager authManager;

        LwaLoginListener(final AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void onSuccess(final AuthorizeResult result) {
            // With the mocked service the token comes from the service instead of the result.
            if (authManager.lwaMockService.isUseMockedService()) {
                authManager.accessToken = authManager.lwaMockService.getLwaToken();
            } else {
                authManager.accessToken = result.getAccessToken();
            }
            Log.i(TAG, "LWA#authorize() success");

            // The timestamp is set before the status, so the refresher does not see ACTIVE paired
            // with the previous token's age.
            authManager.lastTokenUpdatedTime = SystemClock.elapsedRealtime();
            authManager.setUserStatus(USER_STATUS_ACTIVE);
        }

        @Override
        public void onError(final AuthError ae) {
            Log.i(TAG, "LWA#authorize() error" + ae.toString());

            // An error drops to OFFLINE and queues a retry; a cancel also drops to OFFLINE but
            // queues nothing, leaving a later onStart to try again.
            authManager.setUserStatus(USER_STATUS_OFFLINE);

            RequestContextCreationRunner.queueContextCreationAndLogin();
        }

        @Override
        public void onCancel(final AuthCancellation cancellation) {
            Log.i(TAG, "LWA#authorize() canceled");
            authManager.setUserStatus(USER_STATUS_OFFLINE);
        }
    }

    /**
     * Listener for the result of LWA getToken()
     */
    private static class LwaGetTokenListener implements Listener<AuthorizeResult, AuthError> {

        private AlexaClientAuthManager authManager;

        LwaGetTokenListener(final AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void onSuccess(final AuthorizeResult result) {
            // A success with no token counts as a failure; this check reads the result's token
            // even when the mocked token is then stored.
            if (result.getAccessToken() != null) {
                authManager.lastTokenUpdatedTime = SystemClock.elapsedRealtime();
                if (authManager.lwaMockService.isUseMockedService()) {
                    authManager.accessToken = authManager.lwaMockService.getLwaToken();
                } else {
                    authManager.accessToken = result.getAccessToken();
                }

                Log.i(TAG, "LWA#getToken() success");
                authManager.setUserStatus(USER_STATUS_ACTIVE);
            } else {
                Log.i(TAG, "LWA#getToken() failed");
                RequestContextCreationRunner.queueContextCreationAndLogin();
            }
        }

        @Override
        public void onError(final AuthError ae) {
            Log.i(TAG, "LWA#getToken() error" + ae.toString());
            RequestContextCreationRunner.queueContextCreationAndLogin();
        }
    }

    private static class LwaRefreshTokenListener implements
            Listener<AuthorizeResult, AuthError> {

        private AlexaClientAuthManager authManager;

        LwaRefreshTokenListener(final AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void onSuccess(final AuthorizeResult result) {
            String newToken = null;
            // An empty token only logs, an unchanged one renews only the timestamp, and a new one
            // replaces it; in every branch retry state is cleared and the permit released, waking
            // refreshAccessToken.
            if (authManager.lwaMockService.isUseMockedService()) {
                newToken = authManager.lwaMockService.getLwaToken();
            } else {
                newToken = result.getAccessToken();
            }

            if (TextUtils.isEmpty(newToken)) {
                Log.e(TAG, "Error while refreshing access token!");
            } else if (newToken.equals(authManager.accessToken)) {
                authManager.lastTokenUpdatedTime = SystemClock.elapsedRealtime();
                Log.i(TAG, "Access token refreshed: No changes!");
            } else {
                authManager.accessToken = newToken;
                authManager.lastTokenUpdatedTime = SystemClock.elapsedRealtime();
                Log.i(TAG, "Access Token refresh success");
            }
            sAuthorizeRetryCount = 0;
            sWaitRequestContextCreation.set(false);
            authManager.lockForAccessToken.release();
        }

        @Override
        public void onError(final AuthError ae) {
            Log.e(TAG, "LWA access token refresh failed: " + ae.toString());
            // The old token and its timestamp stay; a full re-login is queued, and while it is
            // pending refreshAccessToken returns false.
            RequestContextCreationRunner.queueContextCreationAndLogin();
            authManager.lockForAccessToken.release();
        }
    }
}
