package com.prinoza.common

import android.os.Bundle

import com.prinoza.common.notification.NotificationCenterManager

import tv.milevex.youiengine.CYIActivity

abstract class TVEActivity: CYIActivity() {
  private var initializer: Initializer? = null

  /**
   * Null only if onCreate has not run yet.
   */
  protected var notificationCenterManager: NotificationCenterManager? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Started before modules are built so errors raised during setup are reported.
    initSentry(applicationContext)

    notificationCenterManager = provideNotificationCenterManager()

    notificationCenterManager?.let {
      initializer = Initializer(this, it)

      /*
        Register a listener to the initializer. We do this so we can just receive one event
        from the bridge, when it is initialized.
       */
      initializer?.registerModule()
    }
  }

  override fun onDestroy() {
    // Released before super.onDestroy while the activity is still valid.
    initializer?.release()

    super.onDestroy()
  }

  abstract fun provideNotificationCenterManager(): NotificationCenterManager

  override fun onResume() {
    super.onResume()
    notificationCenterManager?.resumeModules()
  }
}
