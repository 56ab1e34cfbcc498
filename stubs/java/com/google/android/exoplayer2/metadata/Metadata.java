/* Stand-in for ExoPlayer 2.11, written for this project from its callers: timed metadata entries. The
 * stand-in reads no timed metadata from media, so none is handed out. */
package com.google.android.exoplayer2.metadata;

public final class Metadata {
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
