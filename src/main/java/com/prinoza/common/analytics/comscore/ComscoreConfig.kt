/*
 * Publisher secret and id that ComscoreWrapper receives at init.
 */
package com.prinoza.common.analytics.comscore

data class ComscoreConfig(
        val publisherSecret: String,
        val publisherId: String
)
