/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: what getMetadata asks
 * for, a key number (3 is user metadata) and named arguments (user_metadata_name names the field).
 */
package com.adobe.adobepass.accessenabler.models;

import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class MetadataKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int key;
    private final ArrayList<SerializableNameValuePair> arguments = new ArrayList<>();

    public MetadataKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public void addArgument(SerializableNameValuePair argument) {
        arguments.add(argument);
    }

    /** The value of the first argument with that name, or null. */
    public String getArgument(String name) {
        for (SerializableNameValuePair argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("MetadataKey(").append(key);
        for (SerializableNameValuePair argument : arguments) {
            text.append(", ").append(argument.getName()).append('=').append(argument.getValue());
        }
        return text.append(')').toString();
    }
}
