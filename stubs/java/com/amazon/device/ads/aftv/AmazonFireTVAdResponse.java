/*
 * Stand-in for Amazon's Fire TV ads library (see AdBreakPattern): targeting key-values, or why
 * there are none.
 */
package com.amazon.device.ads.aftv;

import java.util.List;

public class AmazonFireTVAdResponse {
    private final List<AmazonFireTVAdsKeyValuePair> adServerTargetingParams;
    private final String reasonString;

    AmazonFireTVAdResponse(List<AmazonFireTVAdsKeyValuePair> adServerTargetingParams, String reasonString) {
        this.adServerTargetingParams = adServerTargetingParams;
        this.reasonString = reasonString;
    }

    public List<AmazonFireTVAdsKeyValuePair> getAdServerTargetingParams() {
        return adServerTargetingParams;
    }

    public String getReasonString() {
        return reasonString;
    }
}
