/* Stand-in for ExoPlayer 2.11, written for this project from its callers: http and https through the
 * HTTP factory given, anything else as a file. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory httpDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory httpDataSourceFactory) {
        this.httpDataSourceFactory = httpDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
                ? httpDataSourceFactory.createDataSource().open(uri)
                : new FileInputStream(uri.getPath());
    }
}
