/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a player with renderers. */
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
    int getRendererCount();

    /** The C.TRACK_TYPE_* of the renderer at that index. */
    int getRendererType(int index);
}
