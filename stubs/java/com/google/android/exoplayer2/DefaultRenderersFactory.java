/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it gives the player its
 * renderers in the library's order (video, audio, text, metadata), so a renderer's index is not
 * its track type. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class DefaultRenderersFactory {
    public @interface ExtensionRendererMode {
    }

    private static final long ALLOWED_VIDEO_JOINING_TIME_MS = 5000;

    private final Context context;
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;

    public DefaultRenderersFactory(Context context) {
        this(context, null);
    }

    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this.context = context;
        this.drmSessionManager = drmSessionManager;
    }

    /**
     * The library's factory also adds a camera motion renderer after the metadata one; this stub
     * gives only these four, and the audio, text and metadata ones only report their track type.
     */
    Renderer[] createRenderers(Handler eventHandler) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        buildVideoRenderers(context, 0, MediaCodecSelector.DEFAULT, drmSessionManager, false, false, eventHandler,
                null, ALLOWED_VIDEO_JOINING_TIME_MS, renderers);
        renderers.add(() -> C.TRACK_TYPE_AUDIO);
        renderers.add(() -> C.TRACK_TYPE_TEXT);
        renderers.add(() -> C.TRACK_TYPE_METADATA);
        return renderers.toArray(new Renderer[0]);
    }

    protected void buildVideoRenderers(Context context, @ExtensionRendererMode int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean playClearSamplesWithoutKeys, boolean enableDecoderFallback, Handler eventHandler,
            VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        out.add(new MediaCodecVideoRenderer(context, mediaCodecSelector, allowedVideoJoiningTimeMs, drmSessionManager,
                playClearSamplesWithoutKeys, eventHandler, eventListener, 50));
    }
}
