/*
 * Starts Sentry with the DSN string read through BrandedResource; TVEActivity.onCreate calls this.
 */
package com.prinoza.common

import android.content.Context

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

fun initSentry(context: Context) {
  Sentry.init(BrandedResource.getString(context, SENTRY_DSN_RESOURCE_KEY), AndroidSentryClientFactory(context))
}

private const val SENTRY_DSN_RESOURCE_KEY = "sentry_dsn"
