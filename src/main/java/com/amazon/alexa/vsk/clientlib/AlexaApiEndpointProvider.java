package com.amazon.alexa.vsk.clientlib;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.amazon.alexa.vsk.clientlib.CountryToRealmMapper.Realm;

/**
 * Chooses the Alexa API endpoint: the cache while it is unexpired, then the AAEVS, and after
 * repeated failures a TTL-extended cached endpoint or a locale guess.
 */
final class AlexaApiEndpointProvider {

    private static final String TAG = "AlexaApiEndpointProvider";

    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY = 5000; // 5s
    /**
     * 48 h = 48 * 3600 * 1000 ms; used when the AAEVS sends no TTL, for guessed endpoints and when
     * a confirmed endpoint is kept after failures.
     */
    private static final long DEFAULT_ENPOINT_TIME_TO_LIVE = 172800000; // 48 hours

    private final SharedPreferences preferences;
    private final AAEVSGateway aaevs;
    private final CountryToRealmMapper countryToRealmMapper;
    private final AlexaApiEndpointRequestState getEndpointRequestState;
    private final AlexaClientManager.AuthManager authManager;

    static class AlexaApiEndpointResult {

        private final AlexaApiEndpoint endpoint;
        private final long retryAfter;
        private final boolean realmDidChange;

        private AlexaApiEndpointResult(AlexaApiEndpoint endpoint, long retryAfter, boolean realmDidChange) {
            this.endpoint = endpoint;
            this.retryAfter = retryAfter;
            this.realmDidChange = realmDidChange;
        }

        /**
         * Returns an AlexaApiEndpoint. This endpoint may be null for a few reasons. It can be the endpoint
         * we have in the SharedPreferences, the endpoint we last generated from the user's current locale
         * or it can be null if the caller wanted a guessed endpoint if missing but we did not fetch one
         * from the AAEVS.
         * @return AlexaApiEndpoint, null if we were unable to retrieve from cache or guess it
         */
        @Nullable
        AlexaApiEndpoint getAlexaApiEndpoint() {
            return this.endpoint;
        }

        /**
         * Returns time to delay before retrying.
         * @return Delay time for retry in ms (if we tried to fetch endpoint from AAEVS)
         */
        long getRetryAfter() {
            return this.retryAfter;
        }

        /**
         * Returns flag to indicate if the realm changed from a previous AlexaApiEndpoint.
         * @return True if the user's Alexa Api Endpoint realm changed, false otherwise
         */
        boolean didRealmChange() {
            return realmDidChange;
        }
    }

    /**
     * Failure counters carried across calls; LWA and other failures are counted apart, and each
     * kind separately falls back once it passes MAX_RETRIES.
     */
    private static class AlexaApiEndpointRequestState {
        private long tryAgainDelay;
        private int lwaFailures;
        private int otherFailures;

        private void reset() {
            tryAgainDelay = 0;
            lwaFailures = 0;
            otherFailures = 0;
        }
    }

    AlexaApiEndpointProvider(AlexaClientManager.AuthManager authManager,
                             SharedPreferences preferences) {
        this.authManager = authManager;
        this.preferences = preferences;
        this.aaevs = new AAEVSGateway();
        this.countryToRealmMapper = new CountryToRealmMapper();
        this.getEndpointRequestState = new AlexaApiEndpointRequestState();
    }

    /**
     * Returns a AlexaApiEndpoint from shared preferences.
     * @param generateIfMissing When set to true, if a cached AlexaApiEndpoint is missing, an AlexaApiEndpoint
     *                          will be generated from the user's current locale (realm).
     * @return AlexaApiEndpointResult object
     */
    @Nonnull
    AlexaApiEndpointResult getCachedEndpoint(boolean generateIfMissing) {
        boolean realmDidChange = false;
        AlexaApiEndpoint endpoint = AlexaApiEndpoint.getFromSharedPreferences(preferences);
        if (generateIfMissing && endpoint == null) {
            endpoint = guessEndpointForCurrentLocale();
            // The guess is stored at once, so later calls read it from the cache.
            endpoint.writeToSharedPreference(preferences);

            // With no previous endpoint the baseline is NA, so any non-NA guess reports a realm
            // change.
            realmDidChange = didRealmChange(endpoint, null);
        }
        return new AlexaApiEndpointResult(endpoint, 0, realmDidChange);
    }

