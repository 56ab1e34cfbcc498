package com.prinoza.androidtv.accessibility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import com.prinoza.common.notification.NotificationCenter

import org.json.JSONObject

/**
 * Reports TalkBack state to JavaScript and opens the accessibility settings on request.
 */
class AccessibilityModule(activity: Activity) : NotificationCenter(activity) {
  /**
   * Stays false until registerModule, so resume calls before the bridge is ready send nothing.
   */
  private var isInitialized = false

  override fun getSupportedEvents(): List<String> {
    return AccessibilityEvent.values().map {
      it.eventName
    }
  }

  /**
   * Only the open-settings event is acted on; enabled and disabled are outgoing only, and the
   * payload is ignored.
   */
  override fun onEventFromJavaScriptReceived(evtType: String, payload: String) {
    when(evtType) {
      AccessibilityEvent.ACCESSIBILITY_TALK_BACK_OPEN_SETTINGS.eventName ->
        openAccessibilitySettings()
    }
  }

  private fun checkTalkBackAndSendMessage() {
    if (isInitialized) {
      val eventName = when (hasTalkBackEnabled()) {
        true -> AccessibilityEvent.ACCESSIBILITY_TALK_BACK_ENABLED.eventName
        false -> AccessibilityEvent.ACCESSIBILITY_TALK_BACK_DISABLED.eventName
      }

      // The state is carried by the event name, so the payload is an empty JSON object.
      sendMessageToJavaScript(eventName, JSONObject().toString())
    }
  }

  override fun registerModule() {
    super.registerModule()

    // Must be set before the check below, otherwise the first state report is dropped.
    isInitialized = true

    checkTalkBackAndSendMessage()
  }

  /**
   * Starts the generic accessibility settings, then also launches the TV settings accessibility
   * screen explicitly where the device has it.
   */
  private fun openAccessibilitySettings() {
    activityWrapper.get()?.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    val launchIntent = Intent(Intent.ACTION_MAIN, null)
    val cn = ComponentName("com.android.tv.settings", "com.android.tv.settings.system.AccessibilityActivity")
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    launchIntent.component = cn
    // NEW_TASK replaces all other flags on this intent.
    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

    try {
      activityWrapper.get()?.startActivity(launchIntent)
    } catch (e: ActivityNotFoundException) {
      // A device without the TV settings app keeps the generic settings started above.
    }
  }

  fun onResume() {
    // Sent message again when on resume, to make sure we updated with the correct state
    // when coming back from the settings screen
    checkTalkBackAndSendMessage()
  }

  private fun hasTalkBackEnabled(): Boolean {
    // If the activity reference is cleared, the cast of null to a non-null type throws.
    val accessibilityManager = activityWrapper.get()?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    // Touch exploration being on is what counts as TalkBack enabled.
    return accessibilityManager.isTouchExplorationEnabled
  }
}
