/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.source;

import java.util.List;

public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(List<TrackGroup> groups) {
        this.groups = groups.toArray(new TrackGroup[0]);
        this.length = this.groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
