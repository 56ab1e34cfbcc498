/* Stand-in for ExoPlayer 2.11, written for this project from its callers: what the media says of one
 * track (a variant, rendition, representation or progressive track). Unknown values are NO_VALUE
 * (or null). */
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    /** In bits per second. */
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int selectionFlags;

    public Format(String id, String label, String language, int bitrate, int width, int height, float frameRate,
            int selectionFlags) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.selectionFlags = selectionFlags;
    }
}
