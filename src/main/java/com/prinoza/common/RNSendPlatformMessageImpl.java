/*
 * Rebroadcasts messages inside the app as LocalBroadcastManager intents with the action
 * "RNSendPlatformMessage". The type and payload go in the extras "evtType" and "payload", so any
 * receiver registered locally for that action can read them.
 */
package com.prinoza.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.milevex.youiengine.CYIActivity;

public class RNSendPlatformMessageImpl {
    private CYIActivity activity;
    private LocalBroadcastManager localBroadcastManager;
    private static final String TAG = "RNSendPlatformMessageImpl";

    public RNSendPlatformMessageImpl(CYIActivity activity) {
        this.activity = activity;
        // The manager is taken from the application context so that it outlives the activity.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.activity.getApplicationContext());
    }

    public void send(String evtType, String payload) {
        Intent intent = new Intent("RNSendPlatformMessage");
        intent.putExtra("evtType",evtType);
        intent.putExtra("payload",payload);
        // Local broadcasts never leave this process and are delivered only to receivers registered
        // with the same LocalBroadcastManager.
        this.localBroadcastManager.sendBroadcast(intent);
    }

}
