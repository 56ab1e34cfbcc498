/*
 * Stand-in for Amazon Device Messaging (ADM), written for this project from its callers. The device
 * service is plain: registering makes a registration id, keeps it, and answers through the app's
 * ADM receiver and handler as the service would.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return preferences().getString(EXTRA_REGISTRATION_ID, null);
    }

    /** Registers the app; the new id reaches the app's handler through its ADM receiver. */
    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
        preferences().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
