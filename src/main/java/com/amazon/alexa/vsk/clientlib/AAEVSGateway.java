package com.amazon.alexa.vsk.clientlib;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the Alexa API endpoint from the AAEVS over HTTP and turns the JSON body and the
 * expires-after header into an AAEVSResponse.
 */
class AAEVSGateway {

    private static final String TAG = "AAEVSGateway";

    private static final String AAEVS_MESSAGE_KEY = "message";
    private static final String AAEVS_ENDPOINTS_KEY = "endpoints";
    private static final String ENDPOINT_EXPIRES_AFTER_HEADER = "xamzn-endpoints-expires-after";

    /**
     * AAEVS request object. Accepts AAEVS URL and LWA token.
     */
    static class AAEVSRequest {
        private final String aaevsUrl;
        private final String lwaToken;

        /**
         * Builds a request object but defaults to the AAEVS url for the user's current locale.
         * @param lwaToken Valid Login With Amazon token.
         */
        AAEVSRequest(@Nonnull String lwaToken) {
            this(getAAEVSUrlForLocale(), lwaToken);
        }

        /**
         * Builds a request object
         * @param aaevsUrl AAEVS url
         * @param lwaToken Valid Login With Amazon token.
         */
        AAEVSRequest(@Nonnull String aaevsUrl, @Nonnull String lwaToken) {
            this.aaevsUrl = aaevsUrl;
            this.lwaToken = lwaToken;
        }

        /**
         * Returns the AAEVS URL
         * @return AAEVS URL associated with this request.
         */
        @Nonnull
        String getAAEVSUrl() {
            return this.aaevsUrl;
        }

        /**
         * Returns the LWA token associated with this request.
         * @return LWA token associated with this request.
         */
        @Nonnull
        String getLwaToken() {
            return this.lwaToken;
        }

        private static String getAAEVSUrlForLocale() {
            CountryToRealmMapper.Realm realm = new CountryToRealmMapper().getRealmForCurrentLocale();
            return AlexaApiEndpoint.getDefaultAlexaApiUrlForRealm(realm) + AlexaApiEndpoint.GET_ENDPOINT_PATH;
        }
    }

    /**
     * AAEVS response. AAEVS responses always contain a HTTP response code. If the response code
     * indicates success: the response will contain a list of API endpoints, the endpoints TTL, and an error message.
     */
    static class AAEVSResponse {
        /**
         * Marks "no TTL"; both the one-argument constructor and getExpiresAfterFromHeader fall
         * back to this same value, which isTimeToLiveSet tests for.
         */
        private static final long NO_EXPIRATION_SET = Long.MIN_VALUE;

        private final int responseCode;
        private final String errorMessage;
        private final List<String> endpoints;
        private final long ttl;

        /**
         * Used when the body could not be read or parsed: no endpoints, no TTL and an empty error
         * message, so getters never return null.
         */
        private AAEVSResponse(int responseCode) {
            this.responseCode = responseCode;
            endpoints = Collections.emptyList();
            ttl = NO_EXPIRATION_SET;
            errorMessage = "";
        }

        private AAEVSResponse(int responseCode, @Nonnull List<String> alexaApiEndpoints, long ttl, @Nonnull String errorMessage) {
            this.responseCode = responseCode;
            this.endpoints = alexaApiEndpoints;
            this.ttl = ttl;
            this.errorMessage = errorMessage;
        }

        int getResponseCode() {
            return responseCode;
        }

        @Nonnull
        List<String> getAlexaApiEndpoints() {
            return this.endpoints;
        }

        long getTimeToLive() {
            return this.ttl;
        }

        boolean isTimeToLiveSet() {
            return this.ttl != NO_EXPIRATION_SET;
        }

        @Nonnull
        String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Gets an Alexa Api Endpoint from the AAEVS. If a request is successful, the endpoint can be assumed to be confirmed.
     * The endpoint may or may not have an expiration time.
     *
     * @param request AAEVS Request object. Accepts the AAEVS url and the LWA token.
     * @return Response object. Null when response code is not set.
     */
    @Nullable
    AAEVSResponse alexaApiEndpoint(@Nonnull AAEVSRequest request) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        String aaevsUrl = request.getAAEVSUrl();
        // -1 means no HTTP status was received; it decides at the end between a code-only response
        // and null.
        int responseCode = -1;
        // Stays empty when connecting fails, so getExpiresAfterFromHeader reports no TTL.
        String responseExpiresAfter = "";
        String responseBody = null;

