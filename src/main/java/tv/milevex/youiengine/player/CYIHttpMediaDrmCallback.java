/*
 * Sends the player's DRM key requests to the engine and blocks the player's calling thread on a
 * one-shot latch until the engine answers or the callback is invalidated. Two locks are kept
 * apart: the instance monitor guards valid, answered, success and response, and the header map has
 * its own lock, so headers can be set while a request waits. executeKeyRequest creates its latch
 * before it calls customLicenseRequest, so an answer that arrives at once still finds a latch to
 * release.
 */
package tv.milevex.youiengine.player;

import android.net.Uri;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The player's license callback. A key request goes to the engine through
 * CYIExoPlayer.customLicenseRequest, with the license URL (or the request's own when none is given)
 * and the headers set on it, and waits until the engine answers through
 * _customLicenseRequestResponse. A provisioning request goes over HTTP. Once invalidated, requests
 * no longer reach the engine and a waiting one fails.
 */
public class CYIHttpMediaDrmCallback implements MediaDrmCallback {
    private final CYIExoPlayer player;
    private final String licenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    /**
     * Headers copied into every key request, guarded by their own lock rather than by this.
     */
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    private boolean valid = true;
    /**
     * Latch of the latest key request; it stays null until the first one, so an answer or
     * invalidate before then releases nothing.
     */
    private CountDownLatch answered;
    /**
     * success and response are written by customLicenseRequestResponse and read only after the
     * latch opens, under the same monitor.
     */
    private boolean success;
    private byte[] response;

    public CYIHttpMediaDrmCallback(CYIExoPlayer player, String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this.player = player;
        this.licenseUrl = licenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setKeyRequestProperty(String name, String value) {
        synchronized (keyRequestProperties) {
            keyRequestProperties.put(name, value);
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        // The request data is added to the default URL as a signedRequest parameter joined with
        // "&", and the result is posted with an empty body.
        Uri url = Uri.parse(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData()));
        try (InputStream in = dataSourceFactory.createDataSource().post(url, new byte[0])) {
            return in.readAllBytes();
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException, InterruptedException {
        // A null or empty configured URL falls back to the request's own: with licenseUrl "",
        // request.getLicenseServerUrl() is used.
        String url = (licenseUrl == null || licenseUrl.isEmpty()) ? request.getLicenseServerUrl() : licenseUrl;
        Map<String, String> headers;
        CountDownLatch latch;
        // Checking valid and creating the latch under one lock means an invalidate either comes
        // first and fails this request, or comes later and releases this latch.
        synchronized (this) {
            if (!valid) {
                throw new IOException("The license request was cancelled.");
            }
            latch = answered = new CountDownLatch(1);
        }
        synchronized (keyRequestProperties) {
            // A snapshot, so setKeyRequestProperty calls made after this point leave a request
            // already sent unchanged.
            headers = new HashMap<>(keyRequestProperties);
        }
        player.customLicenseRequest(url, request.getData(), headers);
        // Waits with no timeout until customLicenseRequestResponse or invalidate counts down; an
        // interrupt ends the wait with InterruptedException.
        latch.await();
        synchronized (this) {
            if (!success) {
                // After invalidate both valid and success are false, so the message reads
                // cancelled rather than failed.
                throw new IOException(valid ? "The license request failed." : "The license request was cancelled.");
            }
            return response;
        }
    }

    public synchronized void customLicenseRequestResponse(boolean success, byte[] response) {
        this.success = success;
        this.response = response;
        if (answered != null) {
            answered.countDown();
        }
    }

    public synchronized void invalidate() {
        valid = false;
        // Goes through the answer path with a failure, so a thread waiting in executeKeyRequest
        // wakes and throws.
        customLicenseRequestResponse(false, null);
    }
}
