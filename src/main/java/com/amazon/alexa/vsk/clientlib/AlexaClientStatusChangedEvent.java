/*
 * Builds an Alexa ChangeReport for one changed property and queues it with the event manager.
 * sendEvent has getMessage assemble the message from four parts: a header with a fresh message id,
 * an endpoint with the current LWA access token and endpoint id, a payload holding the one
 * property, and a context holding the properties the event manager returns for the event type. The
 * JSON text goes to sendMessage together with the event type and the property's value.
 */
package com.amazon.alexa.vsk.clientlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status event: an Alexa ChangeReport carrying the changed property with its value, and the
 * other properties as its context.
 */
final class AlexaClientStatusChangedEvent {
    private static final String TAG = AlexaClientStatusChangedEvent.class.getSimpleName();
    private static final String BEARER_TOKEN = "BearerToken";
    private static final String CHANGE_CAUSE = "APP_INTERACTION";

    static boolean sendEvent(AlexaClientEventProperty eventProperty) {
        // The property's name and value are logged before the message is built, so the line
        // appears even when building fails.
        Log.i(TAG, "Posting status changed event: " + eventProperty.name + "=" + eventProperty.getValue());
        // The job keeps the value it reports, so a job whose value has changed since is dropped.
        return AlexaClientManager.getSharedInstance().getEventManager()
                .sendMessage(eventProperty.eventType, eventProperty.getValue(), getMessage(eventProperty));
    }

    /**
     * The event and context are built in full before either is put on the message, so any
     * JSONException leaves no partial message behind.
     */
    private static String getMessage(AlexaClientEventProperty eventProperty) {
        final JSONObject message = new JSONObject();
        JSONObject changeReportEvent = new JSONObject();
        try {
            changeReportEvent.put("header", getHeader());
            changeReportEvent.put("endpoint", getEndpoint());
            changeReportEvent.put("payload", getPayload(eventProperty));

            message.put("event", changeReportEvent);
            message.put("context", getContext(eventProperty));

            // The message is pretty-printed with two-space indentation.
            return message.toString(2);
        } catch (JSONException e) {
            Log.i(TAG, "JSONException while creating status changed event.", e);
            // A null message is handed on to sendMessage as it stands.
            return null;
        }
    }

    private static JSONObject getHeader() throws JSONException {
        final JSONObject header = new JSONObject();
        header.put("namespace", "Alexa");
        header.put("name", "ChangeReport");
        header.put("payloadVersion", "3");
        // Each call makes a new id, so no two messages share a messageId.
        header.put("messageId", AlexaClientEventManager.generateMessageId());
        return header;
    }

    private static JSONObject getEndpoint() throws JSONException {
        final JSONObject scope = new JSONObject();
        scope.put("type", BEARER_TOKEN);
        // The token is read when the message is built, so the message carries whatever token the
        // auth manager holds at that moment.
        scope.put("token", AlexaClientManager.getSharedInstance().getAuthManager().getAccessToken());

        final JSONObject endpoint = new JSONObject();
        endpoint.put("scope", scope);
        endpoint.put("endpointId", AlexaClientEventManager.getEndpointId());
        return endpoint;
    }

    private static JSONObject getPayload(AlexaClientEventProperty eventProperty) throws JSONException {
        final JSONObject cause = new JSONObject();
        cause.put("type", CHANGE_CAUSE);

        final JSONArray properties = new JSONArray();
        // The property writes its own entry into the array, so the change lists this one property
        // only.
        eventProperty.addJsonProperty(properties);

        final JSONObject change = new JSONObject();
        change.put("cause", cause);
        change.put("properties", properties);

        final JSONObject payload = new JSONObject();
        payload.put("change", change);
        return payload;
    }

    private static JSONObject getContext(AlexaClientEventProperty eventProperty) throws JSONException {
        final JSONObject context = new JSONObject();
        context.put("properties", AlexaClientEventManager.getJsonProperties(eventProperty.eventType));
        return context;
    }
}
