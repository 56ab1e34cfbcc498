/*
 * Stand-in for Amazon's Fire TV ads library, written for this project from its callers: an ad
 * service answering from the request it is given (see AmazonFireTVAdRequest). The pattern is the
 * JSON the app hands on: {"adBreaks":[{"position":<seconds>,"duration":<seconds>}, ...]}.
 */
package com.amazon.device.ads.aftv;

public class AdBreakPattern {
    final String id;
    final String json;

    private AdBreakPattern(Builder builder) {
        id = builder.id;
        json = builder.json;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String json;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withJsonString(String json) {
            this.json = json;
            return this;
        }

        public AdBreakPattern build() {
            return new AdBreakPattern(this);
        }
    }
}
