package com.amazon.alexa.vsk.clientlib;

/**
 * Makes event posters: an alternative to the library's own HTTP post for sending an event to the
 * Alexa service (see AlexaClientEventPostJob).
 */
interface AlexaClientEventPosterManager {

    AlexaClientEventPoster newEventPoster();

    /**
     * Sends one event and keeps the server's answer.
     */
    interface AlexaClientEventPoster {
        /**
         * @return true when the server accepted the event
         */
        boolean sendEvent(String serviceUrl, String message, boolean isDiscoveryEvent);

        int getResponseCode();

        String getResponseMessage();
    }
}
