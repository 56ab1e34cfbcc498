/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSourceFactory {
    MediaSource createMediaSource(Uri uri);
}
