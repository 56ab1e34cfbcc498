/* Stand-in for ExoPlayer 2.11, written for this project from its callers: a session sends the media's
 * init data as its key request through the callback (on a thread of its own, as the answer may
 * take a while) and tells its listeners, on their handlers, that the keys loaded or the error.
 * There is no CDM: a license answer is taken as the keys. */
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import com.google.android.exoplayer2.C;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    private final UUID uuid;
    private final MediaDrmCallback callback;
    private final Map<DefaultDrmSessionEventListener, Handler> listeners = new ConcurrentHashMap<>();
    private volatile Object session;

    private DefaultDrmSessionManager(UUID uuid, MediaDrmCallback callback) {
        this.uuid = uuid;
        this.callback = callback;
    }

    public void addListener(Handler handler, DefaultDrmSessionEventListener listener) {
        listeners.put(listener, handler);
    }

    @Override
    public void acquireSession(byte[] initData, Consumer<Exception> whenDone) {
        Object acquired = new Object();
        session = acquired;
        tell(acquired, DefaultDrmSessionEventListener::onDrmSessionAcquired);
        new Thread(() -> {
            Exception error = null;
            try {
                callback.executeKeyRequest(uuid, new ExoMediaDrm.KeyRequest(initData, ""));
            } catch (Exception e) {
                error = e;
            }
            Exception result = error;
            tell(acquired, result == null ? DefaultDrmSessionEventListener::onDrmKeysLoaded
                    : listener -> listener.onDrmSessionManagerError(result));
            whenDone.accept(result);
        }, "DrmKeyRequest").start();
    }

    @Override
    public void release() {
        session = null;
    }

    private void tell(Object about, Consumer<DefaultDrmSessionEventListener> event) {
        listeners.forEach((listener, handler) -> handler.post(() -> {
            if (session == about) {
                event.accept(listener);
            }
        }));
    }

    public static final class Builder {
        private UUID uuid = C.WIDEVINE_UUID;

        /** No CDM builds the key request here, so the parameters go nowhere. */
        public Builder setKeyRequestParameters(Map<String, String> keyRequestParameters) {
            return this;
        }

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider<?> provider) {
            this.uuid = uuid;
            return this;
        }

        /** Media here has one key, so one session serves either way. */
        public Builder setMultiSession(boolean multiSession) {
            return this;
        }

        public DefaultDrmSessionManager<FrameworkMediaCrypto> build(MediaDrmCallback callback) {
            return new DefaultDrmSessionManager<>(uuid, callback);
        }
    }
}
