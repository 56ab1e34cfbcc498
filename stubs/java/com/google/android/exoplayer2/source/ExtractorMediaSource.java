/* Stand-in for ExoPlayer 2.11, written for this project from its callers: progressive media, read as an
 * MP4 up to its movie box: the duration from mvhd and a track per handler (hdlr: vide, soun, or
 * text, sbtl and subt). Media of another container gives the error the library gives. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource extends MediaSource {
    public static final class Factory implements MediaSourceFactory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory, null);
    }

    @Override
    public Media load() throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(dataSourceFactory.createDataSource().open(uri)))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (size < header) {
                    break;
                }
                if (new String(type, StandardCharsets.ISO_8859_1).equals("moov")) {
                    byte[] moov = new byte[(int) (size - header)];
                    in.readFully(moov);
                    return movie(moov);
                }
                in.skipNBytes(size - header);
            }
        } catch (EOFException e) {
            // no movie box before the end
        }
        throw new IOException("None of the available extractors could read the stream.");
    }

    private static Media movie(byte[] moov) {
        Media media = new Media();
        ByteBuffer box = ByteBuffer.wrap(moov);
        String text = new String(moov, StandardCharsets.ISO_8859_1);
        int mvhd = text.indexOf("mvhd");
        if (mvhd >= 0) {
            // After the type: version and flags, then creation and modification times of 4 or 8 bytes.
            boolean wide = moov[mvhd + 4] == 1;
            int timescale = box.getInt(mvhd + (wide ? 24 : 16));
            long duration = wide ? box.getLong(mvhd + 28) : box.getInt(mvhd + 20) & 0xFFFFFFFFL;
            media.durationMs = duration * 1000 / timescale;
        }
        int track = 0;
        for (int hdlr = text.indexOf("hdlr"); hdlr >= 0; hdlr = text.indexOf("hdlr", hdlr + 4)) {
            // After the type: version and flags, pre_defined, then the handler type.
            String handler = text.substring(hdlr + 12, hdlr + 16);
            TrackGroup group = new TrackGroup(new Format(String.valueOf(++track), null, null, Format.NO_VALUE,
                    Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0));
            if (handler.equals("vide")) {
                media.video.add(group);
            } else if (handler.equals("soun")) {
                media.audio.add(group);
            } else if (handler.equals("text") || handler.equals("sbtl") || handler.equals("subt")) {
                media.text.add(group);
            }
        }
        return media;
    }
}
