/*
 * Connects an Android MediaSessionCompat to the player through the notification-center messaging
 * layer, in both directions. Incoming player events either update the session's playback state
 * from JSON or switch the session on and off. Outgoing transport commands, such as play, pause or
 * seek from a remote or the system, arrive on MediaSessionCallback and are sent back to the player
 * as JSON messages. The session is created and activated in the constructor, so the other methods
 * rely on mediaSession being set.
 */
package com.prinoza.androidtv.mediasession;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.prinoza.androidtv.mediasession.MediaEvent.PlaybackAction;
import com.prinoza.common.notification.NotificationCenter;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.milevex.youiengine.CYIActivity;

/**
 *
 * Class handling MediaSession feature. Based on events sent from player.
 *
 */

public class MediaSessionModule extends NotificationCenter {

    private static final String TAG = "MediaSession";

    // player events
    private static final String MEDIA_SESSION_STATE       = "media_session_state";
    private static final String MEDIA_SESSION_ACTIVATE    = "media_session_activate";
    private static final String MEDIA_SESSION_DEACTIVATE  = "media_session_deactivate";

    /**
     * The session both receives media buttons and accepts transport controls; together with the
     * callback set in initMediaSession, this is how external commands reach the player.
     */
    private static final int MEDIA_SESSION_FLAGS = MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;

    // supported playback actions
    private static final long AVAILABLE_PLAYBACK_ACTIONS
        = PlaybackStateCompat.ACTION_PREPARE
        | PlaybackStateCompat.ACTION_PLAY
        | PlaybackStateCompat.ACTION_PAUSE
        | PlaybackStateCompat.ACTION_PLAY_PAUSE
        | PlaybackStateCompat.ACTION_STOP
        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        | PlaybackStateCompat.ACTION_SEEK_TO;

    /**
     * JSON key under which sendEvent reports the playback position to the player.
     */
    private static final String PLAYBACK_POSITION = "position";

    // media session handler instance
    private MediaSessionCompat mediaSession;
    private boolean released;

    public MediaSessionModule(CYIActivity activity) {
        super(activity);
        initMediaSession(activity);
    }

    @Override
    public List<String> getSupportedEvents() {
        return Arrays.asList(
                MEDIA_SESSION_STATE,
                MEDIA_SESSION_ACTIVATE,
                MEDIA_SESSION_DEACTIVATE
        );
    }

    /**
     * Events not listed in getSupportedEvents fall through to the empty default case.
     */
    @Override
    public void onEventFromJavaScriptReceived(String eventName, String eventData) {

        switch (eventName) {

            case MEDIA_SESSION_STATE: // update media session on playback state changed
                // Missing JSON fields come out as 0 or null. A state of 0 is STATE_NONE and a
                // position of 0 is the start of the media.
                PlaybackState playbackState = toPlaybackState(eventData);
                updateState(playbackState);
                break;

            // A session that deactivate released is replaced by a new one for the next playback.
            case MEDIA_SESSION_ACTIVATE:
                if (released) {
                    initMediaSession((CYIActivity) getActivityWrapper().get());
                    released = false;
                }
                mediaSession.setActive(true);
                break;

            // After release the session no longer delivers callbacks, until activate creates a new
            // one.
            case MEDIA_SESSION_DEACTIVATE: // deactivate and release media session
                mediaSession.setActive(false);
                mediaSession.release();
                released = true;
                break;

            default:
                break;
        }
    }

    /**
     *
     * Initialize media session instance and set default values
     *
     * @param activity current activity instance
     */
    private void initMediaSession(CYIActivity activity) {
        // The application context is passed, not the activity, and TAG doubles as the session's
        // debug tag.
        mediaSession = new MediaSessionCompat(activity.getApplicationContext(), TAG);
        mediaSession.setFlags(MEDIA_SESSION_FLAGS);
        // No PendingIntent is registered as the media button receiver.
        mediaSession.setMediaButtonReceiver(null);

        // Publishes the supported actions before any state arrives, so controllers can send
        // commands from the start; the state itself is left at its default.
        PlaybackStateCompat.Builder psBuilder = new PlaybackStateCompat.Builder()
                .setActions(AVAILABLE_PLAYBACK_ACTIONS);
        mediaSession.setPlaybackState(psBuilder.build());

        MediaSessionCallback callback = new MediaSessionCallback();
        mediaSession.setCallback(callback);

        mediaSession.setActive(true);

        // Attaches the session's controller to the activity so that media keys the activity
        // receives are routed to this session.
        MediaControllerCompat.setMediaController(activity, mediaSession.getController());
    }

