/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a type only; no transfer is
 * measured. */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
