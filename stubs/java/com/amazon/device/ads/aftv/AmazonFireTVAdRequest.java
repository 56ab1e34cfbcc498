/*
 * Stand-in for Amazon's Fire TV ads library (see AdBreakPattern). The bid comes from the request:
 * the pattern's id, one inventory slot per ad break (amzninvp1.., "<position>_<duration>"), the slot
 * count, the device's region, the app id and the test flag, plus a timing key; a pattern it can't
 * read fails with the reason. The answer comes on the main thread, as the service's would.
 */
package com.amazon.device.ads.aftv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AmazonFireTVAdRequest {
    private final Builder request;

    private AmazonFireTVAdRequest(Builder request) {
        this.request = request;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void executeRequest() {
        AmazonFireTVAdResponse response;
        boolean success;
        try {
            response = new AmazonFireTVAdResponse(bid(), null);
            success = true;
        } catch (JSONException e) {
            response = new AmazonFireTVAdResponse(new ArrayList<>(), "invalid ad break pattern: " + e.getMessage());
            success = false;
        }
        AmazonFireTVAdResponse answer = response;
        boolean succeeded = success;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (succeeded) {
                request.callback.onSuccess(answer);
            } else {
                request.callback.onFailure(answer);
            }
        });
    }

    private List<AmazonFireTVAdsKeyValuePair> bid() throws JSONException {
        JSONArray breaks = new JSONObject(request.pattern.json).getJSONArray("adBreaks");
        List<AmazonFireTVAdsKeyValuePair> params = new ArrayList<>();
        params.add(new AmazonFireTVAdsKeyValuePair("amznbrmId", request.pattern.id));
        for (int i = 0; i < breaks.length(); i++) {
            JSONObject adBreak = breaks.getJSONObject(i);
            params.add(new AmazonFireTVAdsKeyValuePair("amzninvp" + (i + 1),
                    adBreak.getInt("position") + "_" + adBreak.getInt("duration")));
        }
        params.add(new AmazonFireTVAdsKeyValuePair("amznslots", "o" + breaks.length()));
        params.add(new AmazonFireTVAdsKeyValuePair("amznregion",
                request.context.getResources().getConfiguration().getLocales().get(0).getCountry().toLowerCase(Locale.ROOT)));
        params.add(new AmazonFireTVAdsKeyValuePair("ott_app", request.appId));
        params.add(new AmazonFireTVAdsKeyValuePair("aps_test", request.testFlag ? "1" : "0"));
        params.add(new AmazonFireTVAdsKeyValuePair("amzn_timeout", Long.toString(request.timeout)));
        return params;
    }

    public static class Builder {
        private String appId;
        private Context context;
        private AdBreakPattern pattern;
        private long timeout;
        private AmazonFireTVAdCallback callback;
        private boolean testFlag;

        public Builder withAppID(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withAdBreakPattern(AdBreakPattern pattern) {
            this.pattern = pattern;
            return this;
        }

        public Builder withTimeOut(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder withCallback(AmazonFireTVAdCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder withTestFlag(boolean testFlag) {
            this.testFlag = testFlag;
            return this;
        }

        public AmazonFireTVAdRequest build() {
            return new AmazonFireTVAdRequest(this);
        }
    }
}
