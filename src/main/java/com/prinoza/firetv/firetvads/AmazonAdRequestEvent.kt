package com.prinoza.firetv.firetvads

/**
 * Event names exchanged with JavaScript for ad bids.
 */
enum class AmazonAdRequestEvent(val eventName: String) {
    AD_REQUEST("amazon_ad_request"),
    AD_REQUEST_SUCCESS("amazon_ad_request_success"),
    AD_REQUEST_ERROR("amazon_ad_request_error")
}
