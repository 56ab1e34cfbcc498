/* Stand-in for ExoPlayer 2.11, written for this project from its callers: while its player is buffering
 * or ready, a notification on the channel given shows the adapter's title, text, large icon
 * (again once a late icon is delivered) and content intent, ongoing while it plays, with the media
 * session's token; it is cancelled when the player idles or ends or is taken away. The listener
 * hears when it is first posted and when it is cancelled. It has no action buttons, so the
 * increments and the choice of actions are kept by no one. */
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {
    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        String getCurrentContentText(Player player);

        /** Null with the callback kept means the icon comes later through it. */
        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);

        PendingIntent createCurrentContentIntent(Player player);
    }

    public interface NotificationListener {
        default void onNotificationStarted(int notificationId, Notification notification) {
        }

        default void onNotificationCancelled(int notificationId) {
        }

        default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            onNotificationCancelled(notificationId);
        }
    }

    public final class BitmapCallback {
        private BitmapCallback() {
        }

        public void onBitmap(Bitmap bitmap) {
            handler.post(() -> update(bitmap));
        }
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update(null);
        }
    };
    private NotificationListener notificationListener;
    private MediaSessionCompat.Token mediaSessionToken;
    private int color;
    private Player player;
    private boolean posted;

    public PlayerNotificationManager(Context context, String channelId, int notificationId,
            MediaDescriptionAdapter adapter, NotificationListener notificationListener) {
        this.context = context;
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
        this.notificationListener = notificationListener;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setRewindIncrementMs(long rewindIncrementMs) {
    }

    public void setFastForwardIncrementMs(long fastForwardIncrementMs) {
    }

    public void setUseStopAction(boolean useStopAction) {
    }

    public void setUseNavigationActions(boolean useNavigationActions) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMediaSessionToken(MediaSessionCompat.Token token) {
        this.mediaSessionToken = token;
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        update(null);
    }

    private void update(Bitmap deliveredIcon) {
        int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (state != Player.STATE_BUFFERING && state != Player.STATE_READY) {
            if (posted) {
                posted = false;
                context.getSystemService(NotificationManager.class).cancel(notificationId);
                notificationListener.onNotificationCancelled(notificationId, false);
            }
            return;
        }
        Bitmap icon = deliveredIcon != null ? deliveredIcon : adapter.getCurrentLargeIcon(player, new BitmapCallback());
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(adapter.getCurrentContentTitle(player))
                .setContentText(adapter.getCurrentContentText(player))
                .setLargeIcon(icon)
                .setContentIntent(adapter.createCurrentContentIntent(player))
                .setOngoing(state == Player.STATE_READY && player.getPlayWhenReady())
                .setColor(color)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSessionToken))
                .build();
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
        if (!posted) {
            posted = true;
            notificationListener.onNotificationStarted(notificationId, notification);
        }
    }
}
