/* Stand-in for ExoPlayer 2.11, written for this project from its callers. */
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
