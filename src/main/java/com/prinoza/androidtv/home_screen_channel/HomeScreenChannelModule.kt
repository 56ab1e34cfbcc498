/*
 * Handles no JavaScript events and only runs home screen channel setup on registration. If
 * activityWrapper.get() returns null, setup is skipped.
 */
package com.prinoza.androidtv.home_screen_channel

import android.app.Activity

import com.prinoza.common.notification.NotificationCenter

class HomeScreenChannelModule(activity: Activity) : NotificationCenter(activity) {
  override fun getSupportedEvents(): List<String> {
    return emptyList()
  }

  override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {

  }

  override fun registerModule() {
    super.registerModule()

    activityWrapper.get()?.apply {
      initHomeScreenChannelWrapper(applicationContext)
    }
  }
}
