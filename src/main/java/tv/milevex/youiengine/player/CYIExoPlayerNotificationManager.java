/*
 * Drives a playback notification and a media session for an ExoPlayer. A PlayerNotificationManager
 * builds the notification from the title, text and large icon kept here. A MediaSessionCompat and
 * its connector expose the same metadata and playback actions to the system. When the notification
 * starts, a foreground service is bound, and setOngoing promotes or demotes that service using the
 * stored notification. When the notification is cancelled, the service is unbound, the session is
 * deactivated and the key handler is removed. The large icon is downloaded on an AsyncTask, and
 * the session objects are only created later by a task posted to the main looper.
 */
package tv.milevex.youiengine.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

public class CYIExoPlayerNotificationManager
{
    /**
     * Shared by the channel registered in createNotificationChannel and by the
     * PlayerNotificationManager, so the player's notifications are posted to that channel.
     */
    private static final String CHANNEL_ID = "YouiNotificationChannel";
    /**
     * The same id goes to the notification manager and to startForeground, so the foreground
     * service shows the player's notification rather than a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    private Context mContext;
    private Class mActivityClass;
    /**
     * Whether the service should run in the foreground. It is also read in onServiceConnected, so
     * a value set before the service is bound still takes effect.
     */
    private boolean mOngoing = false;
    /**
     * The handler currently registered on the texture view, kept so it can be removed before a new
     * one is registered or when the service is cleaned up.
     */
    private KeyHandler keyHandler;

    private PlayerNotificationManager mPlayerNotificationManager;
    private MediaSessionCompat mMediaSession;
    private MediaSessionConnector mMediaSessionConnector;
    private String mTitle;
    private String mText;
    private String mLargeIconUri;
    private Bitmap mLargeIconBitmap;
    /**
     * Left by the notification manager when it asked for an icon before the download finished.
     * setLargeIconBitmap uses it once and then clears it.
     */
    private PlayerNotificationManager.BitmapCallback mBitmapCallback;
    private BitmapLoadTask mBitmapLoadTask;
    /**
     * Guards the icon fields shared between the notification manager's icon request and the
     * download result delivered by setLargeIconBitmap.
     */
    private Object mBitmapLocker = new Object();
    /**
     * Starts at zero and is pushed to the notification manager in the constructor; the setters
     * replace it.
     */
    private Long mRewindIncrementMs = Long.valueOf(0);
    private Long mFastForwardIncrementMs = Long.valueOf(0);
    private int mColor = 0;
    /**
     * The last notification reported as started. It is passed to startForeground and cleared on
     * cancel.
     */
    private Notification mNotification;

    private ExoPlayerServiceConnection mServiceConnection = new ExoPlayerServiceConnection();
    /**
     * Set only in onServiceConnected and cleared by cleanupService or a disconnect. initService
     * checks it to avoid binding again.
     */
    private CYIExoPlayerForegroundService mService;

    private boolean mMediaPlaybackControlsEnabled = false;
    /**
     * Guards the enabled flag together with the connector update that depends on it.
     */
    private Object mMediaPlaybackControlsLocker = new Object();

    /**
     * Requires a current activity. Its application context is kept because it outlives the
     * activity, and its class is used for the tap intent.
     */
    public CYIExoPlayerNotificationManager() {
        Activity activity = getActivityInstance();
        mContext = activity.getApplicationContext();
        mActivityClass = activity.getClass();

        // On API 26+ the channel must exist before anything is posted to it, so it is created
        // before the notification manager.
        createNotificationChannel();

        mPlayerNotificationManager = new PlayerNotificationManager(
            mContext,
            CHANNEL_ID,
            NOTIFICATION_ID,
            new PlayerNotificationManager.MediaDescriptionAdapter() {
                @Override
                public String getCurrentContentTitle(Player player) {
                    return mTitle;
                }

                @Nullable
                @Override
                public String getCurrentContentText(Player player) {
                    return mText;
                }

                @Nullable
                @Override
                public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                    // While a bitmap is still pending for a URI, the callback is stored and null
                    // is returned. The notification first appears without an icon, and
                    // setLargeIconBitmap later hands the bitmap to that callback.
                    synchronized (mBitmapLocker) {
                        if (mLargeIconBitmap == null && mLargeIconUri != "") {
                            mBitmapCallback = callback;
                            return null;
                        }
                        return mLargeIconBitmap;
                    }
                }

                @Nullable
                @Override
                public PendingIntent createCurrentContentIntent(Player player) {
                    // Tapping the notification reopens the activity class captured in the
                    // constructor. Request code 0 with FLAG_UPDATE_CURRENT reuses one
                    // PendingIntent and refreshes its extras.
                    Intent openNotification = new Intent(mContext, mActivityClass);
                    return PendingIntent.getActivity(mContext, 0, openNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            },
            new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                    enableBackgroundPlayback(null);
                }
            }
        );

