/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it decodes nothing, so an event
 * message's data is taken as it is. */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class Id3Decoder {
    public Metadata decode(byte[] data, int size) {
        return null;
    }
}