    public void sendEvent(PlaybackAction action) {

        // Commands without a position report 0.
        sendEvent(action, 0L);
    }

    /**
     *
     * Send playback action to player
     *
     * @param action player playback action
     * @param position player playback position in milliseconds
     */
    public void sendEvent(PlaybackAction action, long position) {

        MediaEvent mediaEvent = new MediaEvent();
        // The session reports milliseconds but the player expects whole seconds, and integer
        // division truncates: 5500 ms becomes 5, 999 ms becomes 0, and a negative position is
        // clamped to 0.
        mediaEvent.position = (position >= 0L) ? position / 1000L : 0L;

        sendMessageToJavaScript(action.name, toJsonObject(mediaEvent));
    }

    /**
     * Update playback state in media session (e.g. playing, paused, buffering, error)
     *
     * @param playbackState player playback state
     */
    private void updateState(PlaybackState playbackState) {
        mediaSession.setPlaybackState(preparePlaybackStateCompat(playbackState));
    }

    /**
     *
     * Prepare playback state based on data sent from player
     *
     * @param playbackState player playback state
     * @return instance of media session {@link PlaybackStateCompat}
     */
    private PlaybackStateCompat preparePlaybackStateCompat(PlaybackState playbackState) {

        // The player's seconds are turned back into milliseconds, so 42 becomes 42000. The speed
        // is always reported as normal (1.0), whatever the state.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(AVAILABLE_PLAYBACK_ACTIONS)
                .setState(playbackState.state, playbackState.position * 1000L, 1.0f);

        // Only the error state carries an error code and message; for every other state they are
        // ignored, even if present.
        if (playbackState.state == PlaybackStateCompat.STATE_ERROR) {
            stateBuilder.setErrorMessage(playbackState.errorCode, playbackState.errorMessage);
        }

        return stateBuilder.build();
    }

    /**
     * Media session callback for listening for media session events (playback actions)
     * and forwarding them to player to perform them
     *
     * @see MediaSessionCompat.Callback
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Each override forwards one session command to the player as a fixed PlaybackAction.
         * Commands that are not overridden, such as fast-forward, keep the base class's no-op
         * behaviour.
         */
        @Override
        public void onPrepare() {
            sendEvent(PlaybackAction.ACTION_PREPARE);
        }

        @Override
        public void onPlay() {
            sendEvent(PlaybackAction.ACTION_PLAY);
        }

        @Override
        public void onPause() {
            sendEvent(PlaybackAction.ACTION_PAUSE);
        }

        @Override
        public void onSkipToNext() {
            sendEvent(PlaybackAction.ACTION_SKIP_TO_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            sendEvent(PlaybackAction.ACTION_SKIP_TO_PREVIOUS);
        }

        @Override
        public void onStop() {
            sendEvent(PlaybackAction.ACTION_STOP);
        }

        @Override
        public void onSeekTo(long position) {
            // The seek target arrives in milliseconds and is converted to seconds in sendEvent.
            sendEvent(PlaybackAction.ACTION_SEEK_TO, position);
        }
    }

    /**
     *
     * Convert media event to JSON object
     *
     * @param mediaEvent media event data sent to player
     * @return string representation of JSON object
     */
    private String toJsonObject(MediaEvent mediaEvent) {

        JSONObject jsonObject = new JSONObject();
        try {
            // If put throws, the exception is only printed and the method still returns the
            // possibly empty object, e.g. "{}".
            jsonObject.put(PLAYBACK_POSITION, mediaEvent.position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     *
     * Deserialize playback state from JSON
     *
     * @param jsonState playback state serialized as JSON
     * @return instance of {@link PlaybackState}
     */
    private PlaybackState toPlaybackState(String jsonState) {
        // A new Gson is created per call; fields are matched by their SerializedName keys.
        // Malformed JSON makes Gson throw, and "null" JSON yields null.
        return new Gson().fromJson(jsonState, PlaybackState.class);
    }
}
