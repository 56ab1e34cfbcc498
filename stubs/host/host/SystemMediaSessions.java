/*
 * The host's part of media sessions: the system keeps each framework MediaSession an app creates,
 * with the callback it sets, so that a run can act on the app's session as the system's media
 * controller does and read its state back through the compat session's own binder.
 */
package host;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.session.IMediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.BundleCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaSession.class)
public class SystemMediaSessions extends ShadowMediaSession {
    private static MediaSession.Callback callback;
    private static boolean active;
    private static boolean released;
    private static PlaybackState state;

    @org.robolectric.annotation.RealObject
    private MediaSession session;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        if (callback != null) {
            SystemMediaSessions.callback = callback;
            released = false;
        }
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        SystemMediaSessions.state = state;
        reflector(SessionReflector.class, session).setPlaybackState(state);
    }

    @Implementation
    protected void setActive(boolean active) {
        SystemMediaSessions.active = active;
        reflector(SessionReflector.class, session).setActive(active);
    }

    @Implementation
    protected void release() {
        active = false;
        released = true;
        reflector(SessionReflector.class, session).release();
    }

    /** A transport command from the system's media controller; a released session gets none. */
    public static void command(String command, long position) {
        if (callback == null || released) {
            System.out.println("no media session to act on");
            return;
        }
        switch (command) {
            case "play": callback.onPlay(); break;
            case "pause": callback.onPause(); break;
            case "stop": callback.onStop(); break;
            case "next": callback.onSkipToNext(); break;
            case "previous": callback.onSkipToPrevious(); break;
            case "seek": callback.onSeekTo(position); break;
            default: throw new IllegalArgumentException("unknown media command: " + command);
        }
    }

    /**
     * The session's state as the app last set it; the error code, which the framework state does not
     * carry, as a compat controller reads it through the session's own binder.
     */
    public static String describe() {
        if (callback == null || state == null) {
            return "none";
        }
        if (released) {
            return "released";
        }
        Bundle[] result = new Bundle[1];
        callback.onCommand(MediaControllerCompat.COMMAND_GET_EXTRA_BINDER, null, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultData;
            }
        });
        try {
            PlaybackStateCompat compat = IMediaSession.Stub.asInterface(
                    BundleCompat.getBinder(result[0], MediaSessionCompat.KEY_EXTRA_BINDER)).getPlaybackState();
            return (active ? "active" : "inactive") + " state=" + state.getState() + " position=" + state.getPosition()
                    + (state.getState() == PlaybackState.STATE_ERROR
                            ? " error=" + compat.getErrorCode() + " " + state.getErrorMessage() : "");
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        callback = null;
        state = null;
        active = false;
        released = false;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setActive(boolean active);

        @Direct
        void release();
    }
}
