/*
 * Waits for the JavaScript bridge to signal that it is ready, then registers every module of the
 * manager. TVEActivity registers this listener in onCreate and calls release in onDestroy.
 */
package com.prinoza.common

import android.app.Activity
import android.util.Log

import com.prinoza.common.notification.NotificationCenter
import com.prinoza.common.notification.NotificationCenterManager

class Initializer(activity: Activity, private val notificationCenterManager: NotificationCenterManager) : NotificationCenter(activity) {
  override fun getSupportedEvents(): List<String> {
    return arrayListOf(INIT_NATIVE_BRIDGE_EVENT)
  }

  /**
   * evtType is not checked, so any event delivered here registers the modules again.
   */
  override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
    Log.d(TAG, "registerModule")
    // When the javascript function to initialize the bridge is executed,
    // we register all the modules.
    notificationCenterManager.registerModules()
  }

  fun release() {
    Log.d(TAG, "release")
    // The listener is removed before the modules are unregistered.
    unregisterModule()
    notificationCenterManager.unregisterModules()
  }
}

private const val TAG = "Initializer"
private const val INIT_NATIVE_BRIDGE_EVENT = "InitNativeBridgeEventName"
