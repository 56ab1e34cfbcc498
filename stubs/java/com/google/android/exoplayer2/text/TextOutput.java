/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
