/* Stand-in for ExoPlayer 2.11, written for this project from its callers: the app's assets, named by the
 * URI's path. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class AssetDataSource implements DataSource {
    private final Context context;

    public AssetDataSource(Context context) {
        this.context = context;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        return context.getAssets().open(uri.getPath().replaceFirst("^/", ""));
    }
}
