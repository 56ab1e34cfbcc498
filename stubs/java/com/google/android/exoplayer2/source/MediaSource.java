/* Stand-in for ExoPlayer 2.11, written for this project from its callers: media at a URI, which the
 * player loads when it is prepared. Each kind (HLS, DASH, progressive) reads what it needs to know
 * (duration, whether it is live, its tracks and whether it is encrypted) and no media samples. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MediaSource {
    /** The media's one period; listeners are given none. */
    public static final class MediaPeriodId {
        private MediaPeriodId() {
        }
    }

    /** What loading found. */
    public static final class Media {
        public long durationMs = C.TIME_UNSET;
        public boolean isDynamic;
        /** The key system's init data when the media is encrypted, else null. */
        public byte[] drmInitData;
        public final List<TrackGroup> video = new ArrayList<>();
        public final List<TrackGroup> audio = new ArrayList<>();
        public final List<TrackGroup> text = new ArrayList<>();

        /** The groups a renderer of that track type plays from. */
        public TrackGroupArray groups(int trackType) {
            switch (trackType) {
                case C.TRACK_TYPE_VIDEO: return new TrackGroupArray(video);
                case C.TRACK_TYPE_AUDIO: return new TrackGroupArray(audio);
                case C.TRACK_TYPE_TEXT: return new TrackGroupArray(text);
                default: return new TrackGroupArray(new ArrayList<>());
            }
        }
    }

    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;
    private final DrmSessionManager<?> drmSessionManager;
    private final Map<MediaSourceEventListener, Handler> listeners = new ConcurrentHashMap<>();

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory, DrmSessionManager<?> drmSessionManager) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
    }

    public final void addEventListener(Handler handler, MediaSourceEventListener listener) {
        listeners.put(listener, handler);
    }

    /** Loads the media on the calling thread. */
    public abstract Media load() throws IOException;

    /** The session manager that gets the keys of encrypted media, or null. */
    public final DrmSessionManager<?> getDrmSessionManager() {
        return drmSessionManager;
    }

    /** The player now takes this format of that track type: the listeners hear of it. */
    public void onFormatChanged(int trackType, Format format) {
        MediaSourceEventListener.MediaLoadData data = new MediaSourceEventListener.MediaLoadData(trackType, format);
        listeners.forEach((listener, handler) -> handler.post(() -> listener.onDownstreamFormatChanged(0, null, data)));
    }

    protected final byte[] read(Uri uri) throws IOException {
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            return in.readAllBytes();
        }
    }
}
