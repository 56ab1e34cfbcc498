/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a media source tells its
 * listeners which format of a track type the player now takes from it. */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public interface MediaSourceEventListener {
    void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);

    final class MediaLoadData {
        /** The C.TRACK_TYPE_* of the loaded media; HLS variants, which mux their tracks, load as TRACK_TYPE_DEFAULT. */
        public final int trackType;
        public final Format trackFormat;

        public MediaLoadData(int trackType, Format trackFormat) {
            this.trackType = trackType;
            this.trackFormat = trackFormat;
        }
    }
}
