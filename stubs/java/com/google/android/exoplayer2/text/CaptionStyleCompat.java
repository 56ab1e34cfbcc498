/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a caption style; nothing draws
 * captions, so it carries nothing. */
package com.google.android.exoplayer2.text;

import android.view.accessibility.CaptioningManager;

public final class CaptionStyleCompat {
    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat();

    private CaptionStyleCompat() {
    }

    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
        return new CaptionStyleCompat();
    }
}
