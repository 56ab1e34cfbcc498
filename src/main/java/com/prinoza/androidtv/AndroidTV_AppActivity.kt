/*
 * Builds the Android TV activity's notification center manager from five modules and keeps the
 * accessibility module in a field. TVEActivity.onCreate calls this provider, so the lateinit field
 * is set before onResume reads it.
 */
package com.prinoza.androidtv

import com.prinoza.androidtv.accessibility.AccessibilityModule
import com.prinoza.androidtv.home_screen_channel.HomeScreenChannelModule
import com.prinoza.androidtv.mediasession.MediaSessionModule
import com.prinoza.common.TVEActivity
import com.prinoza.common.analytics.comscore.ComscoreModule
import com.prinoza.common.app_status.AppStatusDetectorModule
import com.prinoza.common.notification.NotificationCenterManager

class AndroidTV_AppActivity: TVEActivity() {

  private lateinit var accessibilityModule: AccessibilityModule

  override fun provideNotificationCenterManager(): NotificationCenterManager {
    val notificationCenterManager = NotificationCenterManager()

    accessibilityModule = AccessibilityModule(this)

    notificationCenterManager.addModule(MediaSessionModule(this))
    notificationCenterManager.addModule(ComscoreModule(this))
    notificationCenterManager.addModule(HomeScreenChannelModule(this))
    notificationCenterManager.addModule(accessibilityModule)
    notificationCenterManager.addModule(AppStatusDetectorModule(this))

    return notificationCenterManager
  }

  override fun onResume() {
    super.onResume()
    // After the shared module resume, this resends the current TalkBack state, so a change made in
    // the settings screen is reported.
    accessibilityModule.onResume()
  }
}
