/* Stand-in for ExoPlayer 2.11, written for this project from its callers: it shows its player's state and
 * position in the media session, with the enabled actions (and setting captions when the caption
 * callback says there are some), and hands the session's play, pause, seek, stop and captioning
 * commands, when enabled, to the player and the caption callback. */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {
    public interface CaptionCallback {
        boolean hasCaptions(Player player);

        void onSetCaptioningEnabled(Player player, boolean enabled);

        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, Bundle extras,
                ResultReceiver cb);
    }

    /**
     * Seeking, fast forward and rewind are offered here whether or not the media is seekable, and
     * the callback below handles none of fast forward, rewind, repeat or shuffle; the library's
     * connector offers seeking only for seekable media and handles all of them.
     */
    private static final long DEFAULT_PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;

    private final MediaSessionCompat mediaSession;
    /**
     * Only state changes republish here, so no other player event updates the published position;
     * the library's connector also republishes on position discontinuities.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            publish();
        }
    };
    private Player player;
    private CaptionCallback captionCallback;
    private long enabledPlaybackActions = DEFAULT_PLAYBACK_ACTIONS;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (enabled(PlaybackStateCompat.ACTION_PLAY)) {
                    player.setPlayWhenReady(true);
                }
            }

            @Override
            public void onPause() {
                if (enabled(PlaybackStateCompat.ACTION_PAUSE)) {
                    player.setPlayWhenReady(false);
                }
            }

            @Override
            public void onSeekTo(long positionMs) {
                if (enabled(PlaybackStateCompat.ACTION_SEEK_TO)) {
                    player.seekTo(positionMs);
                }
            }

            @Override
            public void onStop() {
                if (enabled(PlaybackStateCompat.ACTION_STOP)) {
                    player.stop();
                }
            }

            @Override
            public void onSetCaptioningEnabled(boolean enabled) {
                if (enabled(PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED)) {
                    captionCallback.onSetCaptioningEnabled(player, enabled);
                }
            }
        });
    }

    /** The session's commands go to the player itself. */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        publish();
    }

    public void setCaptionCallback(CaptionCallback captionCallback) {
        this.captionCallback = captionCallback;
        publish();
    }

    public void setEnabledPlaybackActions(long enabledPlaybackActions) {
        this.enabledPlaybackActions = enabledPlaybackActions;
        publish();
    }

    private long actions() {
        if (player == null) {
            return 0;
        }
        boolean captions = captionCallback != null && captionCallback.hasCaptions(player);
        return enabledPlaybackActions | (captions ? PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED : 0);
    }

    private boolean enabled(long action) {
        return (actions() & action) != 0;
    }

    private void publish() {
        int state = PlaybackStateCompat.STATE_NONE;
        if (player != null) {
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_READY:
                    state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_ENDED:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    break;
            }
        }
        // Speed is fixed at 1 here; the library publishes the player's playback speed.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions())
                .setState(state, player == null ? 0 : player.getCurrentPosition(), 1f).build());
    }
}
