/* Stand-in for ExoPlayer 2.11, written for this project from its callers: HTTP with the user agent
 * given; an answer other than 2xx is an error that says its code. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP data sources that send the given user agent; unlike ExoPlayer, this stub ignores the
 * transfer listener and throws a plain IOException, not InvalidResponseCodeException, for a
 * non-2xx answer.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                return request(uri, null);
            }

            @Override
            public InputStream post(Uri uri, byte[] body) throws IOException {
                return request(uri, body);
            }
        };
    }

    private InputStream request(Uri uri, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("Response code: " + code);
        }
        return connection.getInputStream();
    }
}
