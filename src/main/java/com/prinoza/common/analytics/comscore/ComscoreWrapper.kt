/*
 * Reports app start, ad breaks and content playback to comScore for a video player. init adds a
 * publisher configuration carrying the app name and starts Analytics. videoStart creates the
 * streaming tracker that every later ad and content call uses, and videoEnd stops it and drops it.
 * Until videoStart runs, the ad and content calls only log. The expected order is init,
 * videoStart, then start and stop pairs for ads and content, then videoEnd. Start calls change the
 * caller's map in place.
 */
package com.prinoza.common.analytics.comscore

import android.content.Context
import android.util.Log
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.streaming.ReducedRequirementsStreamingAnalytics
import java.lang.ref.WeakReference

private const val TAG = "Comscore"

private const val PRE_ROLL_POSITION = "0"
private const val CONTENT_TYPE_EVENT_KEY = "ns_st_ce"
private const val APP_NAME_EVENT_KEY = "ns_ap_an"
private const val AD_BREAK_POSITION_EVENT_KEY = "_ad_pod_index"
private const val LONG_FORM_VALUE = "1"

class ComscoreWrapper(private val appName: String, context: Context) {

    private var analytics: ReducedRequirementsStreamingAnalytics? = null

    /**
     * The context is held weakly, so init passes whatever is still reachable; call init while the
     * context is alive.
     */
    private val context: WeakReference<Context> = WeakReference(context)

    fun init(comscoreConfig: ComscoreConfig) {
        Log.d(TAG, "init comscore: $comscoreConfig")

        val publisherConfiguration: PublisherConfiguration = PublisherConfiguration.Builder()
            .publisherSecret(comscoreConfig.publisherSecret)
            .publisherId(comscoreConfig.publisherId)
            .applicationName(appName)
            .build()

        // Add the configuration to Comscore Analytics.
        Analytics.getConfiguration().addClient(publisherConfiguration)

        // Set the Comscore logging level.
        Analytics.setLogLevel(30004)

        // Start Comscore
        Analytics.start(context.get())
    }

    fun videoStart() {
        Log.d(TAG, "videoStart")
        // A second call replaces the tracker without stopping the previous one.
        analytics = ReducedRequirementsStreamingAnalytics()
    }

    fun videoEnd() {
        Log.d(TAG, "videoEnd")
        analytics?.stop()
        analytics = null
    }

    fun adStart(eventProperties: MutableMap<String, String>) {
        Log.d(TAG, "adStart $eventProperties")
        analytics?.let {
            eventProperties[APP_NAME_EVENT_KEY] = appName
            // The pod index is read and then removed so it is not sent as a property. For example,
            // "0" gives 211, while "2" or a missing key (null is not equal to "0") gives 212.
            val position = eventProperties[AD_BREAK_POSITION_EVENT_KEY]
            eventProperties.remove(AD_BREAK_POSITION_EVENT_KEY)
            // 211: pre-roll ad, 212: mid-roll ad
            val streamType = if (position.equals(PRE_ROLL_POSITION))
                211
            else
                212
            it.playVideoAdvertisement(eventProperties, streamType)
        }
    }

    fun adEnd() {
        Log.d(TAG, "adEnd")
        // The tracker is only stopped, not cleared, so the next ad or content start reuses it.
        analytics?.stop()
    }

    fun contentStart(eventProperties: MutableMap<String, String>) {
        Log.d(TAG, "contentStart $eventProperties")

        analytics?.let {
            eventProperties[APP_NAME_EVENT_KEY] = appName
            // 112: long-form content, 111: short-form content
            val streamType = when (eventProperties[CONTENT_TYPE_EVENT_KEY]) {
                LONG_FORM_VALUE -> 112
                else -> 111
            }
            it.playVideoContentPart(eventProperties, streamType)
        }
    }

    fun contentPause() {
        Log.d(TAG, "contentPause")
        analytics?.stop()
    }

    fun contentResume(eventProperties: MutableMap<String, String>) {
        Log.d(TAG, "contentResume: $eventProperties")
        // A resume is reported as a new content part with the given properties.
        contentStart(eventProperties)
    }

    fun contentEnd() {
        Log.d(TAG, "contentEnd")
        analytics?.stop()
    }
}
