/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only; the callers read
 * no selection from it. */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
