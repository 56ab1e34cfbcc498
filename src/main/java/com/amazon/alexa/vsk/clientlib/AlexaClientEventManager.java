/*
 * Tracks three boolean status properties (down channel ready, Alexa enabled, app in foreground)
 * and turns their changes into discovery and status-changed events, which are queued and delivered
 * by one background worker thread. Callers report changes through onAuthCompleted,
 * onVisibilityChanged and the static on...Changed methods; each change updates a shared static
 * property and then posts a discovery event if none has been posted yet, or else a status-changed
 * event. Jobs go into a static blocking queue, and run() takes them one at a time, checking
 * network, endpoint, realm and whether discovery has reached Alexa. Deferred jobs are put back on
 * the queue later through a Handler. Nearly all state is static and shared across instances; an
 * instance must be constructed before any delayed re-queue, and onAuthCompleted starts the worker
 * thread once.
 */
package com.amazon.alexa.vsk.clientlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/*package*/ final class AlexaClientEventManager implements Runnable, AlexaClientManager.EventManager {
    /*package*/ static final int PROPERTY_DOWN_CHANNEL_READY = 0;
    /*package*/ static final int PROPERTY_ALEXA_ENABLED = 1;
    /*package*/ static final int PROPERTY_VISIBILITY = 2;

    /*package*/ static final long TIME_PERIOD_DAY = 24 * 60 * 60 * 1000;
    /*package*/ static final long TIME_PERIOD_HOUR = 60 * 60 * 1000;
    /*package*/ static final long TIME_PERIOD_MIN = 60 * 1000;
    /*package*/ static final long TIME_PERIOD_SEC = 1000;

    /**
     * Joins the sanitized parts of the endpoint id; getSafeString turns '#' into '-', so the
     * separator can never appear inside a part.
     */
    private static final String ENDPOINT_ID_SEPARATOR = "##";
    /**
     * Base retry delay. Network-down retries always wait this long, while retries waiting on
     * discovery wait count times this, capped by the maximum: the 3rd consecutive delay waits 15
     * s, and the 12th and later wait 60 s.
     */
    private static final long DELAYED_EVENT_POST_INTERVAL = 5000;
    private static final long MAX_DELAYED_EVENT_POST_INTERVAL = 60 * 1000;

    /**
     * Index of the property whose change is sent right after discovery; reset restores it to
     * ALEXA_ENABLED.
     */
    private static int sLastChangedProperty = PROPERTY_ALEXA_ENABLED;

    /**
     * List positions equal the PROPERTY_ constants, so every lookup by those constants depends on
     * the insertion order below.
     */
    private static final List<AlexaClientEventProperty> sPropertiesList;
    static {
        sPropertiesList = new ArrayList<>();

        // add(index, ...) on the empty list must go in ascending index order; adding index 1 first
        // would throw IndexOutOfBoundsException.
        sPropertiesList.add(
                PROPERTY_DOWN_CHANNEL_READY,
                new AlexaClientEventProperty(
                        "isDownChannelReady",
                        false,
                        AlexaClientManager.EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY));

        sPropertiesList.add(
                PROPERTY_ALEXA_ENABLED,
                new AlexaClientEventProperty(
                        "isAlexaEnabled",
                        false,
                        AlexaClientManager.EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED));

        sPropertiesList.add(
                PROPERTY_VISIBILITY,
                new AlexaClientEventProperty(
                        "isAppInForeground",
                        false,
                        AlexaClientManager.EventType.EVENT_TYPE_STATUS_VISIBILITY));
    }

    private static final String TAG = AlexaClientEventManager.class.getSimpleName();

    /**
     * Unbounded queue shared by all instances; the worker thread started in onAuthCompleted is its
     * only consumer.
     */
    private static final BlockingQueue<AlexaClientEventPostJob> sEventQueue = new LinkedBlockingQueue<>();
    /**
     * Reassigned by every constructor, so delayed jobs use the Handler of the newest instance; it
     * stays null until the first instance exists.
     */
    private static Handler sDelayedJobHandler = null;

    /**
     * Newest discovery job not yet delivered, guarded by this; a newer discovery cancels the older
     * one, so only one stays live.
     */
    private AlexaClientEventPostJob pendingDiscoveryJob = null;

    /**
     * Set once by onAuthCompleted so that only one worker thread is ever started.
     */
    private static AtomicBoolean sManagerStarted = new AtomicBoolean(false);
    /**
     * True once discovery is posted or known to be already sent; cleared by reset and
     * setToSendDiscoveryAgain so discovery is retried.
     */
    private static AtomicBoolean sDiscoveryEventPosted = new AtomicBoolean(false);
    /**
     * Becomes true at the first status-changed event and is never cleared, not even by reset.
     */
    private static AtomicBoolean sStatusChangedEventPosted = new AtomicBoolean(false);

    /**
     * Cached on first call to getPackageName.
     */
    private static String packageName = null;

    /**
     * Sole constructor, creates the handler used for delayed event posts.
     */
    /*package*/ AlexaClientEventManager() {
        // The no-argument Handler binds to the Looper of the calling thread, so the constructor
        // must run on a thread that has one.
        sDelayedJobHandler = new Handler();
    }

    /*package*/ static void postDelayedJob(Runnable action, long timeDelay) {
        sDelayedJobHandler.postDelayed(action, timeDelay);
    }

    @Override
    public void onAuthCompleted() {
        // getAndSet makes repeated auth completions start the worker only once, while discovery is
        // still attempted each time.
        if (!sManagerStarted.getAndSet(true)) {
            // Start runnable.
            new Thread(this).start();
        }

        postDiscoveryEvent();
    }

    @Override
    public void onVisibilityChanged(boolean isAppVisible) {
        // Nothing is posted unless setValue returns true, which gates the update on the property's
        // new value.
        if (sPropertiesList.get(PROPERTY_VISIBILITY).setValue(isAppVisible)) {
            // Update the last changed property so it can be used in the following event.
            sLastChangedProperty = PROPERTY_VISIBILITY;

            if (sDiscoveryEventPosted.get()) {
                postStatusChangedEvent(sPropertiesList.get(PROPERTY_VISIBILITY));
            } else {
                postDiscoveryEvent();
            }
        }
    }

    @Override
    public boolean sendMessage(AlexaClientManager.EventType eventType, String message) {
        return sendMessage(eventType, true, message);
    }

    @Override
    public boolean sendMessage(AlexaClientManager.EventType eventType, boolean statusValue, String message) {
        // When discovery cannot be posted, the posted flag is cleared so the next status change
        // tries discovery again.
        if (!isEventCanBePosted(eventType)) {
            if (AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventType)) {
                setToSendDiscoveryAgain();
            }

            return false;
        }

        // Checked after the post conditions, so an empty discovery message does not re-arm
        // discovery.
        if (TextUtils.isEmpty(message)) {
            Log.i(TAG, "Empty JSON message is not allowed!");
            return false;
        }

        AlexaClientEventPostJob eventPostJob = new AlexaClientEventPostJob(
                eventType,
                statusValue,
                message);

        // A newer discovery job replaces the pending one and cancels it, so the worker sends only
        // the latest.
        if (AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventType)) {
            synchronized (this) {
                if (pendingDiscoveryJob != null) {
                    pendingDiscoveryJob.cancel();
                }

                pendingDiscoveryJob = eventPostJob;
            }
        }

        // offer on an unbounded LinkedBlockingQueue does not fail for lack of space.
        sEventQueue.offer(eventPostJob);

        return true;
    }

    @Override
    public void reset() {
        Log.i(TAG, "Event Manager reset! Discovery will be resent on next status change.");
        AlexaClientDiscoveryEventManager.clearDiscoveryEventSendToAlexa();
        sDiscoveryEventPosted.set(false);

        synchronized (this) {
            if (pendingDiscoveryJob != null) {
                pendingDiscoveryJob.cancel();
                pendingDiscoveryJob = null;
            }
        }

        sLastChangedProperty = PROPERTY_ALEXA_ENABLED;
    }

    /*package*/ static void onAlexaEnabledChanged(boolean isEnabled) {
        if (sPropertiesList.get(PROPERTY_ALEXA_ENABLED).setValue(isEnabled)) {
            // Update the last changed property so it can be used in the following event.
            sLastChangedProperty = PROPERTY_ALEXA_ENABLED;

            if (sDiscoveryEventPosted.get()) {
                postStatusChangedEvent(sPropertiesList.get(PROPERTY_ALEXA_ENABLED));
            } else {
                postDiscoveryEvent();
            }
        }
    }

    /*package*/ static void onDownChannelReadyChanged(boolean isDownChannelReady) {
        if (sPropertiesList.get(PROPERTY_DOWN_CHANNEL_READY).setValue(isDownChannelReady)) {
            // Update the last changed property so it can be used in the following event.
            sLastChangedProperty = PROPERTY_DOWN_CHANNEL_READY;

            if (sDiscoveryEventPosted.get()) {
                postStatusChangedEvent(sPropertiesList.get(PROPERTY_DOWN_CHANNEL_READY));
            } else {
                postDiscoveryEvent();
            }
        }
    }

    /*package*/ static void onApplicationInstanceIdSet() {
        // A newly set instance id may enable discovery; the down channel property is what gets
        // sent after it.
        if (!sDiscoveryEventPosted.get()) {
            // Update the last changed property so it can be used in the following event.
            sLastChangedProperty = PROPERTY_DOWN_CHANNEL_READY;

            postDiscoveryEvent();
        }
    }

    @Override
    public void run() {
        // Consecutive delay counts; each is reset when the other kind of delay happens or when an
        // event goes through.
        int networkDelayCount = 0;
        int deliveryDelayCount = 0;
        while (true) {
            AlexaClientEventPostJob eventPostJob = null;
            try {
                // Blocks until a job is available, including jobs re-queued by
                // DelayedEventPostJob.
                eventPostJob = sEventQueue.take();

                if (!isNetworkConnected()) {
                    networkDelayCount++;
                    deliveryDelayCount = 0;

                    // If event other than Discovery event needs to be delayed but Discovery event
                    // hasn't been posted in current application session, cancel the event.
                    if (!eventPostJob.isDiscoveryEvent() && !sDiscoveryEventPosted.get()) {
                        Log.i(TAG, "Discovery is cancelled due to server-side failure. Drop the Event:" + eventPostJob.getEventType());
                        continue;
                    }

                    Log.i(TAG, "Network is not available,Event:" + eventPostJob.getEventType() + ",StatusValue:"
                            + eventPostJob.getStatusValue() + ",Delayed:" + networkDelayCount);
                    enqueueForNextDelivery(eventPostJob, DELAYED_EVENT_POST_INTERVAL);
                    continue;
                }

                // With no endpoint, the job is retried after the provider's own retry time rather
                // than the local backoff.
                AlexaApiEndpointProvider.AlexaApiEndpointResult result = AlexaClientManager.getSharedInstance().
                        getAlexaApiEndpointProvider().getAlexaApiEndpoint();
                AlexaApiEndpoint endpoint = result.getAlexaApiEndpoint();
                if (endpoint == null) {
                    enqueueForNextDelivery(eventPostJob, result.getRetryAfter());
                    Log.w(TAG, "Failed to get event gateway endpoint for Event: " + eventPostJob.getEventType() + ", StatusValue: " + eventPostJob.getStatusValue() + ", Delayed for: " + result.getRetryAfter());
                    continue;
                }

                // Discovery itself is exempt, since it is the event that must reach the new realm
                // first.
                if (result.didRealmChange()
                        && !AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventPostJob.getEventType())) {
                    // Reset now to clear the previous realm data.
                    // Need to do this before queueing the next discovery to ensure correct order of queued jobs.
                    reset();

                    Log.i(TAG, "Realm change detected while sending event " + eventPostJob.getEventType() + ". Delaying event and resending discovery to new realm.");
                    AlexaClientDiscoveryEvent.sendEvent();

                    deliveryDelayCount++;
                    // Delay the next event delivery to avoid unnecessary attempts.
                    enqueueForNextDelivery(eventPostJob, Math.min(deliveryDelayCount * DELAYED_EVENT_POST_INTERVAL, MAX_DELAYED_EVENT_POST_INTERVAL));
                    continue;
                }

                String eventEndpointUrl = endpoint.getEventGatewayUrl();

                // The testing preference sends every event straight away, skipping the wait for
                // discovery and leaving pendingDiscoveryJob untouched.
                if (AlexaClientManager.isPreferenceSet("postEventAlwaysForTesting")) {
                    eventPostJob.sendEvent(eventEndpointUrl);
                } else {
                    // Non-discovery events wait until discovery is confirmed at Alexa; if
                    // discovery was given up, they are dropped.
                    if (!AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY.equals(eventPostJob.getEventType()) &&
                            !AlexaClientDiscoveryEventManager.isDiscoveryEventSentToAlexa()) {
                        deliveryDelayCount++;
                        if (sDiscoveryEventPosted.get()) {
                            Log.i(TAG, "Discovery is not delivered yet,Event:" + eventPostJob.getEventType() + ",StatusValue:"
                                    + eventPostJob.getStatusValue() + ",Delayed:" + deliveryDelayCount);
                            enqueueForNextDelivery(eventPostJob, Math.min(deliveryDelayCount * DELAYED_EVENT_POST_INTERVAL, MAX_DELAYED_EVENT_POST_INTERVAL));
                        } else {
                            Log.i(TAG, "Discovery is cancelled due to server-side failure. Drop the Event:" + eventPostJob.getEventType());
                            deliveryDelayCount = 0;
                        }

                        networkDelayCount = 0;
                        continue;
                    }

                    // A failed send is not re-queued here; only the network counter is cleared, so
                    // the discovery backoff keeps growing.
                    if (!eventPostJob.sendEvent(eventEndpointUrl)) {
                        networkDelayCount = 0;
                        continue;
                    }

                    // Clears the pending job only when it is this one, because a newer discovery
                    // may already have replaced it.
                    synchronized (this) {
                        if (eventPostJob == pendingDiscoveryJob) {
                            pendingDiscoveryJob = null;
                        }
                    }
                }

                deliveryDelayCount = 0;
                networkDelayCount = 0;
            } catch (InterruptedException ex) {
                Log.e(TAG, "Exception while posting event." + ex);
            }
        }
    }

    /*package*/ static boolean enqueueForNextDelivery(AlexaClientEventPostJob eventPostJob, long duration) {
        // A job whose status value has since changed is dropped rather than retried, so stale
        // values are not sent.
        if (eventPostJob.isStatusValueChanged()) {
            Log.i(TAG, "Associated status value was changed. Ignoring Event:"
                    + eventPostJob.getEventType() + ",StatusValue:" + eventPostJob.getStatusValue());
            return false;
        }

        postDelayedJob(new DelayedEventPostJob(eventPostJob), duration);
        return true;
    }

    /**
     * The method returns Json Array of properties that needs to be attached to different events.
     *
     * @param excludedEventType - The event type whose own property is left out of the returned Json Array.
     * @throws JSONException exception
     */
    /*package*/ static JSONArray getJsonProperties(AlexaClientManager.EventType excludedEventType) throws JSONException {
        // Order is visibility, Alexa enabled, down channel; passing EVENT_TYPE_STATUS_VISIBILITY
        // yields [enabled, downChannel], and a non-status type such as discovery yields all three.
        JSONArray newJsonArray = new JSONArray();

        if (!AlexaClientManager.EventType.EVENT_TYPE_STATUS_VISIBILITY.equals(excludedEventType)) {
            newJsonArray.put(sPropertiesList.get(PROPERTY_VISIBILITY).getJsonProperty());
        }
        if (!AlexaClientManager.EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED.equals(excludedEventType)) {
            newJsonArray.put(sPropertiesList.get(PROPERTY_ALEXA_ENABLED).getJsonProperty());
        }
        if (!AlexaClientManager.EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY.equals(excludedEventType)) {
            newJsonArray.put(sPropertiesList.get(PROPERTY_DOWN_CHANNEL_READY).getJsonProperty());
        }

        return newJsonArray;
    }

    /*package*/ static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    /*package*/ static String getApplicationName() {
        Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /*package*/ static String getPackageName() {
        if (packageName == null) {
            Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
            // A null context yields "-", which is cached just like a real package name.
            packageName = context != null ? context.getPackageName() : "-";
        }

        return packageName;
    }

    /*package*/ static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AlexaClientManager.getSharedInstance().
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline, so the job is delayed rather than sent.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*package*/ static void setToSendDiscoveryAgain() {
        sDiscoveryEventPosted.set(false);

        Log.i(TAG, "Reset to send Discovery event again at next status changed time!");
    }

    /*package*/ static String getEndpointId() {
        AlexaClientManager alexaClientManager = AlexaClientManager.getSharedInstance();
        // Each part is sanitized before joining, e.g. parts "a.b", "x", "y" and "p" give
        // "a-b##x##y##p".
        return getSafeString(AlexaClientManager.getAndroidId()) + ENDPOINT_ID_SEPARATOR +
                getSafeString(alexaClientManager.getSkillId()) + ENDPOINT_ID_SEPARATOR +
                getSafeString(alexaClientManager.getSkillStage()) + ENDPOINT_ID_SEPARATOR +
                getSafeString(getPackageName());
    }

    /*package*/ static String getSafeString(String text) {
        StringBuilder sb = new StringBuilder();
        // text must be non-null. Only ASCII letters pass through, while Character.isDigit also
        // accepts non-ASCII digits; anything else becomes '-'.
        for (char ch : text.toCharArray()) {
            if (Character.isDigit(ch) || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                sb.append(ch);
            } else {
                sb.append("-");
            }
        }

        return sb.toString();
    }

    private static void postDiscoveryEvent() {
        if (!isEventCanBePosted(AlexaClientManager.EventType.EVENT_TYPE_DISCOVERY)) {
            return;
        }

        // Discovery saved in preferences as already sent is marked as sent without resending it,
        // and Alexa enabled is followed up if it is true.
        if (AlexaClientDiscoveryEventManager.getDiscoveryEventStatusFromSharedPreference()) {
            AlexaClientDiscoveryEventManager.setDiscoveryEventSentToAlexa();
            sDiscoveryEventPosted.set(true);

            Log.i(TAG, "Discovery event had already been posted!");

            if (sPropertiesList.get(PROPERTY_ALEXA_ENABLED).getValue()) {
                postStatusChangedEvent(sPropertiesList.get(PROPERTY_ALEXA_ENABLED));
            }
        } else if (!sDiscoveryEventPosted.get() && sPropertiesList.get(PROPERTY_ALEXA_ENABLED).getValue()) {
            sDiscoveryEventPosted.set(true);
            AlexaClientDiscoveryEvent.sendEvent();

            // Follow the Discovery event with the last changed property.
            postStatusChangedEvent(sPropertiesList.get(sLastChangedProperty));
        }
    }

    private static void postStatusChangedEvent(AlexaClientEventProperty eventProperty) {
        if (!isEventCanBePosted(eventProperty.eventType)) {
            return;
        }

        // The first status-changed event waits until all three properties are true; after that,
        // every change is sent whatever the values.
        if (!sStatusChangedEventPosted.get()) {
            // Send first status changed event after all properties are set to true.
            if (sPropertiesList.get(PROPERTY_DOWN_CHANNEL_READY).getValue()
                    && sPropertiesList.get(PROPERTY_ALEXA_ENABLED).getValue()
                    && sPropertiesList.get(PROPERTY_VISIBILITY).getValue()) {
                sStatusChangedEventPosted.set(true);
                AlexaClientStatusChangedEvent.sendEvent(eventProperty);
            }
        } else {
            AlexaClientStatusChangedEvent.sendEvent(eventProperty);
        }
    }

    /*package*/ static AlexaClientEventProperty getEventProperty(int index) {
        return sPropertiesList.get(index);
    }

    /*package*/ static AlexaClientEventProperty getEventProperty(AlexaClientManager.EventType eventType) {
        // Discovery and any other non-status type return null.
        if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY.equals(eventType)) {
            return sPropertiesList.get(PROPERTY_DOWN_CHANNEL_READY);
        } else if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED.equals(eventType)) {
            return sPropertiesList.get(PROPERTY_ALEXA_ENABLED);
        } else if (AlexaClientManager.EventType.EVENT_TYPE_STATUS_VISIBILITY.equals(eventType)) {
            return sPropertiesList.get(PROPERTY_VISIBILITY);
        }

        return null;
    }

    /*package*/ static boolean getEventValue(int index) {
        return sPropertiesList.get(index).getValue();
    }

    /*package*/ static boolean isEventCanBePosted(AlexaClientManager.EventType eventType) {
        // Checks run in order: auth manager present, user active, instance id set, then usage data
        // collection enabled; the first failure returns false.
        AlexaClientManager alexaClientManager = AlexaClientManager.getSharedInstance();

        if (alexaClientManager.getAuthManager() == null) {
            return false;
        }

        if (!alexaClientManager.getAuthManager().isUserActive()) {
            Log.w(TAG, "Can't post event:" + eventType + ", LWA access token is not valid yet.");
            return false;
        }

        if (TextUtils.isEmpty(alexaClientManager.getApplicationInstanceId())) {
            Log.w(TAG, "Can't post event:" + eventType + ", applicationInstanceId is not valid yet.");
            return false;
        }

        if (!alexaClientManager.isCollectAppUsageDataEnabled()) {
            Log.w(TAG, "'Collect App Usage Data' is disabled. Event:" + eventType + " is dropped.");
            return false;
        }

        return true;
    }

    /*package*/ static boolean isDiscoveryEventPosted() {
        return sDiscoveryEventPosted.get();
    }

    /**
     * Puts a delayed event post job back on the event queue when run.
     */
    private static class DelayedEventPostJob implements Runnable {
        final AlexaClientEventPostJob delayedJob;

        DelayedEventPostJob(AlexaClientEventPostJob job) {
            delayedJob = job;
        }

        @Override
        public void run() {
            // Runs on the Handler's thread and only re-queues; the worker re-checks every
            // condition when it takes the job again.
            sEventQueue.offer(delayedJob);
        }
    }
}
