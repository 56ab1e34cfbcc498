/* Stand-in for ExoPlayer 2.11, written for this project from its callers: the media's one window, empty
 * until the media has loaded. Each source's window starts its period (no live window slides here). */
package com.google.android.exoplayer2;

public final class Timeline {
    public static final Timeline EMPTY = new Timeline(null);

    private final Window window;

    private Timeline(Window window) {
        this.window = window;
    }

    /** The timeline of media whose duration (C.TIME_UNSET when unknown) the source read. */
    public Timeline(long durationMs, boolean isDynamic) {
        this(new Window());
        window.durationMs = durationMs;
        window.isDynamic = isDynamic;
    }

    public boolean isEmpty() {
        return window == null;
    }

    public Window getWindow(int windowIndex, Window into) {
        into.durationMs = window.durationMs;
        into.isDynamic = window.isDynamic;
        return into;
    }

    public static final class Window {
        long durationMs = C.TIME_UNSET;
        boolean isDynamic;

        public long getPositionInFirstPeriodMs() {
            return 0;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }
}
