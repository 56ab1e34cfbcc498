package com.amazon.alexa.vsk.clientlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP settings and helpers shared by the endpoint lookup and the event posts.
 */
final class HttpUtils {
    private static final int CONNECT_TIMEOUT = 10000; // 10s
    private static final int READ_TIMEOUT = 20000; // 20s

    private HttpUtils() {
    }

    static void setDefaultConnectionTimeout(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
    }

    /**
     * The LWA access token goes as a bearer token.
     */
    static void setAuthorizationHeader(HttpURLConnection connection, String lwaToken) {
        connection.setRequestProperty("Authorization", "Bearer " + lwaToken);
    }

    /**
     * Reads the stream to its end as UTF-8; the caller closes it.
     */
    static String readResponse(InputStream inputStream) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            response.write(buffer, 0, read);
        }
        return new String(response.toByteArray(), StandardCharsets.UTF_8);
    }
}
