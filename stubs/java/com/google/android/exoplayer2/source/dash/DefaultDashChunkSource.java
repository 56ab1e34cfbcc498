/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it would load the segments,
 * which the stand-in never reads. */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
