/*
 * Reports to JavaScript whether the user has opted out of interest-based ads, read from the
 * device's limit_ad_tracking secure setting. A check event from JavaScript triggers the first
 * report and marks the module initialised. After that, each resume sends the value again. Only the
 * check event is listed as supported.
 */
package com.prinoza.firetv.settings

import android.app.Activity
import android.provider.Settings
import android.util.Log
import com.prinoza.common.notification.NotificationCenter
import org.json.JSONObject

private const val TAG = "AdvertisementSettings"
private const val OPT_OUT_STATUS_KEY = "opt_out"
private const val LIMIT_AD_TRACKING_SETTING_KEY = "limit_ad_tracking"

class AdvertisementSettingsModule(activity: Activity) : NotificationCenter(activity) {
    /**
     * Stays false until JavaScript first asks, so resumes before that send nothing.
     */
    private var isInit = false

    /**
     * These are the events this module accepts from JavaScript; the reply event is only sent from
     * here, never handled on receipt.
     */
    override fun getSupportedEvents(): List<String> {
        return listOf(
            AdvertisementSettingsEvent.CHECK_INTERESET_BASED_ADS
        ).map { it.eventName }
    }

    override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
        if (evtType == AdvertisementSettingsEvent.CHECK_INTERESET_BASED_ADS.eventName) {
            sendOptOutStatus()
            isInit = true
        }
    }

    override fun resumeModule() {
        if (isInit) {
            sendOptOutStatus()
        }
    }

    private fun sendOptOutStatus() {
        // The payload is a one-key object such as {"opt_out":true}.
        val payload = JSONObject().apply { put(OPT_OUT_STATUS_KEY, getOptOutStatus()) }
        sendMessageToJavaScript(AdvertisementSettingsEvent.PROVIDE_INTERESET_BASED_ADS_VALUE.eventName, payload.toString())
    }

    // Opted out unless the activity is available and ad tracking is not limited
    private fun getOptOutStatus(): Boolean {
        val activity = activityWrapper.get()
        val optOutStatus = activity?.let {
            // Any nonzero value of the setting, or none at all, counts as limited tracking, which
            // means opted out.
            Settings.Secure.getInt(it.contentResolver, LIMIT_AD_TRACKING_SETTING_KEY, 1) != 0
        } ?: true
        Log.d(TAG, optOutStatus.toString())
        return optOutStatus
    }
}
