/*
 * Base of every module the JavaScript bridge talks to. Once registered, a module receives, through
 * a local broadcast receiver for "RNSendPlatformMessage", the events it lists in
 * getSupportedEvents; it answers JavaScript through sendMessageToJavaScript.
 */
package com.prinoza.common.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinoza.common.PlatformSendRNMessageModuleAndroidImpl;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Pair;

public abstract class NotificationCenter {
    private static final String RN_SEND_PLATFORM_MESSAGE = "RNSendPlatformMessage";
    private static final String EVT_TYPE = "evtType";
    private static final String PAYLOAD = "payload";

    /**
     * A weak reference keeps the module from holding the activity alive. Once the activity is
     * collected, registerModule does nothing and unregisterModule only clears the receiver.
     */
    private final WeakReference<Activity> activityWrapper;
    private final PlatformSendRNMessageModuleAndroidImpl platformSendRNMessage = new PlatformSendRNMessageModuleAndroidImpl();
    /**
     * Non-null while registered, which also guards against registering twice.
     */
    private BroadcastReceiver receiver;

    public NotificationCenter(Activity activity) {
        activityWrapper = new WeakReference<>(activity);
    }

    public abstract List<String> getSupportedEvents();

    public abstract void onEventFromJavaScriptReceived(String evtType, String payload);

    public WeakReference<Activity> getActivityWrapper() {
        return activityWrapper;
    }

    public void registerModule() {
        Activity activity = activityWrapper.get();
        // A second call while already registered returns here, so the same module never gets two
        // receivers.
        if (activity == null || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String evtType = intent.getStringExtra(EVT_TYPE);
                // Every module receives every broadcast; events with no evtType, or whose type the
                // module does not list, are dropped here.
                if (evtType != null && getSupportedEvents().contains(evtType)) {
                    String payload = intent.getStringExtra(PAYLOAD);
                    // A missing payload arrives as an empty string, so subclasses always get a
                    // non-null payload.
                    onEventFromJavaScriptReceived(evtType, payload == null ? "" : payload);
                }
            }
        };
        // Registration and unregistration both go through the application context's
        // LocalBroadcastManager, so both reach the same manager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(RN_SEND_PLATFORM_MESSAGE));
    }

    public void unregisterModule() {
        Activity activity = activityWrapper.get();
        if (activity != null && receiver != null) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
        }
        // Cleared even when the activity is gone, so a later registerModule call is not blocked.
        receiver = null;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void resumeModule() {
    }

    public void update(Pair<String, String> event) {
    }

    public void sendMessageToJavaScript(String evtType, String payload) {
        platformSendRNMessage.javaSendRNMessage(evtType, payload);
    }
}
