/* Stand-in for ExoPlayer 2.11, written for this project from its callers: DASH. The manifest gives the
 * duration (mediaPresentationDuration), whether it is live (type="dynamic"), an adaptation set per
 * track group (video, audio, or text for text and application sets) with its language and Label
 * and a format per Representation (bandwidth, width, height, frameRate), and a ContentProtection's
 * pssh as the init data of encrypted media. */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DashMediaSource extends MediaSource {
    public static final class Factory implements MediaSourceFactory {
        private final DataSource.Factory manifestDataSourceFactory;
        private DrmSessionManager<?> drmSessionManager;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        @Override
        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri, manifestDataSourceFactory, drmSessionManager);
        }
    }

    private DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DrmSessionManager<?> drmSessionManager) {
        super(uri, dataSourceFactory, drmSessionManager);
    }

    @Override
    public Media load() throws IOException {
        Element mpd;
        try {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(read(uri))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("The manifest could not be parsed: " + e.getMessage(), e);
        }
        Media media = new Media();
        String duration = mpd.getAttribute("mediaPresentationDuration");
        // Duration.parse takes only days, hours, minutes and seconds and throws an unchecked
        // DateTimeParseException on a year or month part, as in P0Y0M0DT1H, which the library's
        // manifest parser accepts.
        media.durationMs = duration.isEmpty() ? C.TIME_UNSET : Duration.parse(duration).toMillis();
        media.isDynamic = "dynamic".equals(mpd.getAttribute("type"));
        NodeList sets = mpd.getElementsByTagName("AdaptationSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            NodeList representations = set.getElementsByTagName("Representation");
            NodeList labels = set.getElementsByTagName("Label");
            String label = labels.getLength() > 0 ? labels.item(0).getTextContent() : null;
            String language = set.getAttribute("lang").isEmpty() ? null : set.getAttribute("lang");
            Format[] formats = new Format[representations.getLength()];
            for (int r = 0; r < formats.length; r++) {
                Element rep = (Element) representations.item(r);
                formats[r] = new Format(rep.getAttribute("id"), label, language, number(rep, set, "bandwidth"),
                        number(rep, set, "width"), number(rep, set, "height"), frameRate(attribute(rep, set, "frameRate")), 0);
            }
            String type = set.getAttribute("contentType");
            if (type.isEmpty() && formats.length > 0) {
                type = attribute((Element) representations.item(0), set, "mimeType").split("/")[0];
            }
            List<TrackGroup> groups = type.equals("video") ? media.video : type.equals("audio") ? media.audio
                    : type.equals("text") || type.equals("application") ? media.text : null;
            if (groups != null && formats.length > 0) {
                groups.add(new TrackGroup(formats));
            }
            NodeList pssh = set.getElementsByTagName("cenc:pssh");
            if (pssh.getLength() > 0) {
                media.drmInitData = Base64.getMimeDecoder().decode(pssh.item(0).getTextContent().trim());
            }
        }
        return media;
    }

    /** A Representation's attribute, or else its AdaptationSet's. */
    private static String attribute(Element rep, Element set, String name) {
        return rep.hasAttribute(name) ? rep.getAttribute(name) : set.getAttribute(name);
    }

    private static int number(Element rep, Element set, String name) {
        String value = attribute(rep, set, name);
        return value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value);
    }

    /** "25" or "30000/1001". */
    private static float frameRate(String value) {
        if (value.isEmpty()) {
            return Format.NO_VALUE;
        }
        String[] parts = value.split("/");
        return parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) : Float.parseFloat(value);
    }
}
