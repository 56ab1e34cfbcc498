/*
 * Holds one Alexa API gateway base URL with its expiration and confirmation times in milliseconds,
 * saves and loads it from SharedPreferences under three keys, and derives the event,
 * endpoint-vending and realm values from that URL. getFromSharedPreferences rebuilds an endpoint
 * only when all three keys are present, and writeToSharedPreference and clearCachedEndpoint write
 * or remove the three together. A negative expiration time means the endpoint never expires, and a
 * negative confirmation time means it is unconfirmed.
 */
package com.amazon.alexa.vsk.clientlib;

import android.content.SharedPreferences;

import com.amazon.alexa.vsk.clientlib.CountryToRealmMapper.Realm;

class AlexaApiEndpoint {
    static final int ALEXA_API_NUM_ENDPOINTS = 3;

    private static final String ENDPOINT_URL_KEY = "AlexaApiEndpointUrl";
    private static final String EXPIRE_TIME_KEY = "AlexaApiEndpointExpireTime";
    private static final String CONFIRM_TIME_KEY = "AlexaApiEndpointConfirmTime";

    static final String EVENT_GATEWAY_PATH = "/v3/events";
    static final String GET_ENDPOINT_PATH = "/v1/alexaApiEndpoint";
    /**
     * Stored as the confirmation time; any negative value makes isConfirmed return false.
     */
    static final long NOT_CONFIRMED = -1L;

    private static final String NA_SUBDOMAIN = ".na.";
    private static final String EU_SUBDOMAIN = ".eu.";
    private static final String FE_SUBDOMAIN = ".fe.";

    static final String NA_ALEXA_API_URL = "https://api.amazonalexa.com";
    static final String EU_ALEXA_API_URL = "https://api.eu.amazonalexa.com";
    static final String FE_ALEXA_API_URL = "https://api.fe.amazonalexa.com";


    static AlexaApiEndpoint getFromSharedPreferences(SharedPreferences prefs) {
        String endpoint = prefs.getString(ENDPOINT_URL_KEY, "");

        // A missing URL key and an empty stored URL are both treated as no cached endpoint.
        if (endpoint.isEmpty()) {
            return null;
        }

        // Both timestamps must be stored, so the 0 defaults below are never used.
        if (prefs.contains(EXPIRE_TIME_KEY) && prefs.contains(CONFIRM_TIME_KEY)) {
            long expireTime = prefs.getLong(EXPIRE_TIME_KEY, 0);
            long confirmTime = prefs.getLong(CONFIRM_TIME_KEY, 0);
            return new AlexaApiEndpoint(endpoint, expireTime, confirmTime);
        }

        return null;
    }

    static void clearCachedEndpoint(SharedPreferences prefs) {
        prefs.edit()
                .remove(ENDPOINT_URL_KEY)
                .remove(EXPIRE_TIME_KEY)
                .remove(CONFIRM_TIME_KEY)
                .apply();
    }

    static String getDefaultAlexaApiUrlForRealm(Realm realm) {
        // Any realm other than EU or FE, including UNKNOWN, falls back to the NA URL.
        switch (realm) {
            case EU: return EU_ALEXA_API_URL;
            case FE: return FE_ALEXA_API_URL;
            case NA:
            default: return NA_ALEXA_API_URL;
        }
    }


    private Realm realm = null;
    private final String apiGatewayUrl;
    private final long confirmedAtTime;
    private long expirationTime;

    AlexaApiEndpoint(String gatewayUrl, long expTime, long confirmTime) {
        this.apiGatewayUrl = gatewayUrl;
        this.expirationTime = expTime;
        this.confirmedAtTime = confirmTime;
    }

    Realm getRealm() {
        // The realm is parsed on first use and then cached, which is why the field is not final.
        if (realm == null) {
            realm = parseRealmFromUrl(apiGatewayUrl);
        }
        return realm;
    }

    String getAlexaApiUrl() {
        return apiGatewayUrl;
    }

    String getEventGatewayUrl() {
        return apiGatewayUrl + EVENT_GATEWAY_PATH;
    }

    String getEndpointVendingUrl() {
        return apiGatewayUrl + GET_ENDPOINT_PATH;
    }

    boolean isExpired() {
        // An endpoint counts as expired only once the clock passes expirationTime; with
        // expirationTime -1 it never expires.
        return canExpire() && System.currentTimeMillis() > expirationTime;
    }

    boolean canExpire() {
        return expirationTime >= 0;
    }

    long getExpirationTime() { return expirationTime; }

    void setExpirationTime(long expirationTime) { this.expirationTime = expirationTime; }

    /**
     * For a confirmed endpoint this is the number of milliseconds since confirmation; for an
     * unconfirmed one it returns the raw negative time, e.g. -1 for NOT_CONFIRMED.
     */
    long getAge() { return isConfirmed() ? System.currentTimeMillis() - confirmedAtTime : confirmedAtTime; }

    boolean isConfirmed() { return confirmedAtTime >= 0; }

    void writeToSharedPreference(SharedPreferences prefs) {
        prefs.edit()
                .putString(ENDPOINT_URL_KEY, this.apiGatewayUrl)
                .putLong(EXPIRE_TIME_KEY, this.expirationTime)
                .putLong(CONFIRM_TIME_KEY, this.confirmedAtTime)
                .apply();
    }

    private Realm parseRealmFromUrl(String apiUrl) {
        if (apiUrl == null) {
            return Realm.UNKNOWN;
        }
        if (apiUrl.contains(NA_SUBDOMAIN) || apiUrl.equals(NA_ALEXA_API_URL)) {
            return Realm.NA;
        }
        if (apiUrl.contains(EU_SUBDOMAIN)) {
            return Realm.EU;
        }
        if (apiUrl.contains(FE_SUBDOMAIN)) {
            return Realm.FE;
        }
        return Realm.UNKNOWN;
    }
}
