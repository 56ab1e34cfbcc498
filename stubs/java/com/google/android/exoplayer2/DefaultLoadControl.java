/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it keeps how far ahead of the
 * playing position the player buffers, which the player reports as its buffered position. */
package com.google.android.exoplayer2;

public class DefaultLoadControl {
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    final int maxBufferMs;

    private DefaultLoadControl(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    public static final class Builder {
        private int maxBufferMs = 50000;

        /** Only the maximum matters here: no media is fetched, so nothing waits on the others. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl(maxBufferMs);
        }
    }
}
