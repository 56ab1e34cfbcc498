/*
 * Sets up the default home screen channel only when getDefaultChannel returns null. In that case
 * it also schedules a periodic JobSchedulerService job that needs any network. When a default
 * channel already exists, nothing is done.
 */
package com.prinoza.androidtv.home_screen_channel

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

fun initHomeScreenChannelWrapper(context: Context) {
    val channelTvProvider = ChannelTvProvider(context)

    channelTvProvider.getDefaultChannel(context) ?: run {
      channelTvProvider.initiateDefaultChannelSetup()

      val jobScheduler = context
        .getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?

      val builder = JobInfo.Builder(1, ComponentName(context.packageName, JobSchedulerService::class.java.name))
      builder.setPeriodic(PERIOD_TIME)
      builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

      // A null JobScheduler means no job is scheduled, and nothing is logged.
      if (jobScheduler != null) {
        // schedule returns a value of 0 or less on failure; that case is only logged and not
        // retried.
        if (jobScheduler.schedule(builder.build()) <= 0) {
          Log.e(TAG, "onCreate: Some error while scheduling the job")
        }
      }
    }
}

private const val TAG = "HomoScreenChannel"
/**
 * 60000 ms × 15 = 900000 ms, so the job runs every 15 minutes.
 */
private const val PERIOD_TIME = (60000 * 15).toLong()
