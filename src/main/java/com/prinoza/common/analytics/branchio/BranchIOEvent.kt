/*
 * Event names for the deep-link handshake between native code and JavaScript.
 */
package com.prinoza.common.analytics.branchio

enum class BranchIOEvent(val eventName: String) {
    INIT("branch_io_init"),
    DEEP_LINK_RECEIVED("branch_io_deeplink_received"),
    DEEP_LINK_FROM_BRANCH_IO("branch_io_deeplink")
}
