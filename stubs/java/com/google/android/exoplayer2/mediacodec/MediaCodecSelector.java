/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only; no codec is chosen. */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
