/*
 * Holds one outgoing event: its type, the JSON message and, for status events, the boolean it
 * reports. sendEvent POSTs the message with auth and device headers and returns true once a
 * response body can be read. A response code of 400 or above makes HttpURLConnection throw while
 * opening the body, which sends the job to onFailed. onFailed works from the response code and a
 * static failure count shared by all jobs. For 401 or 403 it refreshes the token and schedules a
 * freshly built event after 6 s, up to five times. For 400 it only logs. For other codes it
 * re-enqueues this same job after a random delay whose bound doubles each time. cancel marks the
 * job, and a later sendEvent then returns false without sending.
 */
package com.amazon.alexa.vsk.clientlib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

final class AlexaClientEventPostJob {
    private static final String TAG = AlexaClientEventPostJob.class.getSimpleName();

    /**
     * Milliseconds; the first upper bound for the random retry delay in postDelayedEvent.
     */
    private static final long RETRY_DELAY_START_TIME = 5000;
    /**
     * Milliseconds to wait before re-creating an event after an auth error.
     */
    private static final long DELAYED_EVENT_POST_TIME = 6000;
    private static final long MAX_LWA_ERROR_RETRY_COUNT = 5;
    private static final long MAX_STATUS_CHANGED_EVENT_RETRY_COUNT = 2;
    private static final long RETRY_TIME_DELAY_FACTOR = 2;
    /**
     * Upper limit in milliseconds for the doubling delay bound.
     */
    private static final long RETRY_MAX_DELAY_TIME = 3600L * 1000L;             // 1 hour

    private static final String DEVICETYPE_HEADER = "deviceType";
    private static final String DEVICEID_HEADER = "deviceId";
    private static final String X_AMZ_EVENT_TYPE_HEADER = "x-amz-event-type";
    private static final String X_AMZ_EVENT_TYPE_DISCOVERY = "Discovery";

    /**
     * Response codes that onFailed treats specially; every other code takes its default branch.
     */
    static final int INVALID_RESPONSE_EXCEPTION = 400;
    static final int FORBIDDEN_RESPONSE_EXCEPTION = 403;
    static final int UNAUTHORIZED_RESPONSE_EXCEPTION = 401;

    private static AlexaClientEventPosterManager sEventPosterManager = null;

    /**
     * Static, so failures of different jobs add up in one count. A send that succeeds sets it to
     * 0, and so does dropping an event once a retry limit is passed.
     */
    private static int sFailedCount;
    /**
     * Each job has its own generator, used to pick the retry delay.
     */
    private final Random randomJitter;
    private final AlexaClientManager.EventType eventType;


    private final boolean statusValue;
    private final String message;
    /**
     * Stays -1 until a status line is read; a failure before any response leaves it -1, and
     * onFailed then takes its default branch.
     */
    private int responseCode;
    /**
     * Atomic so a cancel made on another thread is seen by the thread that sends.
     */
    private AtomicBoolean isCanceled = new AtomicBoolean(false);
    /**
     * The current delay bound for this job; it starts at 5000 ms and grows only in
     * postDelayedEvent.
     */
    private long delayedEventTime;

    AlexaClientEventPostJob(@Nonnull AlexaClientManager.EventType eventType,
                            @Nonnull boolean statusValue,
                            @Nonnull String message) {
        randomJitter = new Random();
        this.eventType = eventType;
        this.statusValue = statusValue;
        this.message = message;
        this.responseCode = -1;
        this.delayedEventTime = RETRY_DELAY_START_TIME;
    }

    AlexaClientManager.EventType getEventType() {
        return this.eventType;
    }

    boolean getStatusValue() {
        return statusValue;
    }

