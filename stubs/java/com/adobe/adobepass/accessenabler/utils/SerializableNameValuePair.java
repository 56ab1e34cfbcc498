/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: a name and a value,
 * the argument of a MetadataKey.
 */
package com.adobe.adobepass.accessenabler.utils;

import java.io.Serializable;

public class SerializableNameValuePair implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public SerializableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
