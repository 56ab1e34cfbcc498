/*
 * Receives Amazon Device Messaging callbacks and turns incoming Alexa directives into messages for
 * the JavaScript side. A registration ID is handed to the shared AlexaClientManager. A received
 * message goes through several steps. Its "message" extra is parsed by Gson into a
 * SimpleDirective. The parser chain then maps that directive to an AlexaEvent. Each event goes to
 * the application's background handler first, and is then sent through sendMessageModule as a
 * named message with a JSON payload. Parse and JSON failures become "MEDIA_ERROR" messages instead
 * of exceptions.
 */
package com.prinoza.firetv.alexa;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prinoza.common.PlatformSendRNMessageModuleAndroidImpl;
import com.prinoza.firetv.FireTVApplication;
import com.prinoza.firetv.SharedPrefUtils;
import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For Alexa integration -- responsible for handling messages from the
 * Amazon Device Messaging service.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "Alexa";

    private static final String JSON_DATA_TIME_KEY = "timeStamp";
    /**
     * Intent extra whose string value is the directive JSON that getDirective deserializes.
     */
    private static final String JSON_DATA_MSG_KEY = "message";
    /**
     * Key of the position field in the "player_seek_to" payload.
     */
    private static final String PLAYBACK_POSITION = "position";

    private static final String SERVICE_NAME = ADMMessageHandler.class.getSimpleName();
    /**
     * Show, then Player, then Unhandled parsers are tried in that order, so every directive yields
     * some event.
     */
    private DirectiveParser directiveParser = new AlexaDirectiveParser();
    private Gson gson = new Gson();
    /**
     * Every outgoing notification from this handler goes through this module as an event name plus
     * a JSON string.
     */
    private PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();

    /**
     * Creates a new {@code ADMMessageHandler}.
     */
    public ADMMessageHandler() {
        super(SERVICE_NAME);
    }

    /**
     * Called when the a new ADM registration ID is received.
     * Hands the new registration ID off to the AlexaClientManager.
     *
     * @param newRegistrationId the new registration ID.
     */
    @Override
    protected void onRegistered(String newRegistrationId) {
        Log.d(TAG, "Alexa :" + newRegistrationId);
        // Marks the down channel ready with the new ID; Alexa.initADM makes the same call when a
        // registration already exists at startup.
        AlexaClientManager.getSharedInstance().setDownChannelReady(true, newRegistrationId);

    }

    /**
     * Called when the device has unregistered for ADM messaging.
     *
     * @param oldRegistrationId the registration ID that has been unregistered.
     */
    @Override
    protected void onUnregistered(String oldRegistrationId) {
        Log.d(TAG, oldRegistrationId);
    }

    /**
     * Called when there is a registration error.
     *
     * @param error the registration error.
     */
    @Override
    protected void onRegistrationError(String error) {
        Log.d(TAG, error);
    }

    /**
     * Called when the ADM service receives a message.
     *
     * @param intent {@code Intent} returned by the ADM service containing the message.
     */
    @Override
    protected void onMessage(final Intent intent) {

        Log.d(TAG, "Alexa :"+intent.toString());

        // A directive is acted on only for the ADM receive action, and only while both the login
        // flag and the Alexa-enabled flag in SharedPrefUtils are set; otherwise the message is
        // only logged.
        if (intent.getAction().equalsIgnoreCase("com.amazon.device.messaging.intent.RECEIVE") && SharedPrefUtils.getLoginState() && SharedPrefUtils.getAlexaEnabled()) {
            // Null when the message JSON is malformed, in which case nothing is sent.
            SimpleDirective directive = getDirective(intent);
            if (directive != null) {
                try {
                    AlexaEvent event = directiveParser.parse(directive);
                    handleAlexaEvent(event);
                } catch (Exception e) {
                    // The exception text is spliced into the JSON string unescaped.
                    sendMessageModule.javaSendRNMessage("MEDIA_ERROR", "{\"error\" : \"" + e.getLocalizedMessage() + "\"}");
                }
            }
        }
    }

    private void handleBackgroundEvent(AlexaEvent event) {
        Log.d(TAG, "handleBacgroundEvent");
        // Assumes the application object is a FireTVApplication; the cast throws otherwise.
        FireTVApplication fireTVApplication = (FireTVApplication) getApplication();
        if(fireTVApplication != null) {
            Log.d(TAG, "handleBackgroundEvent - success: "+ event);
            fireTVApplication.handleBackgroundAlexaEvent(event);
        }
    }

    private void handleAlexaEvent(AlexaEvent event) {
        // The background handler runs for every event, Unhandled included, before the
        // type-specific dispatch below.
        handleBackgroundEvent(event);
        if (event instanceof AlexaEvent.Player) {
            handleAlexaPlayerEvent((AlexaEvent.Player) event);
        } else if (event instanceof AlexaEvent.Show) {
            handleRequestedShow((AlexaEvent.Show) event);
        } else if (event instanceof AlexaEvent.Unhandled) {
            reportUnhandledEvent((AlexaEvent.Unhandled) event);
        }
    }

    private void handleAlexaPlayerEvent(AlexaEvent.Player event) {
        try {
            JSONObject params = new JSONObject();

            // The payload stays an empty object for every type except SEEK.
            switch (event.getType()) {
                case PLAY: {
                    Log.d(TAG, "Alexa : Play");
                    sendMessageModule.javaSendRNMessage("player_play", params.toString());
                    break;
                }
                case PAUSE: {
                    Log.d(TAG, "Alexa : Pause");
                    sendMessageModule.javaSendRNMessage("player_pause", params.toString());
                    break;
                }
                case SEEK: {
                    // Integer division drops the remainder, e.g. a REWIND parsed as -30000 is sent
                    // as -30, and 45500 becomes 45.
                    Log.d(TAG, "Alexa : Seek "+(event.getValue()/1000));
                    params.put(PLAYBACK_POSITION, event.getValue() / 1000);
                    sendMessageModule.javaSendRNMessage("player_seek_to", params.toString());
                    break;
                }
                case RESTART: {
                    Log.d(TAG, "Alexa : Restart");
                    sendMessageModule.javaSendRNMessage("player_restart", params.toString());
                    break;
                }
                // FORWARD and REWIND would land here, but PlayerEventParser already turns them
                // into SEEK events.
                default: {
                    // Do nothing
                }
            }
        } catch (Exception e) {
            sendMessageModule.javaSendRNMessage("MEDIA_ERROR", "{\"error\" : \"" + e.getLocalizedMessage() + "\"}");
        }
    }

    private void reportUnhandledEvent(AlexaEvent.Unhandled event) {
        // The event's toString becomes the error text, e.g. "Unhandled{type=NOT_SUPPORTED}".
        sendMessageModule.javaSendRNMessage("MEDIA_ERROR", "{\"error\" : \"" + event.toString() + "\"}");
    }

    private void handleRequestedShow(AlexaEvent.Show event) {
        Log.d(TAG, "Alexa : " + event.toString());
        JSONObject params = new JSONObject();
        // If putting the id fails, an error is reported and the play-from-search message below
        // still goes out with an empty object.
        try {
            params.put("id", event.getId());
        } catch (JSONException e) {
            sendMessageModule.javaSendRNMessage("MEDIA_ERROR", "{\"error\" : \"" + e.getLocalizedMessage() + "\"}");
        }
        sendMessageModule.javaSendRNMessage("player_play_from_search", params.toString());

    }

    private SimpleDirective getDirective(Intent intent) {
        final Bundle msgExtras = intent.getExtras();
        // A missing "message" extra gives null, which Gson deserializes to null, so no directive
        // is processed.
        final String msgSrc = msgExtras.getString(JSON_DATA_MSG_KEY);
        msgExtras.getString(JSON_DATA_TIME_KEY);
        try {
            // Only malformed JSON is caught here; other failures propagate to onMessage's caller.
            return gson.fromJson(msgSrc, SimpleDirective.class);
        } catch (JsonSyntaxException ex) {
            // Message is not a SimpleDirective
            return null;
        }
    }

    /**
     * Receives new messages from ADM and passes them
     * off to the ADMMessageHandler.
     */
    public static class Receiver extends ADMMessageReceiver {
        /**
         * Points the ADM receiver at this handler class so received intents reach onMessage and
         * the registration callbacks.
         */
        public Receiver() {
            super(ADMMessageHandler.class);
        }
    }

}
