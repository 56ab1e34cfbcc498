package com.prinoza.androidtv.home_screen_channel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Minimal HTTP GET helper for the featured carousel feed.
 */
public class HttpHandler {

    private static final String TAG = "HttpHandler";

    /**
     * Returns the response body as a String, or null on a bad URL, an IO error or a non-2xx
     * response.
     */
    public String makeServiceCall(String reqUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                Log.e(TAG, "HTTP " + code + " from " + reqUrl);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
