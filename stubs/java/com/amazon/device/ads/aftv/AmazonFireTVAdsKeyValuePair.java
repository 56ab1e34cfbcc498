/*
 * Stand-in for Amazon's Fire TV ads library (see AdBreakPattern): one targeting key-value.
 */
package com.amazon.device.ads.aftv;

public class AmazonFireTVAdsKeyValuePair {
    private final String key;
    private final String value;

    AmazonFireTVAdsKeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
