/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
