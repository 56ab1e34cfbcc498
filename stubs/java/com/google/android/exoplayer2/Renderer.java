/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a renderer is known to the
 * player by the type of track it plays; nothing is decoded or drawn. */
package com.google.android.exoplayer2;

public interface Renderer {
    /** One of the C.TRACK_TYPE_* values. */
    int getTrackType();
}
