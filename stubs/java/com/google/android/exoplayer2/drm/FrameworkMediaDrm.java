/* Stand-in for ExoPlayer 2.11, written for this project from its callers: no MediaDrm is opened, so the
 * provider only names the framework's key system. */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaDrm {
    public static final ExoMediaDrm.Provider<FrameworkMediaCrypto> DEFAULT_PROVIDER =
            new ExoMediaDrm.Provider<FrameworkMediaCrypto>() {
            };

    private FrameworkMediaDrm() {
    }
}
