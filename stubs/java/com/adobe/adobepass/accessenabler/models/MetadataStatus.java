/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: the answer to
 * getMetadata. The user metadata result is the field's value from the stand-in's data file (a
 * String), or null when no provider is signed in or the provider has no such field.
 */
package com.adobe.adobepass.accessenabler.models;

public class MetadataStatus {
    private final Object userMetadataResult;

    public MetadataStatus(Object userMetadataResult) {
        this.userMetadataResult = userMetadataResult;
    }

    public Object getUserMetadataResult() {
        return userMetadataResult;
    }

    @Override
    public String toString() {
        return "MetadataStatus(" + userMetadataResult + ")";
    }
}
