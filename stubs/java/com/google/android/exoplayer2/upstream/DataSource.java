/* Stand-in for ExoPlayer 2.11, written for this project from its callers: where the media's playlists
 * and manifests are read from. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the resource the URI names. */
    InputStream open(Uri uri) throws IOException;
}
