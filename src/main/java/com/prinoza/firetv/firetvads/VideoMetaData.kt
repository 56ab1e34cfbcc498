/*
 * Holds the inputs for one bid request, including the test flag.
 */
package com.prinoza.firetv.firetvads

data class VideoMetaData(
    val adBreakId: String,
    val videoContent: String,
    val appId: String,
    val isDebug: Boolean
)
