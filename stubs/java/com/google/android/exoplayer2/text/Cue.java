/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only; no subtitles are
 * decoded, so no cues come. */
package com.google.android.exoplayer2.text;

public final class Cue {
    private Cue() {
    }
}
