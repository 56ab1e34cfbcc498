/*
 * Defines the message sent to the player for a media-session command. position carries whole
 * seconds, and each PlaybackAction constant supplies the event name the player receives.
 */
package com.prinoza.androidtv.mediasession;

/**
 *
 * Class that holds event name and event data sent from player to handle proper functionality of MediaSession feature.
 *
 */

public class MediaEvent {

    public long position; // seconds

    public enum PlaybackAction {
        ACTION_PREPARE ("player_prepare"),
        ACTION_PLAY ("player_play"),
        ACTION_PAUSE ("player_pause"),
        ACTION_STOP ("player_stop"),
        ACTION_SKIP_TO_PREVIOUS ("player_skip_to_previous"),
        ACTION_SKIP_TO_NEXT ("player_skip_to_next"),
        ACTION_SEEK_TO ("player_seek_to");

        /**
         * The event name used as the message name when MediaSessionModule.sendEvent forwards an
         * action.
         */
        public String name;

        PlaybackAction(String value) {
            name = value;
        }
    };
}