    /**
     * Returns an AlexaApiEndpoint. If one is not retrieved from the cache, one will be fetched from the
     * AAEVS if possible. If we fetched one from the AAEVS: it should be assumed the endpoint is confirmed.
     * If we generated the endpoint: it should be assumed the endpoint is not confirmed.
     * If the endpoint we fetched from the AAEVS generates a new realm, a flag is set to signify this.
     * @return AlexaApiEndpointResult object
     */
    @Nonnull
    AlexaApiEndpointResult getAlexaApiEndpoint() {
        // True if we are requesting an endpoint from the AAEVS and it's different than our previous realm
        boolean didRealmChange = false;

        // Try to get Alexa Api Endpoint from shared prefs.
        AlexaApiEndpoint endpoint = AlexaApiEndpoint.getFromSharedPreferences(preferences);

        // If we have an endpoint and it hasn't expired, return it.
        if (endpoint != null && !endpoint.isExpired()) {
            // A usable cached endpoint clears all failure counters.
            getEndpointRequestState.reset();
            return new AlexaApiEndpointResult(endpoint, 0, false);
        }

        String lwaToken = authManager.getAccessToken();

        // A missing token is counted as an LWA failure without contacting the AAEVS.
        if (TextUtils.isEmpty(lwaToken)) {
            return getErrorResponse(endpoint, null, true);
        }

        // Request endpoint from AAEVS
        AAEVSGateway.AAEVSRequest request = endpoint != null ?
                new AAEVSGateway.AAEVSRequest(endpoint.getEndpointVendingUrl(), lwaToken) : // request endpoint from the previous endpoint realm.
                new AAEVSGateway.AAEVSRequest(lwaToken);
        AAEVSGateway.AAEVSResponse result = aaevs.alexaApiEndpoint(request);

        // Null means no HTTP status was received; it is counted as a non-LWA failure.
        if (result == null) {
            return getErrorResponse(endpoint, null, false);
        }

        List<String> alexaApiEndpoints = result.getAlexaApiEndpoints();

        Log.d(TAG, "Response received from AAEVS: " + result.getResponseCode()
                + "\nnum endpoints: " + alexaApiEndpoints.size()
                + "\nttl: " + result.getTimeToLive()
                + "\nerror message: " + result.getErrorMessage());

        // Only a response with exactly one endpoint is accepted.
        if (alexaApiEndpoints.size() == 1) {
            String apiUrl = alexaApiEndpoints.get(0);
            long currentTimeMs = System.currentTimeMillis();
            // TTL is relative, e.g. now + 3600000 expires an hour from now.
            long expiresAfterMs = currentTimeMs + (result.isTimeToLiveSet() ? result.getTimeToLive() : DEFAULT_ENPOINT_TIME_TO_LIVE);
            Log.i(TAG, "Got refreshed endpoint from AAEVS: " + apiUrl + " expires at: " + expiresAfterMs);

            // The fetch time is used as the confirm time, marking the endpoint as confirmed.
            AlexaApiEndpoint refreshedEndpoint = new AlexaApiEndpoint(apiUrl, expiresAfterMs, currentTimeMs);
            refreshedEndpoint.writeToSharedPreference(preferences);
            getEndpointRequestState.reset();
            didRealmChange = didRealmChange(refreshedEndpoint, endpoint);

            return new AlexaApiEndpointResult(refreshedEndpoint, 0, didRealmChange);
        }

        return getErrorResponse(endpoint, result, false);
    }

    private boolean didRealmChange(AlexaApiEndpoint newEndpoint, AlexaApiEndpoint oldEndpoint) {

        if (newEndpoint == null) return false;

        CountryToRealmMapper.Realm oldRealm = oldEndpoint != null ? oldEndpoint.getRealm() : Realm.NA;
        return oldRealm != newEndpoint.getRealm();
    }

    private AlexaApiEndpointResult getErrorResponse(@Nullable AlexaApiEndpoint endpoint, @Nullable AAEVSGateway.AAEVSResponse response, boolean isRequestLwaError) {
        boolean realmDidChange = false;
        int responseCode = response != null
                ? response.getResponseCode()
                : -1;

        int failureCount;
        // 401 and 403 are treated as token problems; every other outcome, including -1 for no
        // response, counts against otherFailures.
        if (!isRequestLwaError && responseCode != HttpURLConnection.HTTP_FORBIDDEN && responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            failureCount = ++getEndpointRequestState.otherFailures;
        } else {
            failureCount = ++getEndpointRequestState.lwaFailures;

            // Failed with the LWA token: request a new one for up to MAX_RETRIES attempts.
            if (getEndpointRequestState.lwaFailures <= MAX_RETRIES) {
                authManager.refreshAccessToken();
            }
        }

        // Only the counter of the current failure kind is compared, e.g. three network failures
        // and two LWA failures still return null and a retry delay.
        if (failureCount > MAX_RETRIES) {
            // Reset TTL if it's set.
            if (endpoint != null && endpoint.isConfirmed()) {
                // A confirmed endpoint is kept and trusted for another 48 h instead of guessing.
                endpoint.setExpirationTime(System.currentTimeMillis() + DEFAULT_ENPOINT_TIME_TO_LIVE);
            } else {
                // need to guess now
                AlexaApiEndpoint guessedEndpoint = guessEndpointForCurrentLocale();
                realmDidChange = didRealmChange(guessedEndpoint, endpoint);
                endpoint = guessedEndpoint;
            }

            endpoint.writeToSharedPreference(preferences);
            // Resets tryAgainDelay as well, so the fallback result carries a delay of 0.
            getEndpointRequestState.reset();

            return new AlexaApiEndpointResult(endpoint, getEndpointRequestState.tryAgainDelay, realmDidChange);
        } else {
            getEndpointRequestState.tryAgainDelay = RETRY_DELAY;
            // A null endpoint with a 5 s delay tells the caller to try again later.
            return new AlexaApiEndpointResult(null, getEndpointRequestState.tryAgainDelay, realmDidChange);
        }
    }

    private AlexaApiEndpoint guessEndpointForCurrentLocale() {
        String endpoint = AlexaApiEndpoint.getDefaultAlexaApiUrlForRealm(countryToRealmMapper.getRealmForCurrentLocale());
        // Marked NOT_CONFIRMED so that a later run of the fallback guesses again rather than
        // extending this guess.
        return new AlexaApiEndpoint(endpoint, System.currentTimeMillis() + DEFAULT_ENPOINT_TIME_TO_LIVE, AlexaApiEndpoint.NOT_CONFIRMED);
    }
}
