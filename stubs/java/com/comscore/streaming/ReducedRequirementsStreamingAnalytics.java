/*
 * Stand-in for comScore's reduced-requirements streaming tag (see com.comscore.Analytics): each
 * play and stop is recorded with its stream type and labels.
 */
package com.comscore.streaming;

import com.comscore.Analytics;

import java.util.Map;

public class ReducedRequirementsStreamingAnalytics {

    public void playVideoAdvertisement(Map<String, String> labels, int adType) {
        Analytics.record("playVideoAdvertisement", adType, labels);
    }

    public void playVideoContentPart(Map<String, String> labels, int contentType) {
        Analytics.record("playVideoContentPart", contentType, labels);
    }

    public void stop() {
        Analytics.record("stop");
    }
}
