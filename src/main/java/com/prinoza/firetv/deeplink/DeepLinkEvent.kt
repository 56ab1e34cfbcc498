package com.prinoza.firetv.deeplink

/**
 * Event names exchanged with JavaScript for the launcher's deep links.
 */
enum class DeepLinkEvent(val eventName: String) {
    INIT("deeplink_init"),
    DEEP_LINK_RECEIVED("deeplink_received"),
    DEEP_LINK_URI_UPDATE("DEEPLINK_URI_UPDATE_EVENT")
}
