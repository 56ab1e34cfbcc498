/* Stand-in for ExoPlayer 2.11, written for this project from its callers: every track is reported as
 * handled, since no decoder is asked. */
package com.google.android.exoplayer2;

public interface RendererCapabilities {
    int FORMAT_HANDLED = 4;
}
