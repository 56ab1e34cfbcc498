/*
 * Holds a deep link until the JavaScript side reports it is ready, then sends it once as a JSON
 * message with a single url field. A link can arrive before or after that INIT event. When update
 * receives a link, it stores it and, if INIT has already come, sends it at once. Otherwise the
 * INIT handler sends the stored link later.
 */
package com.prinoza.common.analytics.branchio

import android.app.Activity
import android.util.Log
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val TAG = "BranchIOModule"
private const val URL_JSON_ATTRIBUTE = "url"

class BranchIOModule(
    val activity: Activity,
    var uri: String?
) : NotificationCenter(activity) {

    private var isInit = false

    override fun getSupportedEvents(): List<String> {
        return listOf(BranchIOEvent.INIT.eventName)
    }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        if (evtType == BranchIOEvent.INIT.eventName) {
            isInit = true
            uri?.let { handleDeepLink(it) }
        }
    }

    private fun handleDeepLink(uri: String) {
        val deepLinkObject = JSONObject()
        deepLinkObject.put(URL_JSON_ATTRIBUTE, uri)
        Log.d(TAG, "send uri $uri")
        sendMessageToJavaScript(
            BranchIOEvent.DEEP_LINK_RECEIVED.eventName,
            deepLinkObject.toString()
        )
        // Cleared after sending, so a later INIT does not send the same link again.
        this.uri = null
    }

    override fun update(event: Pair<String, String?>) {
        if (event.first == BranchIOEvent.DEEP_LINK_FROM_BRANCH_IO.eventName) {
            event.second?.let { deepLink ->
                this.uri = deepLink
                if (isInit) {
                    handleDeepLink(deepLink)
                }
            }
        }
    }
}
