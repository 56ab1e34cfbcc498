package com.prinoza.firetv.deeplink

import android.app.Activity
import android.util.Log
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val TAG = "DeepLinkModule"
private const val URL_JSON_ATTRIBUTE = "url"

/**
 * Hands the launcher's EPISODE_FILTER value to JavaScript once JavaScript has asked for it with INIT.
 */
class DeepLinkModule(
    val activity: Activity,
    var uri: String?
) : NotificationCenter(activity) {

    private var isInit = false

    override fun getSupportedEvents(): List<String> {
        return listOf(DeepLinkEvent.INIT.eventName)
    }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        if (evtType == DeepLinkEvent.INIT.eventName) {
            isInit = true
            uri?.let { handleDeepLink(it) }
        }
    }

    private fun handleDeepLink(uri: String) {
        val deepLinkObject = JSONObject()
        deepLinkObject.put(URL_JSON_ATTRIBUTE, uri)
        Log.d(TAG, "send uri $uri")
        sendMessageToJavaScript(DeepLinkEvent.DEEP_LINK_RECEIVED.eventName, deepLinkObject.toString())
        // Cleared so the same link is not sent again on a later INIT.
        this.uri = null
    }

    /**
     * A new launch intent's value is stored, and sent at once when JavaScript has already asked.
     */
    override fun update(event: Pair<String, String?>) {
        if (event.first == DeepLinkEvent.DEEP_LINK_URI_UPDATE.eventName) {
            event.second?.let { deepLink ->
                this.uri = deepLink
                if (isInit) {
                    handleDeepLink(deepLink)
                }
            }
        }
    }
}
