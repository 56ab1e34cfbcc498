/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only. */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {
    }
}
