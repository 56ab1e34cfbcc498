/*
 * Lists the TalkBack events exchanged with JavaScript; each eventName is the string sent or
 * matched.
 */
package com.prinoza.androidtv.accessibility

enum class AccessibilityEvent(val eventName: String) {
  ACCESSIBILITY_TALK_BACK_ENABLED("accessibility_talk_back_enabled"),
  ACCESSIBILITY_TALK_BACK_DISABLED("accessibility_talk_back_disabled"),
  ACCESSIBILITY_TALK_BACK_OPEN_SETTINGS("accessibility_talk_back_open_settings")
}
