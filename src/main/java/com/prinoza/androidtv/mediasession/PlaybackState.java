/*
 * Holds the playback state the player sends with media_session_state. Gson fills each field from
 * the JSON key named in its SerializedName annotation, and keys that are absent leave zero or
 * null.
 */
package com.prinoza.androidtv.mediasession;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Class that represents playback state sent from player to handle proper functionality of MediaSession feature.
 * State could take following values:
 *      - STATE_NONE        0
 *      - STATE_STOPPED     1
 *      - STATE_PAUSED      2
 *      - STATE_PLAYING     3
 *      - STATE_FAST_FORWARDING  4
 *      - STATE_REWINDING        5
 *      - STATE_BUFFERING        6
 *      - STATE_ERROR            7
 *      - POSITION_UNKNOWN       -1
 *      - UNKNOWN_ERROR          0
 *
 */

public class PlaybackState {

    /**
     * Compared against PlaybackStateCompat.STATE_ERROR to decide whether the error fields are
     * applied.
     */
    @SerializedName("state")
    public int state;

    /**
     * Whole seconds; preparePlaybackStateCompat multiplies this by 1000 for the session.
     */
    @SerializedName("position")
    public long position; // seconds

    @SerializedName("errorCode")
    public int errorCode;

    @SerializedName("errorMessage")
    public String errorMessage;
}
