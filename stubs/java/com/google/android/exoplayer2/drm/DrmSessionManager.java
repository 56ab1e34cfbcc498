/* Stand-in for ExoPlayer 2.11, written for this project from its callers: what gets the keys of
 * encrypted media for the player. */
package com.google.android.exoplayer2.drm;

import java.util.function.Consumer;

public interface DrmSessionManager<T> {
    /** Gets the keys for the media's init data off the calling thread; whenDone gets null, or the error. */
    void acquireSession(byte[] initData, Consumer<Exception> whenDone);

    /** Drops the session: its listeners hear nothing more of it. */
    void release();
}
