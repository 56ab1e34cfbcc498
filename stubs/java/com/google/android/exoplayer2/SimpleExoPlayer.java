/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it keeps the player's state,
 * its position (which moves with the clock, SystemClock, while it plays), the timeline and the
 * track groups of the media it is given, and the formats its track selector picks. Preparing
 * buffers, loads the media on the player's looper, gets the keys of encrypted media from the
 * source's DRM session manager, then is ready; playing reaches the end of media of known length.
 * Listeners hear of what preparing, stopping and play-when-ready change during the call (one made
 * while they hear of another comes after it), of the rest on the player's looper after the call.
 * Nothing is decoded or drawn. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements ExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onSurfaceSizeChanged(int width, int height);

        void onRenderedFirstFrame();
    }

    /**
     * Loading, timers and events always run on the main looper here; the library uses the looper
     * of the thread that builds the player, or the main looper when that thread has none.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Renderer[] renderers;
    private final int[] rendererTypes;
    private final DefaultTrackSelector trackSelector;
    private final DefaultLoadControl loadControl;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = () -> setState(STATE_ENDED);
    private final ArrayDeque<Consumer<EventListener>> telling = new ArrayDeque<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1;
    private long positionMs;
    private long positionClockMs;
    private MediaSource mediaSource;
    /** Counts prepares and stops, so that what an earlier one started is dropped when it comes. */
    private int preparation;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray allGroups;
    private TrackGroupArray[] rendererGroups;
    private Format[] formats;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        this.renderers = renderersFactory.createRenderers(handler);
        this.rendererTypes = Arrays.stream(renderers).mapToInt(Renderer::getTrackType).toArray();
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        this.formats = new Format[renderers.length];
        trackSelector.init(this::selectTracks);
    }

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        int prepared = ++preparation;
        mediaSource = source;
        if (resetPosition) {
            positionMs = 0;
        }
        // The timeline is emptied even when resetState is false, unlike the library, which then
        // keeps the old timeline until the new one is ready.
        timeline = Timeline.EMPTY;
        rendererGroups = null;
        formats = new Format[renderers.length];
        setState(STATE_BUFFERING, true);
        handler.post(() -> {
            if (prepared == preparation) {
                load(prepared);
            }
        });
    }

    private void load(int prepared) {
        MediaSource.Media media;
        try {
            media = mediaSource.load();
        } catch (IOException e) {
            fail(ExoPlaybackException.createForSource(e));
            return;
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.createForUnexpected(e));
            return;
        }
        Timeline loaded = timeline = new Timeline(media.durationMs, media.isDynamic);
        positionMs = clamp(positionMs);
        rendererGroups = new TrackGroupArray[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            rendererGroups[i] = media.groups(rendererTypes[i]);
        }
        List<TrackGroup> all = new ArrayList<>(media.video);
        all.addAll(media.audio);
        all.addAll(media.text);
        allGroups = new TrackGroupArray(all);
        tell(listener -> listener.onTimelineChanged(loaded, null, TIMELINE_CHANGE_REASON_PREPARED));
        selectTracks();
        TrackGroupArray groups = allGroups;
        // The selections passed are always empty here, unlike the library, which passes the tracks
        // chosen.
        tell(listener -> listener.onTracksChanged(groups, new TrackSelectionArray()));

        DrmSessionManager<?> drm = mediaSource.getDrmSessionManager();
        if (media.drmInitData == null) {
            setState(STATE_READY);
        } else if (drm == null) {
            fail(ExoPlaybackException.createForRenderer(new IllegalStateException("Media requires a DrmSessionManager")));
        } else {
            drm.acquireSession(media.drmInitData, error -> handler.post(() -> {
                if (prepared != preparation) {
                    return;
                }
                if (error == null) {
                    setState(STATE_READY);
                } else {
                    fail(ExoPlaybackException.createForRenderer(error));
                }
            }));
        }
    }

    /** Selects again; the source hears of each format that changed, the listeners of any change. */
    private void selectTracks() {
        if (rendererGroups == null) {
            return;
        }
        Format[] selected = trackSelector.selectTracks(rendererTypes, rendererGroups);
        for (int i = 0; i < selected.length; i++) {
            Format format = selected[i];
            if (format != null && format != formats[i]) {
                mediaSource.onFormatChanged(rendererTypes[i], format);
                if (rendererTypes[i] == C.TRACK_TYPE_VIDEO && format.width > 0) {
                    // Rotation and pixel ratio are fixed at 0 and 1 here, where the library
                    // reports those of the video.
                    handler.post(() -> videoListeners.forEach(l -> l.onVideoSizeChanged(format.width, format.height, 0, 1f)));
                }
            }
        }
        boolean changed = !Arrays.equals(selected, formats);
        formats = selected;
        TrackGroupArray groups = allGroups;
        if (changed) {
            tell(listener -> listener.onTracksChanged(groups, new TrackSelectionArray()));
        }
    }

    private void fail(ExoPlaybackException error) {
        tell(listener -> listener.onPlayerError(error));
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        setState(state, false);
    }

    private void setState(int state, boolean now) {
        if (state != playbackState) {
            keepPosition();
            playbackState = state;
            boolean play = playWhenReady;
            Consumer<EventListener> event = listener -> listener.onPlayerStateChanged(play, state);
            if (now) {
                tellNow(event);
            } else {
                tell(event);
            }
            scheduleEnd();
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady) {
            keepPosition();
            this.playWhenReady = playWhenReady;
            int state = playbackState;
            tellNow(listener -> listener.onPlayerStateChanged(playWhenReady, state));
            scheduleEnd();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    private boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) {
            position += SystemClock.elapsedRealtime() - positionClockMs;
        }
        return clamp(position);
    }

    /** Takes the position now, before what moves it changes. */
    private void keepPosition() {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
    }

    private long clamp(long positionMs) {
        long duration = getDuration();
        return Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        long duration = getDuration();
        if (isPlaying() && duration != C.TIME_UNSET && !isCurrentWindowDynamic()) {
            handler.postDelayed(endOfMedia, duration - positionMs);
        }
    }

    /**
     * No onPositionDiscontinuity or onSeekProcessed is sent here, unlike the library, which sends
     * both for each seek.
     */
    @Override
    public void seekTo(long positionMs) {
        keepPosition();
        this.positionMs = clamp(positionMs);
        if (playbackState == STATE_ENDED && this.positionMs < getDuration()) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    /** The window's default position is its start here. */
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    /** The media buffers ahead of the position as far as the load control allows. */
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        return rendererGroups == null ? position : clamp(position + loadControl.maxBufferMs);
    }

    public long getDuration() {
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, new Timeline.Window()).getDurationMs();
    }

    public boolean isCurrentWindowDynamic() {
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).isDynamic;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    /** The format the first renderer of that type plays, while the player is prepared. */
    private Format format(int trackType) {
        for (int i = 0; i < renderers.length; i++) {
            if (rendererTypes[i] == trackType && playbackState != STATE_IDLE) {
                return formats[i];
            }
        }
        return null;
    }

    public Format getVideoFormat() {
        return format(C.TRACK_TYPE_VIDEO);
    }

    public Format getAudioFormat() {
        return format(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public void stop() {
        preparation++;
        if (mediaSource != null && mediaSource.getDrmSessionManager() != null) {
            mediaSource.getDrmSessionManager().release();
        }
        setState(STATE_IDLE, true);
    }

    /** Stops; the player is not heard from again. */
    public void release() {
        listeners.clear();
        stop();
        trackSelector.init(null);
        videoListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void setVolume(float volume) {
        // The volume is only kept here; the library applies it to its audio output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public int getRendererCount() {
        return renderers.length;
    }

    @Override
    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    /** Nothing is drawn, so the surface is not used. */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    /** No subtitles are decoded, so no cues come. */
    public void addTextOutput(TextOutput output) {
    }

    /** No timed metadata is read from the media, so none comes. */
    public void addMetadataOutput(MetadataOutput output) {
    }

    private void tell(Consumer<EventListener> event) {
        handler.post(() -> listeners.forEach(event));
    }

    private void tellNow(Consumer<EventListener> event) {
        telling.add(event);
        if (telling.size() == 1) {
            for (; !telling.isEmpty(); telling.remove()) {
                listeners.forEach(telling.peek());
            }
        }
    }
}
