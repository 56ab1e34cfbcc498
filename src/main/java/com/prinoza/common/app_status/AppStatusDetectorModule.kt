/*
 * Connects app status checks to JavaScript through NotificationCenter. It declares INIT and
 * GET_APP_VERSION as supported events. INIT is answered with whether the app was updated, and
 * GET_APP_VERSION with the version name and code. Each reply is sent as a JSON string under its
 * own reply event. If the activity reference no longer resolves, the request is dropped with no
 * reply.
 */
package com.prinoza.common.app_status

import android.app.Activity
import android.util.Log
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val TAG = "AppStatusDetectorModule"
private const val APP_UPDATE_STATUS = "appUpdateStatus"
private const val APP_VERSION_NAME = "appVersionName"
private const val APP_VERSION_CODE = "appVersionCode"

class AppStatusDetectorModule(activity: Activity) : NotificationCenter(activity) {

    private val statusDetector = AppStatusDetector()

    override fun getSupportedEvents(): List<String> = listOf(
        AppStatusDetectorEvent.INIT, AppStatusDetectorEvent.GET_APP_VERSION)
        .map {
            it.eventName
        }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        if (AppStatusDetectorEvent.INIT.eventName == evtType) {
            getActivityWrapper().get()?.let {
                // isAppUpdated stores the new version code, so a second INIT in the same install
                // reports false.
                val isAppUpdated = statusDetector.isAppUpdated(it.applicationContext)
                Log.d(TAG, "" + isAppUpdated)
                sendAppUpdateStatus(isAppUpdated)
            }
        } else if (AppStatusDetectorEvent.GET_APP_VERSION.eventName == evtType) {
            getActivityWrapper().get()?.let {
                val versionName = statusDetector.getVersionName(context = it)
                val versionCode = statusDetector.getVersionCode(context = it)
                Log.d(TAG, "$versionName, $versionCode")
                sendAppVersionStatus(versionName = versionName, versionCode = versionCode)
            }
        }
    }

    private fun sendAppUpdateStatus(isAppUpdated: Boolean) {
        val payload = JSONObject()
        payload.put(APP_UPDATE_STATUS, isAppUpdated)
        // For example, the payload is {"appUpdateStatus":true}.
        sendMessageToJavaScript(AppStatusDetectorEvent.APP_UPDATE_STATUS.eventName, payload.toString())
    }

    private fun sendAppVersionStatus(versionName: String, versionCode: Int) {
        val payload = JSONObject()
        payload.put(APP_VERSION_NAME, versionName)
        payload.put(APP_VERSION_CODE, versionCode)
        // For example, name "2.1" with code 42 gives {"appVersionName":"2.1","appVersionCode":42}.
        sendMessageToJavaScript(AppStatusDetectorEvent.APP_VERSION_STATUS.eventName, payload.toString())
    }
}
