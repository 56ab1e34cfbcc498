/* Stand-in for ExoPlayer 2.11, written for this project from its callers: HLS. A master playlist gives
 * the video variants (BANDWIDTH, RESOLUTION, FRAME-RATE) as one group, each audio and subtitle
 * rendition (NAME, LANGUAGE, DEFAULT, FORCED) as a group of its own, and a session key; the first variant's
 * media playlist gives the duration (its segments' EXTINF), whether it is live (no ENDLIST) and its
 * key. A media playlist alone is one variant. Audio muxed in the variants is one unnamed track. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class HlsMediaSource extends MediaSource {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public static final class Factory implements MediaSourceFactory {
        private final DataSource.Factory dataSourceFactory;
        private DrmSessionManager<?> drmSessionManager;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        @Override
        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, drmSessionManager);
        }
    }

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DrmSessionManager<?> drmSessionManager) {
        super(uri, dataSourceFactory, drmSessionManager);
    }

    @Override
    public Media load() throws IOException {
        Media media = new Media();
        List<String> lines = playlist(uri);
        List<Format> variants = new ArrayList<>();
        Uri mediaPlaylist = uri;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Map<String, String> a = attributes(line);
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String[] resolution = a.getOrDefault("RESOLUTION", "").split("x");
                variants.add(new Format(String.valueOf(variants.size()), null, null, number(a.get("BANDWIDTH")),
                        resolution.length == 2 ? number(resolution[0]) : Format.NO_VALUE,
                        resolution.length == 2 ? number(resolution[1]) : Format.NO_VALUE,
                        a.containsKey("FRAME-RATE") ? Float.parseFloat(a.get("FRAME-RATE")) : Format.NO_VALUE, 0));
                if (variants.size() == 1) {
                    mediaPlaylist = Uri.parse(URI.create(uri.toString()).resolve(lines.get(i + 1)).toString());
                }
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                // Closed captions travel in the video and are not listed.
                Format rendition = new Format(a.get("GROUP-ID") + ":" + a.get("NAME"), a.get("NAME"), a.get("LANGUAGE"),
                        Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                        ("YES".equals(a.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0)
                        | ("YES".equals(a.get("FORCED")) ? C.SELECTION_FLAG_FORCED : 0));
                if ("AUDIO".equals(a.get("TYPE"))) {
                    media.audio.add(new TrackGroup(rendition));
                } else if ("SUBTITLES".equals(a.get("TYPE"))) {
                    media.text.add(new TrackGroup(rendition));
                }
            } else if (line.startsWith("#EXT-X-SESSION-KEY:")) {
                key(media, a);
            }
        }
        if (variants.isEmpty()) {
            variants.add(new Format("0", null, null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0));
        } else {
            lines = playlist(mediaPlaylist);
        }
        media.video.add(new TrackGroup(variants.toArray(new Format[0])));
        if (media.audio.isEmpty()) {
            media.audio.add(new TrackGroup(new Format("audio", null, null, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE, Format.NO_VALUE, 0)));
        }

        double seconds = 0;
        media.isDynamic = true;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                media.isDynamic = false;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                key(media, attributes(line));
            }
        }
        media.durationMs = Math.round(seconds * 1000);
        return media;
    }

    /** The main chunks of a variant carry all its tracks, so they load as TRACK_TYPE_DEFAULT. */
    @Override
    public void onFormatChanged(int trackType, Format format) {
        super.onFormatChanged(trackType == C.TRACK_TYPE_VIDEO ? C.TRACK_TYPE_DEFAULT : trackType, format);
    }

    private List<String> playlist(Uri playlist) throws IOException {
        List<String> lines = new String(read(playlist), StandardCharsets.UTF_8).lines().map(String::trim)
                .filter(line -> !line.isEmpty()).collect(Collectors.toList());
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header.");
        }
        return lines;
    }

    /** A key system's key (not AES-128 with the identity key format) marks the media encrypted. */
    private static void key(Media media, Map<String, String> a) {
        String keyFormat = a.getOrDefault("KEYFORMAT", "identity");
        // Any key format other than identity marks the media encrypted here, with the URI's own
        // bytes as init data when it has no base64 part; the library keeps key data only for the
        // key formats it knows, such as Widevine's and PlayReady's, and ignores the rest.
        if (!"NONE".equals(a.get("METHOD")) && !keyFormat.equals("identity")) {
            String uri = a.getOrDefault("URI", "");
            media.drmInitData = uri.contains("base64,")
                    ? Base64.getDecoder().decode(uri.substring(uri.indexOf("base64,") + 7))
                    : uri.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }

    private static int number(String value) {
        return value == null || value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value);
    }
}
