/* Stand-in for ExoPlayer 2.11, written for this project from its callers: the type the media session
 * connector and its caption callback name; the stand-in's connector acts on the player directly. */
package com.google.android.exoplayer2;

public interface ControlDispatcher {
}
