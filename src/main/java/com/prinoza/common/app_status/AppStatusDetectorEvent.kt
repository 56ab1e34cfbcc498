/*
 * INIT and GET_APP_VERSION are requests from JavaScript; the other two name the replies.
 */
package com.prinoza.common.app_status

enum class AppStatusDetectorEvent(val eventName: String) {
    INIT("app_status_detector_init"),
    GET_APP_VERSION("app_status_detector_get_version"),
    APP_UPDATE_STATUS("app_update_status"),
    APP_VERSION_STATUS("app_version_status")
}
