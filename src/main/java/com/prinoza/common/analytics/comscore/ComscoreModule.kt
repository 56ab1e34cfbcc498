/*
 * Routes Comscore events from JavaScript to one ComscoreWrapper, which is built from the app's
 * display label and application context. The INIT payload supplies the publisher secret and id.
 * Ad-start, content-start and content-resume payloads carry JSON properties. Their keys are
 * renamed to Comscore label codes and their values turned into strings. The other events pass no
 * data. Event names not listed in the when block are ignored.
 */
package com.prinoza.common.analytics.comscore

import android.app.Activity
import android.util.Log
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val TAG = "ComscoreModule"

private const val PUBLISHER_SECRETE_KEY_EVENT_KEY = "_publisherSecret"
private const val PUBLISHER_ID_EVENT_KEY = "_publisherId"


class ComscoreModule(activity: Activity) : NotificationCenter(activity) {
    /**
     * The label comes from the app's application info through the package manager.
     */
    private val comscoreWrapper = ComscoreWrapper(activity.applicationContext.applicationInfo.loadLabel(activity.applicationContext.packageManager).toString(), activity.applicationContext)

    override fun getSupportedEvents(): List<String> {
        return ComscoreEvent.values().map { it.eventName }
    }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        when (evtType) {
            ComscoreEvent.INIT.eventName -> {
                val config = transformPayloadToComscoreConfig(payload)
                comscoreWrapper.init(config)
            }
            ComscoreEvent.VIDEO_START.eventName -> comscoreWrapper.videoStart()
            ComscoreEvent.VIDEO_END.eventName -> comscoreWrapper.videoEnd()
            ComscoreEvent.AD_START.eventName -> comscoreWrapper.adStart(transformPayloadToEventProperties(payload))
            ComscoreEvent.AD_END.eventName -> comscoreWrapper.adEnd()
            ComscoreEvent.CONTENT_START.eventName  -> comscoreWrapper.contentStart(transformPayloadToEventProperties(payload))
            // Resume calls contentStart again with the properties of the resumed content.
            ComscoreEvent.CONTENT_RESUME.eventName -> comscoreWrapper.contentStart(transformPayloadToEventProperties(payload))
            ComscoreEvent.CONTENT_PAUSE.eventName -> comscoreWrapper.contentPause()
            ComscoreEvent.CONTENT_END.eventName -> comscoreWrapper.contentEnd()
        }
    }

    private fun transformPayloadToComscoreConfig(payload: String): ComscoreConfig {
        val payloadJsonObject = JSONObject(payload)
        // JSONObject(payload) throws on malformed JSON, and getString throws if either key is
        // absent. Neither exception is caught here.
        val publisherSecret = payloadJsonObject.getString(PUBLISHER_SECRETE_KEY_EVENT_KEY)
        val publisherId = payloadJsonObject.getString(PUBLISHER_ID_EVENT_KEY)
        return ComscoreConfig(publisherSecret, publisherId)
    }

    private fun transformPayloadToEventProperties(payload: String): MutableMap<String, String> {
        val jsonObject = JSONObject(payload)
        val mappedJsonObject = JSONObject()
        // Known keys become Comscore labels, so "show" becomes "c4" and "episodeTitle" becomes
        // "ns_st_ep". Unknown keys keep their own name. If two keys end up with the same name, put
        // keeps the value written last.
        jsonObject.keys().forEach {
            mappedJsonObject.put(getMapping(it), jsonObject.get(it))
        }
        val map = mutableMapOf<String, String>()
        // Every value is turned into a string, so the number 1200 becomes "1200" and a nested
        // object becomes its JSON text.
        for (key in mappedJsonObject.keys().asSequence().toList()) {
            map[key] = mappedJsonObject.get(key).toString()
        }
        Log.d(TAG,  mappedJsonObject.toString())
        return map
    }
}
