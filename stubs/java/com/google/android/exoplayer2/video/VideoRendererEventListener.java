/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only; the video renderer
 * decodes nothing to report. */
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
