/*
 * Builds the discovery response event as an indented JSON string and hands it to the event manager
 * for sending. The message holds a header with a fresh message id and a payload made of one
 * endpoint plus a scope carrying the current access token and skill details. The endpoint
 * describes this device and app in a cookie, and AlexaClientManager adds capabilities to it last.
 * A testing preference skips sending and reports success.
 */
package com.amazon.alexa.vsk.clientlib;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlexaClientDiscoveryEvent {
    private static final String TAG = AlexaClientDiscoveryEvent.class.getSimpleName();
    private static final String KENOBI_DISPLAY_CATEGORY = "APPLICATION";
    private static final String FRIENDLY_NAME_PREFIX = "Alexa VSK at ";
    private static final String ENDPOINT_DESCRIPTION =
            "Auto paired by Alexa VSK client library on Fire TV";
    private static final String BEARER_TOKEN_WITH_SKILL_INFORMATION =
            "BearerTokenWithSkillInformation";

    /**
     * Returns true without sending when the testing preference is set, and that check also marks
     * discovery as sent; otherwise returns the event manager's result.
     */
    static boolean sendEvent() {
        if (AlexaClientDiscoveryEventManager.isSkipDiscoveryEventForTesting()) {
            return true;
        }

        Log.i(TAG, "Posting Discovery event.");
        return AlexaClientManager.getSharedInstance().getEventManager()
                .sendMessage(AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY, getMessage());
    }

    private static String getMessage() {
        final JSONObject message = new JSONObject();
        JSONObject discoveryEvent = new JSONObject();
        try {
            discoveryEvent.put("header", getHeader());
            discoveryEvent.put("payload", getPayload());

            message.put("event", discoveryEvent);

            // Indents two spaces per level; on JSONException null is returned, and sendEvent
            // passes it on to sendMessage.
            return message.toString(2);
        } catch (JSONException e) {
            Log.i(TAG, "JSONException while creating Discovery event.", e);
            return null;
        }
    }

    private static JSONObject getHeader() throws JSONException {
        final JSONObject header = new JSONObject();
        header.put("namespace", "Alexa.Discovery");
        header.put("name", "Discover.Response");
        header.put("payloadVersion", "3");
        header.put("messageId", AlexaClientEventManager.generateMessageId());
        return header;
    }

    private static JSONObject getPayload() throws JSONException {
        final JSONObject payload = new JSONObject();

        // Add array of endpoints for this client
        final JSONArray endpoints = new JSONArray();
        endpoints.put(getEndpoint());
        payload.put("endpoints", endpoints);

        // Add Scope
        payload.put("scope", getScope());

        return payload;
    }

    private static JSONObject getScope() throws JSONException {
        final AlexaClientManager instance = AlexaClientManager.getSharedInstance();

        final JSONObject scope = new JSONObject();
        scope.put("type", BEARER_TOKEN_WITH_SKILL_INFORMATION);
        // The access token is read when the message is built; before sign-in it may be null, and
        // org.json put with a null value leaves the key out.
        scope.put("token", instance.getAuthManager().getAccessToken());
        scope.put("skillId", instance.getSkillId());
        scope.put("skillStage", instance.getSkillStage());

        return scope;
    }

    private static JSONObject getEndpoint() throws JSONException {
        final JSONObject endpoint = new JSONObject();
        endpoint.put("endpointId", AlexaClientEventManager.getEndpointId());
        endpoint.put("manufacturerName", Build.MANUFACTURER);
        // The getDsn value appears both in friendlyName and as the cookie's deviceId.
        endpoint.put("friendlyName", FRIENDLY_NAME_PREFIX + AlexaClientManager.getDsn());
        endpoint.put("description", ENDPOINT_DESCRIPTION);

        final JSONArray displayCategories = new JSONArray();
        displayCategories.put(KENOBI_DISPLAY_CATEGORY);
        endpoint.put("displayCategories", displayCategories);

        final JSONObject cookie = new JSONObject();
        cookie.put("appName", AlexaClientEventManager.getApplicationName());
        cookie.put("appPackageName", AlexaClientEventManager.getPackageName());
        cookie.put("deviceId", AlexaClientManager.getDsn());
        cookie.put("deviceType", getDeviceType());
        cookie.put("applicationInstanceId", AlexaClientManager.getSharedInstance()
                .getApplicationInstanceId());
        cookie.put("VSKClientVersion", "1.4.4");
        endpoint.put("cookie", cookie);

        // add capabilities to the endpoint
        AlexaClientManager.getSharedInstance().addCapabilities(endpoint);

        return endpoint;
    }

    /**
     * Maps Build.DEVICE through DeviceType; when fromString returns null for an unknown device,
     * the raw Build.DEVICE string is used.
     */
    static String getDeviceType() {
        String deviceType = Build.DEVICE;
        final DeviceType device = DeviceType.fromString(Build.DEVICE);
        if (device != null) {
            deviceType = device.getDeviceTypeName();
        }
        return deviceType;
    }
}
