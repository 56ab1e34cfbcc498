/*
 * Stand-in for Amazon Device Messaging's handler base (see ADM): a service that turns each ADM
 * intent into the matching callback, then stops.
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    private final String name;

    protected ADMMessageHandlerBase(String name) {
        this.name = name;
    }

    protected abstract void onRegistered(String newRegistrationId);

    protected abstract void onUnregistered(String oldRegistrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    /**
     * Callbacks run here on the main thread, unlike the library's handler base, an IntentService
     * that runs them on a worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(registrationId);
            } else {
                onRegistrationError("no registration id for " + name);
            }
        } else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
