/*
 * Receives ad requests from JavaScript and answers them. Each AD_REQUEST payload is parsed into
 * VideoMetaData and handed to AmazonAdRequestWrapper with the application context. The listener
 * sends back either the success string or the error message, under the matching event name.
 */
package com.prinoza.firetv.firetvads

import android.app.Activity
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val AD_BREAK_ID_KEY = "adBreakId"
private const val AD_BREAK_PATTERN_KEY = "videoContent"
private const val APP_ID_KEY = "appId"
private const val DEBUG_KEY = "isDebug"

/**
 * Turns a JavaScript ad request into VideoMetaData, asks Amazon for bids and sends the targeting
 * key-values, or the error, back to JavaScript.
 */
class AmazonAdRequestModule(activity: Activity) : NotificationCenter(activity) {

    private val adRequestWrapper = AmazonAdRequestWrapper()

    override fun getSupportedEvents(): List<String> {
        return listOf(AmazonAdRequestEvent.AD_REQUEST.eventName)
    }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        if (evtType == AmazonAdRequestEvent.AD_REQUEST.eventName) {
            // adBreakId, videoContent and appId must be present as strings. When isDebug is
            // missing, optBoolean gives false.
            val request = JSONObject(payload)
            val videoMetaData = VideoMetaData(
                request.getString(AD_BREAK_ID_KEY),
                request.getString(AD_BREAK_PATTERN_KEY),
                request.getString(APP_ID_KEY),
                request.optBoolean(DEBUG_KEY)
            )
            // When the activity has been collected, no request is made and JavaScript gets no
            // reply.
            activityWrapper.get()?.let {
                adRequestWrapper.adRequest(it.applicationContext, videoMetaData,
                    object : AmazonAdRequestWrapper.AmazonAdRequestStatusListener {
                        // The wrapper's result string goes to JavaScript unchanged as the success
                        // payload.
                        override fun onSuccess(metaData: String) {
                            sendMessageToJavaScript(AmazonAdRequestEvent.AD_REQUEST_SUCCESS.eventName, metaData)
                        }

                        // The error message is sent as the payload as it stands, with no JSON
                        // wrapping.
                        override fun onError(errorMessage: String) {
                            sendMessageToJavaScript(AmazonAdRequestEvent.AD_REQUEST_ERROR.eventName, errorMessage)
                        }
                    })
            }
        }
    }
}
