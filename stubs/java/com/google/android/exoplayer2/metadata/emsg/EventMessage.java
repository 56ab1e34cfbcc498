/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.metadata.emsg;

import com.google.android.exoplayer2.metadata.Metadata;

public final class EventMessage implements Metadata.Entry {
    public final String schemeIdUri;
    public final byte[] messageData;

    public EventMessage(String schemeIdUri, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.messageData = messageData;
    }
}