        try {
            URL url = new URL(aaevsUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            HttpUtils.setDefaultConnectionTimeout(urlConnection);
            HttpUtils.setAuthorizationHeader(urlConnection, request.getLwaToken());

            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
            // May be null when the header is absent; getExpiresAfterFromHeader treats null and
            // empty alike as "no TTL".
            responseExpiresAfter = urlConnection.getHeaderField(ENDPOINT_EXPIRES_AFTER_HEADER);
            // HttpURLConnection throws IOException here for error statuses such as 401 or 403,
            // which sends control to the error-stream path below with responseCode already set.
            inputStream = urlConnection.getInputStream();
            responseBody = HttpUtils.readResponse(inputStream);

            Log.i(TAG, "HTTP StatusCode:" + responseCode
                    + ", expires after: " + responseExpiresAfter
                    + ", Response Message: " + responseBody);
            // The finally block still closes the stream after this return.
            return parseAAEVSResponse(responseBody, responseCode, responseExpiresAfter);
        } catch (MalformedURLException ex) {
            Log.e(TAG, "MalformedURLException: " + "URL=" + aaevsUrl);
        } catch (ProtocolException ex) {
            Log.e(TAG, "ProtocolException while interfacing with server: " + aaevsUrl + ", Message=" +
                    ex.getMessage());
        } catch (IOException ex) {
            // On a failed status the server body is read from the error stream so its endpoints
            // and message still reach the caller; the expires-after header is not used on this
            // path.
            try {
                // urlConnection is null if openConnection itself threw, and this call would then
                // throw outside the handled IOException.
                inputStream = urlConnection.getErrorStream();
                if (inputStream != null) {
                    responseBody = HttpUtils.readResponse(inputStream);
                    return parseAAEVSResponse(responseBody, responseCode, "");
                }
            } catch (IOException ex2) {
                Log.e(TAG, "Error reading response from AAEVS, Message=" + ex2.getMessage());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error closing input stream from AAEVS, Message=" + ioe.getMessage());
                }
            }
        }

        // Reached on URL, protocol or read failures: a known status gives a response with no
        // endpoints, otherwise null means the server was never reached.
        return responseCode != -1 ? new AAEVSResponse(responseCode) : null;
    }

    private AAEVSResponse parseAAEVSResponse(String responseBody, int responseCode, String expiresAfterTimeStr) {
        try {
            JSONObject responseJsonObj = new JSONObject(responseBody);

            List<String> endpoints = getEndpointsFromResponse(responseJsonObj);
            // An OK status with no endpoints is only logged; the caller decides whether the result
            // is usable.
            if (endpoints.isEmpty() && responseCode == HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Got back OK response from AAEVS, however response had no endpoints!");
            }

            // Empty when the body has no "message" key.
            String errorMessage = responseJsonObj.optString(AAEVS_MESSAGE_KEY);
            long expiresAfterMs = getExpiresAfterFromHeader(expiresAfterTimeStr);

            return new AAEVSResponse(responseCode, endpoints, expiresAfterMs, errorMessage);
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing AAEVS response!", ex);
            return new AAEVSResponse(responseCode);
        }
    }

    private List<String> getEndpointsFromResponse(JSONObject resultJson) {
        JSONArray endpointsJsonArray = resultJson.optJSONArray(AAEVS_ENDPOINTS_KEY);
        // The capacity is only a sizing hint; the list grows beyond it if the server sends more.
        List<String> endpoints = new ArrayList<>(AlexaApiEndpoint.ALEXA_API_NUM_ENDPOINTS);

        if (endpointsJsonArray != null) {
            for (int i =0; i < endpointsJsonArray.length(); i++) {
                String endpoint = endpointsJsonArray.optString(i);
                // Empty or non-string entries are skipped, so the list may be shorter than the
                // JSON array.
                if (!TextUtils.isEmpty(endpoint)) {
                    endpoints.add( "https://" + endpoint);
                }
            }
        }
        return endpoints;
    }

    /**
     * Returns the header value parsed as a long, or Long.MIN_VALUE when it is missing or not a
     * number.
     */
    private long getExpiresAfterFromHeader(String expiresAfterTimeStr) {
        long expiresAfterMs = AAEVSResponse.NO_EXPIRATION_SET;
        try {
            if (!TextUtils.isEmpty(expiresAfterTimeStr)) {
                expiresAfterMs = Long.parseLong(expiresAfterTimeStr);
            }
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Failed to parse endpoint expires-after time from AAEVS response: " + expiresAfterTimeStr, ex);
        }
        return expiresAfterMs;
    }
}
