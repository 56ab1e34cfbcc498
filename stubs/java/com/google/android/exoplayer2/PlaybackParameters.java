/* Stand-in for ExoPlayer 2.11, written for this project from its callers: the type a player listener
 * names; the stand-in plays at normal speed and never changes it. */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
