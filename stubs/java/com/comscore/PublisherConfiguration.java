/*
 * Stand-in for the comScore library's publisher settings (see Analytics).
 */
package com.comscore;

public class PublisherConfiguration {
    private final String publisherId;
    private final String applicationName;

    private PublisherConfiguration(Builder builder) {
        publisherId = builder.publisherId;
        applicationName = builder.applicationName;
    }

    @Override
    public String toString() {
        return "publisher " + publisherId + " app " + applicationName;
    }

    public static class Builder {
        private String publisherSecret;
        private String publisherId;
        private String applicationName;

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public PublisherConfiguration build() {
            if (publisherSecret == null || publisherId == null) {
                throw new IllegalArgumentException("publisher id and secret are required");
            }
            return new PublisherConfiguration(this);
        }
    }
}