    boolean isDiscoveryEvent() {
        return AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventType);
    }

    void cancel() {
        this.isCanceled.set(true);
    }

    boolean isCanceled() {
        return this.isCanceled.get();
    }

    // Event value indices: 0 = down channel ready, 1 = Alexa enabled, 2 = visibility
    boolean isStatusValueChanged() {
        // True when the value stored in AlexaClientEventManager for this job's property differs
        // from the value this job carries, for example a job carrying true for Alexa enabled after
        // that property went back to false. Event types outside the three status types give false.
        if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY.equals(eventType)) {
            if (AlexaClientEventManager.getEventValue(AlexaClientEventManager.PROPERTY_DOWN_CHANNEL_READY) != statusValue) {
                return true;
            }
        } else if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED.equals(eventType)) {
            if (AlexaClientEventManager.getEventValue(AlexaClientEventManager.PROPERTY_ALEXA_ENABLED) != statusValue) {
                return true;
            }
        } else if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_VISIBILITY.equals(eventType)) {
            return AlexaClientEventManager.getEventValue(AlexaClientEventManager.PROPERTY_VISIBILITY) != statusValue;
        }
        return false;
    }


    boolean sendEvent(String serviceUrl) {
        if (isCanceled.get()) {
            Log.i(TAG, "Event is canceled, ignoring");
            return false;
        }
        Log.d(TAG, "Sending event to " + serviceUrl);
        // Cleared so that a code left from an earlier attempt of this job cannot steer onFailed.
        responseCode = -1;

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        boolean successful = false;

        try {
            URL url = new URL(serviceUrl);
            connection = (HttpURLConnection) url.openConnection();
            HttpUtils.setDefaultConnectionTimeout(connection);

            byte[] messageData = message.getBytes();
            connection.setDoOutput(true);
            // The body is streamed without buffering, so exactly messageData.length bytes must be
            // written before the response is read.
            connection.setFixedLengthStreamingMode(messageData.length);
            connection.setRequestMethod("POST");
            addHttpHeaders(connection);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(messageData);
            outputStream.flush();
            outputStream.close();

            // The status code is stored before getInputStream, which throws for error codes, so
            // onFailed can see it in the IOException path.
            responseCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            // A discovery event is marked as sent only once a non-error response has come back.
            if (AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventType)) {
                AlexaClientDiscoveryEventManager.setDiscoveryEventSentToAlexa();
            }
            successful = true;
            // A success clears the failure count for every job, so retry limits count failures in
            // a row.
            sFailedCount = 0;
            String response = HttpUtils.readResponse(inputStream);
            Log.i(TAG, "HTTP StatusCode:" + responseCode
                    + ", Event:" + eventType
                    + ", Response Message: " + response);

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: URL=" + serviceUrl);
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException while interfacing with server: " + serviceUrl + ", Message=" + e.getMessage());
        } catch (IOException e) {
            // For an error status, the error stream carries the server's JSON body;
            // showErrorResponse accepts null when there is none.
            inputStream = connection.getErrorStream();
            showErrorResponse(inputStream, "Error response from server:" + serviceUrl);
            onFailed();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) { /* ignored */ }
            }
        }
        return successful;
    }

    private boolean sendWithHooker(String serviceUrl) {
        AlexaClientEventPosterManager.AlexaClientEventPoster eventPoster = sEventPosterManager.newEventPoster();
        boolean result = eventPoster.sendEvent(serviceUrl, message, isDiscoveryEvent());
        if (result) {
            responseCode = eventPoster.getResponseCode();
            if (isDiscoveryEvent()) {
                AlexaClientDiscoveryEventManager.setDiscoveryEventSentToAlexa();
            }
            Log.i(TAG, "HTTP StatusCode:" + responseCode
                    + ", Event:" + eventType
                    + ", Response Message: " + eventPoster.getResponseMessage());
        } else {
            responseCode = eventPoster.getResponseCode();
            onFailed();
            Log.e(TAG, "Error response from server:" + serviceUrl
                    + ", Event:" + eventType
                    + ", Response Code: " + responseCode
                    + ", Response: " + eventPoster.getResponseMessage());
        }
        return result;
    }

    /**
     * The count goes up before the checks. For example, after five earlier auth failures in a row,
     * a sixth 401 makes the count 6, which is above 5: the count resets, the event is dropped, and
     * a discovery event is flagged to be sent again.
     */
    private void onFailed() {
        sFailedCount++;
        switch (responseCode) {
            case INVALID_RESPONSE_EXCEPTION:
                Log.e(TAG, "INVALID_RESPONSE_EXCEPTION response from AlexaService, Event:" + getEventType());
                break;
            case FORBIDDEN_RESPONSE_EXCEPTION:
            case UNAUTHORIZED_RESPONSE_EXCEPTION:
                Log.e(TAG, "UNAUTHORIZED_RESPONSE_EXCEPTION response from AlexaService, Event:" + getEventType());
                AlexaClientManager.getSharedInstance().getAuthManager().refreshAccessToken();
                // The delayed runnable builds a new event from the current state instead of
                // resending this job's message, so it goes out after the token refresh asked for
                // above.
                if (sFailedCount <= MAX_LWA_ERROR_RETRY_COUNT) {
                    // wait 6 sec before posting the event again
                    AlexaClientEventManager.postDelayedJob(new DelayedEventPoster(eventType), DELAYED_EVENT_POST_TIME);
                } else {
                    sFailedCount = 0;
                    Log.e(TAG, "UNAUTHORIZED_RESPONSE_EXCEPTION more than " +
                            MAX_LWA_ERROR_RETRY_COUNT + " times. Event is dropped.");
                    if (isDiscoveryEvent()) {
                        AlexaClientEventManager.setToSendDiscoveryAgain();
                    }
                }
                break;
            default:
                Log.e(TAG, ": " + responseCode + " response from AlexaService, Event:" + getEventType());
                // Discovery events are re-enqueued after every such failure with no count limit;
                // only their delay bound is capped.
                if (isDiscoveryEvent()) {
                    postDelayedEvent();
                } else {
                    // Because the count is shared, the first two failures in a row are retried and
                    // the third drops the status event, even if those failures came from different
                    // jobs.
                    if (sFailedCount <= MAX_STATUS_CHANGED_EVENT_RETRY_COUNT) {
                        postDelayedEvent();
                    } else {
                        sFailedCount = 0;
                        Log.e(TAG, responseCode + "response for "
                                + MAX_STATUS_CHANGED_EVENT_RETRY_COUNT
                                + " times. StatusChange Event is dropped.");
                    }
                }
                break;
        }
    }

    /**
     * Logs the server's error description, or a fixed note when no error stream exists; a failure
     * while reading the body is ignored, so nothing is logged then.
     */
    private void showErrorResponse(InputStream inputStream, String message) {
        try {
            String response;
            if (inputStream != null) {
                response = getErrorResponseMessage(HttpUtils.readResponse(inputStream));
            } else {
                response = "Can't read response from server side.";
            }
            Log.e(TAG, message + ", Response Code: " + responseCode
                    + ", Event:" + eventType
                    + ", Response: " + response);
        } catch (IOException ignored) {
        }
    }

    private void postDelayedEvent() {
        // The delay is uniform in [0, bound) ms, and the bound doubles only if the job was
        // accepted into the queue: 5000, 10000, 20000 and so on, reaching the cap of 3,600,000
        // after ten doublings (5000 × 1024 is more than the cap). The cast to int is within range
        // because the bound never exceeds the cap.
        if (AlexaClientEventManager.enqueueForNextDelivery(this, randomJitter.nextInt((int) delayedEventTime))) {
            delayedEventTime = Math.min(RETRY_MAX_DELAY_TIME, delayedEventTime * RETRY_TIME_DELAY_FACTOR);
        }
    }


    /**
     * Runs after the auth-error delay. Discovery is sent again from scratch; a status type looks
     * up its current property and sends a status-changed event only if one exists.
     */
    private static class DelayedEventPoster implements Runnable {
        private AlexaClientManager.EventType eventToPost;

        DelayedEventPoster(AlexaClientManager.EventType event) {
            this.eventToPost = event;
        }

        @Override
        public void run() {
            Log.i(TAG, "Regenerate event due to LWA authentication error");
            if (AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventToPost)) {
                AlexaClientDiscoveryEvent.sendEvent();
            } else {
                AlexaClientEventProperty eventProperty = AlexaClientEventManager.getEventProperty(eventToPost);
                if (eventProperty != null) {
                    AlexaClientStatusChangedEvent.sendEvent(eventProperty);
                }

            }
        }
    }

    static void setEventPosterManager(AlexaClientEventPosterManager eventPosterManager) {
    }

    /**
     * Adds the auth manager's current access token, the device id and type, and a JSON content
     * type; only discovery events also carry x-amz-event-type: Discovery.
     */
    private void addHttpHeaders(HttpURLConnection connection) {
        HttpUtils.setAuthorizationHeader(connection, AlexaClientManager.getSharedInstance().getAuthManager().getAccessToken());
        connection.setRequestProperty(DEVICEID_HEADER, AlexaClientManager.getDsn());
        connection.setRequestProperty(DEVICETYPE_HEADER, AlexaClientDiscoveryEvent.getDeviceType());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length", String.valueOf(message.length()));
        if (isDiscoveryEvent()) {
            connection.setRequestProperty(X_AMZ_EVENT_TYPE_HEADER, X_AMZ_EVENT_TYPE_DISCOVERY);
        }
    }

    /**
     * Returns payload.description if a payload object exists, otherwise error.message, otherwise
     * the raw text. Invalid JSON, or a present object without that key, throws JSONException and
     * also falls back to the raw text.
     */
    private String getErrorResponseMessage(String payload) throws IOException {
        String errorMessage = payload;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            JSONObject payloadObj = jsonObject.optJSONObject("payload");
            if (payloadObj != null) {
                return payloadObj.getString("description");
            }
            JSONObject errorObj = jsonObject.optJSONObject("error");
            if (errorObj != null) {
                return errorObj.getString("message");
            }
        } catch (JSONException ignored) {
        }
        return errorMessage;
    }


}
