/* Stand-in for ExoPlayer 2.11, written for this project from its callers: tracks of one type among
 * which the player may switch (a video group holds every variant; a rendition is a group of one). */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
