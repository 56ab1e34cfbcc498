/*
 * Records whether the discovery event has been delivered, in memory for this process and in shared
 * preferences across restarts. setDiscoveryEventSentToAlexa stores the send time, the capabilities
 * hash and the application instance id. getDiscoveryEventStatusFromSharedPreference accepts a
 * stored record only if it is under seven days old and both stored values match the current ones.
 * clearDiscoveryEventSendToAlexa resets all three. Reading the stored status does not set the
 * in-memory flag.
 */
package com.amazon.alexa.vsk.clientlib;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

class AlexaClientDiscoveryEventManager {
    private static final String TAG = AlexaClientDiscoveryEventManager.class.getSimpleName();
    private static final String DISCOVERY_EVENT_CAPABILITIES_HASH = "DiscoveryEventCapabilitiesHash";
    private static final String DISCOVERY_EVENT_POST_TIME = "DiscoveryEventPostTime";
    private static final String LAST_APPLICATION_INSTANCE_ID = "LastApplicationInstanceId";
    /**
     * 7 × 24 × 3600 × 1000 = 604 800 000 ms.
     */
    private static final long MAX_DISCOVERY_HOLD_TIME = 604800000L;// hold up to 7 days

    /**
     * Starts false on every launch, whatever the stored preferences say.
     */
    private static AtomicBoolean sIsDiscoverySendToAlexa = new AtomicBoolean(false);

    static boolean isSkipDiscoveryEventForTesting() {
        // Has a side effect: when the preference is set, the in-memory flag is marked sent, though
        // nothing is persisted.
        if (AlexaClientManager.isPreferenceSet("skipDiscoveryEventForTesting")) {
            Log.i(TAG, "Skipping Discovery event for testing.");
            sIsDiscoverySendToAlexa.set(true);
            return true;
        }
        return false;
    }

    static boolean isDiscoveryEventSentToAlexa() {
        return sIsDiscoverySendToAlexa.get();
    }

    // Get discovery event submission status from SharedPreferences
    static boolean getDiscoveryEventStatusFromSharedPreference() {
        final long currentTime = System.currentTimeMillis();

        final SharedPreferences clientLocalPrefs =
                AlexaClientManager.getSharedInstance().getClientLibrarySharedPrefernces();
        // 0 is both the default when nothing is stored and the value written by clear, so both
        // read as not sent.
        final long cachedLastDiscoveryPostedTime =
                clientLocalPrefs.getLong(DISCOVERY_EVENT_POST_TIME, 0);
        final long diffTime = (currentTime - cachedLastDiscoveryPostedTime);

        Log.i(TAG, "CachedLastDiscoveryPostedTime:" + cachedLastDiscoveryPostedTime + " diff: "
                + diffTime);

        // currentTime >= cached rejects a stored time in the future, such as after the wall clock
        // was set back. Example: posted 3 days ago gives a diff of 259 200 000 ms, within the
        // hold, so the hashes are compared next; posted 8 days ago returns false.
        if (cachedLastDiscoveryPostedTime != 0L && currentTime >= cachedLastDiscoveryPostedTime
                && diffTime <= MAX_DISCOVERY_HOLD_TIME) {
            // cached post time is still valid
            final String cachedLastDiscoveryPostedCapabilitiesHash =
                    clientLocalPrefs.getString(DISCOVERY_EVENT_CAPABILITIES_HASH, "");
            Log.i(TAG, "CachedLastDiscoveryCapabilitiesHash:"
                    + cachedLastDiscoveryPostedCapabilitiesHash + " vs "
                    + AlexaClientManager.getCapabilitiesHashValue());

            if (!(cachedLastDiscoveryPostedCapabilitiesHash.equals(AlexaClientManager
                    .getCapabilitiesHashValue()))) {
                return false;// different capability hash
            }

            // Same capabilities: the event counts as sent only for the same application instance id
            final String cachedApplicationInstanceId =
                    clientLocalPrefs.getString(LAST_APPLICATION_INSTANCE_ID, "");
            // With matching capabilities, the event counts as sent only for the same instance id;
            // equals is called on the current id, so it must not be null.
            return AlexaClientManager.getSharedInstance().getApplicationInstanceId()
                    .equals(cachedApplicationInstanceId);

        }

        return false;
    }

    static void setDiscoveryEventSentToAlexa() {
        sIsDiscoverySendToAlexa.set(true);
        final SharedPreferences.Editor clientLocalPrefsEditor =
                AlexaClientManager.getSharedInstance().getClientLibrarySharedPrefernces().edit();
        clientLocalPrefsEditor.putLong(DISCOVERY_EVENT_POST_TIME, System.currentTimeMillis());
        clientLocalPrefsEditor.putString(DISCOVERY_EVENT_CAPABILITIES_HASH,
                AlexaClientManager.getCapabilitiesHashValue());
        clientLocalPrefsEditor.putString(LAST_APPLICATION_INSTANCE_ID, AlexaClientManager
                .getSharedInstance().getApplicationInstanceId());
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        clientLocalPrefsEditor.commit();
    }

    static void clearDiscoveryEventSendToAlexa() {
        sIsDiscoverySendToAlexa.set(false);
        // Clear SharedPreferences value for caps and time
        final SharedPreferences.Editor clientLocalPrefsEditor =
                AlexaClientManager.getSharedInstance().getClientLibrarySharedPrefernces().edit();
        // Zeroing the time alone would make the stored status read as not sent; the hash and id
        // are blanked as well.
        clientLocalPrefsEditor.putLong(DISCOVERY_EVENT_POST_TIME, 0);
        clientLocalPrefsEditor.putString(DISCOVERY_EVENT_CAPABILITIES_HASH, "");
        clientLocalPrefsEditor.putString(LAST_APPLICATION_INSTANCE_ID, "");
        clientLocalPrefsEditor.commit();
    }
}
