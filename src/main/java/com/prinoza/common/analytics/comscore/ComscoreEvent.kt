/*
 * Event names JavaScript sends to drive Comscore setup, video, ad and content tracking.
 */
package com.prinoza.common.analytics.comscore

enum class ComscoreEvent(val eventName: String) {
    INIT("comscoreInit"),
    VIDEO_START("comscoreVideoStart"),
    VIDEO_END("comscoreVideoEnd"),
    AD_START("comscoreAdStart"),
    AD_END("comscoreAdEnd"),
    CONTENT_START("comscoreContentStart"),
    CONTENT_RESUME("comscoreContentResume"),
    CONTENT_PAUSE("comscoreContentPause"),
    CONTENT_END("comscoreContentEnd")
}