        // With the zero defaults, the notification manager shows no rewind or fast-forward buttons
        // until a setter supplies a positive increment.
        mPlayerNotificationManager.setRewindIncrementMs(mRewindIncrementMs);
        mPlayerNotificationManager.setFastForwardIncrementMs(mFastForwardIncrementMs);
        // Stop and previous/next buttons are hidden, leaving play/pause plus whichever seek
        // buttons have a non-zero increment.
        mPlayerNotificationManager.setUseStopAction(false);
        mPlayerNotificationManager.setUseNavigationActions(false);
        mPlayerNotificationManager.setColor(mColor);
        // This listener is set after construction and replaces the one passed to the constructor,
        // so it detaches the player too when the user dismisses the notification. Binding the
        // service follows the notification's lifetime.
        mPlayerNotificationManager.setNotificationListener(
            new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationStarted(int notificationId, Notification notification) {
                    // Stored so that setOngoing and onServiceConnected can pass this same
                    // notification to startForeground.
                    mNotification = notification;
                    initService();
                }

                @Override
                public void onNotificationCancelled(int notificationId) {
                    mNotification = null;
                    cleanupService();
                }

                @Override
                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                    // The shared cleanup runs for every cancellation. Only a user dismissal also
                    // detaches the player; other cancellations leave it attached.
                    onNotificationCancelled(notificationId);
                    if (dismissedByUser) {
                        enableBackgroundPlayback(null);
                    }
                }
            }
        );

        // The session objects are built on the main thread. Until this task runs, mMediaSession
        // and mMediaSessionConnector are null, and setMetadata and setLargeIconBitmap skip their
        // session updates.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivityInstance();
                mMediaSession = new MediaSessionCompat(activity, activity.getPackageName());
                // Links the notification to this session, so system media controls act through the
                // same session.
                mPlayerNotificationManager.setMediaSessionToken(mMediaSession.getSessionToken());
                mMediaSessionConnector = new MediaSessionConnector(mMediaSession);
                // Starts with no custom dispatcher, no player and an inactive session.
                // setupMediaSession later attaches a player and activates the session.
                mMediaSessionConnector.setControlDispatcher(null);

                mMediaSessionConnector.setPlayer(null);
                mMediaSession.setActive(false);

                // Applies any enableMediaPlaybackControl call made before the connector existed,
                // since updateMediaPlaybackControl does nothing while the connector is null.
                synchronized (mMediaPlaybackControlsLocker) {
                    updateMediaPlaybackControl();
                }
            }
        });
    }

    /**
     * Stores the value and applies it to the notification manager at once; the two setters below
     * work the same way.
     */
    public void setRewindIncrementMs(long rewindIncrementMs) {
        mRewindIncrementMs = rewindIncrementMs;
        mPlayerNotificationManager.setRewindIncrementMs(mRewindIncrementMs);
    }

    public void setFastForwardIncrementMs(long fastForwardIncrementMs) {
        mFastForwardIncrementMs = fastForwardIncrementMs;
        mPlayerNotificationManager.setFastForwardIncrementMs(mFastForwardIncrementMs);
    }

    public void setNotificationColor(int color) {
        mColor = color;
        mPlayerNotificationManager.setColor(mColor);
    }

    /**
     * The session metadata carries the title and text but no art; art is added by
     * setLargeIconBitmap. The text is written both as the display subtitle and as the artist.
     */
    public void setMetadata(String title, String text, String largeIconUri) {
        mTitle = title;
        mText = text;

        if (mMediaSession != null) {
            mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mText)
                .build());
        }

        // A new URI drops the old bitmap and cancels a download that is still running. A cancelled
        // AsyncTask skips onPostExecute, so the old result cannot overwrite the new icon. An empty
        // URI leaves the bitmap null without starting a download; for example, reset() passes ""
        // and ends with no icon.
        if (mLargeIconUri != largeIconUri) {
            synchronized (mBitmapLocker) {
                mLargeIconBitmap = null;
                mLargeIconUri = largeIconUri;

                if (mBitmapLoadTask != null && mBitmapLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mBitmapLoadTask.cancel(true);
                }
                if (!mLargeIconUri.isEmpty()) {
                    mBitmapLoadTask = new BitmapLoadTask();
                    mBitmapLoadTask.execute(mLargeIconUri);
                }
            }
        }
    }

    /**
     * Reached from BitmapLoadTask.onPostExecute on the main thread. It rebuilds the whole metadata
     * with art. A null bitmap from a failed download is still handed to a pending callback, and
     * the callback is cleared so it fires only once.
     */
    public void setLargeIconBitmap(Bitmap largeIconBitmap) {
        synchronized (mBitmapLocker) {
            mLargeIconBitmap = largeIconBitmap;

            if (mMediaSession != null) {
                mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mText)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mLargeIconBitmap)
                    .build());
            }

            if (mBitmapCallback != null) {
                mBitmapCallback.onBitmap(largeIconBitmap);
                mBitmapCallback = null;
            }
        }
    }

    /**
     * Attaching a player makes the notification manager show its notification. Passing null stops
     * the notification, which reaches the listener's cancel callback with dismissedByUser false.
     */
    public void enableBackgroundPlayback(CYIExoPlayer youiPlayer) {
        final Player exoPlayer = (youiPlayer == null) ? null : youiPlayer.getExoPlayer();

        // The notification manager must be called on the main thread, so the call is posted there,
        // which lets callers on other threads use this method.
        new Handler(Looper.getMainLooper()).post(new PlayerRunnable(exoPlayer) {
            @Override
            public void run() {
                mPlayerNotificationManager.setPlayer(exoPlayer);
            }
        });
    }

    /**
     * The KeyHandler returns this result for both key down and key up. Only the five media keys
     * count, and only while playback controls are enabled.
     */
    public boolean isKeyCodeHandled(int keyCode) {
        return mMediaPlaybackControlsEnabled &&
            ( keyCode == KeyEvent.KEYCODE_MEDIA_REWIND          // 89
            || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD   // 90
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE     // 85
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE          // 127
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY           // 126
            );
    }

    /**
     * Returns early while the session is active, so a later call with another player has no effect
     * until cleanUpMediaSession deactivates the session.
     */
    public void setupMediaSession(final CYIExoPlayer youiPlayer) {
        final Player exoPlayer = (youiPlayer == null) ? null : youiPlayer.getExoPlayer();

        if ((mMediaSession != null) && mMediaSession.isActive()) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new PlayerRunnable(exoPlayer) {
            @Override
            public void run() {
                mMediaSessionConnector.setPlayer(exoPlayer);
                // hasCaptions is true when the player has at least one closed-caption track.
                // onCommand returns true for every command it receives.
                mMediaSessionConnector.setCaptionCallback(new MediaSessionConnector.CaptionCallback() {
                    @Override
                    public boolean hasCaptions(Player p) {
                        return (youiPlayer != null && youiPlayer._getClosedCaptionsTrackCount() > 0);
                    }

                    @Override
                    public void onSetCaptioningEnabled(Player p, boolean enabled) {
                        if (youiPlayer != null) {
                            youiPlayer.setCaptioningEnabled(enabled);
                        }
                    }

                    @Override
                    public boolean onCommand (Player p, ControlDispatcher controlDispatcher, String command, Bundle extras, ResultReceiver cb) {
                        return true;
                    }
                });

                // Replaces any earlier handler, so only one handler from this object is registered
                // on the current activity's texture view.
                if (keyHandler != null) {
                    CYIActivity.getCurrentActivity().getTextureView().removeKeyHandler(keyHandler);
                }
                keyHandler = new KeyHandler();
                CYIActivity.getCurrentActivity().getTextureView().registerKeyHandler(keyHandler);

                // Activated last, after the player and the key handler are in place.
                mMediaSession.setActive(true);
            }
        });
    }

    /**
     * Only deactivates the session; the connector keeps its player.
     */
    public void cleanUpMediaSession() {
        mMediaSession.setActive(false);
    }

    public void enableMediaPlaybackControl(boolean enabled) {
        synchronized (mMediaPlaybackControlsLocker) {
            mMediaPlaybackControlsEnabled = enabled;
            updateMediaPlaybackControl();
        }
    }

    /**
     * Both callers hold mMediaPlaybackControlsLocker. When enabled, the nine play, pause, stop,
     * seek, repeat and shuffle actions are offered; when disabled, 0 offers none.
     */
    void updateMediaPlaybackControl() {
        if (mMediaSessionConnector != null) {
            mMediaSessionConnector.setEnabledPlaybackActions(mMediaPlaybackControlsEnabled ?
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SET_REPEAT_MODE |
                PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                : 0
            );
        }
    }

    public boolean isMediaPlaybackControlEnabled() {
        synchronized (mMediaPlaybackControlsLocker) {
            return mMediaPlaybackControlsEnabled;
        }
    }

    Activity getActivityInstance() {
        return CYIActivity.getCurrentActivity();
    }

    /**
     * Detaches the player through a posted setPlayer(null), which cancels the notification, then
     * clears the title, text and icon.
     */
    public void reset() {
        enableBackgroundPlayback(null);
        setMetadata("", "", "");
    }

    /**
     * The service may not be bound yet. In that case only the flag is stored and the service picks
     * it up when it connects.
     */
    public void setOngoing(boolean ongoing) {
        // Only a change takes effect; setting the same value again does nothing.
        // stopForeground(false) leaves the notification showing while the service leaves the
        // foreground.
        if (mOngoing != ongoing) {
            mOngoing = ongoing;
            if (mService != null) {
                if (mOngoing) {
                    mService.startForeground(NOTIFICATION_ID, mNotification);
                } else {
                    mService.stopForeground(false);
                }
            }
        }
    }

    /**
     * Low importance gives no sound. Public lockscreen visibility shows the full notification on
     * the lock screen.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Playback";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Bind the foreground service if it is not bound yet.
     */
    private void initService() {
        // BIND_AUTO_CREATE creates the service if needed. mService is filled in later by
        // onServiceConnected.
        if (mService == null) {
            // Bind to the service.
            mContext.bindService(
                new Intent(mContext, CYIExoPlayerForegroundService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE
            );
        }
    }

    /**
     * Clean up the foreground service work.
     */
    private void cleanupService() {
        // mService is cleared before unbinding, so initService will bind again for the next
        // notification. The session is deactivated and the key handler is removed from the current
        // activity's texture view.
        if (mService != null) {
            mService = null;
            mContext.unbindService(mServiceConnection);

            cleanUpMediaSession();
            CYIActivity.getCurrentActivity().getTextureView().removeKeyHandler(keyHandler);
        }
    }

    /**
     * Carries a player into a task posted to the main looper.
     */
    abstract class PlayerRunnable implements Runnable {
        Player mPlayer;

        public PlayerRunnable(Player player) {
            mPlayer = player;
        }
    }

    private class ExoPlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service's own binder, which holds only when the service runs in
            // this process.
            CYIExoPlayerForegroundService.ServiceBinder binder = (CYIExoPlayerForegroundService.ServiceBinder) service;
            mService = binder.getService();
            // Applies a setOngoing(true) that arrived before the service was bound.
            if (mOngoing) {
                mService.startForeground(NOTIFICATION_ID, mNotification);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's connection is lost unexpectedly, not on
            // unbindService. Clearing the field lets initService bind again.
            mService = null;
        }
    }

    private class KeyHandler implements CYITextureView.KeyHandler {

        @Override
        public boolean onKeyDown(int keyCode) {
            return isKeyCodeHandled(keyCode);
        }

        @Override
        public boolean onKeyUp(int keyCode) {
            return isKeyCodeHandled(keyCode);
        }
    }

    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        public BitmapLoadTask() { /* Empty Constructor */ }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. The stream is closed before the connection is
            // disconnected. An IOException is logged and yields null; decodeStream also returns
            // null for data it cannot decode.
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(urls[0])).openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e("ExoPlayerBitmapLoadTask", e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread and is skipped for a cancelled task, so only the current
         * download reaches setLargeIconBitmap.
         */
        @Override
        protected void onPostExecute(Bitmap largeIconBitmap) {
            super.onPostExecute(largeIconBitmap);
            setLargeIconBitmap(largeIconBitmap);
        }
    }
}
