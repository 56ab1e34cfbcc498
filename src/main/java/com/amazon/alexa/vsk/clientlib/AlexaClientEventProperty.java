/*
 * Holds one boolean property in the Alexa.Application namespace together with the UTC time it last
 * changed. setValue changes the value and timestamp only when the new value differs, and returns
 * whether it did. getJsonProperty renders namespace, name and value. addJsonProperty appends to an
 * array a fuller entry that also has timeOfSample and an uncertainty of 0. Values are written as
 * the strings "True" and "False".
 */
package com.amazon.alexa.vsk.clientlib;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlexaClientEventProperty {
    private static final String TAG = AlexaClientEventProperty.class.getSimpleName();
    static final String NAMESPACE = "Alexa.Application";

    final String name;
    boolean value;
    /**
     * Set at construction and again only on an actual change, so it records when the current value
     * began.
     */
    String timeOfSample;
    final AlexaClientManager.EventType eventType;

    AlexaClientEventProperty(String name, boolean value, AlexaClientManager.EventType eventType) {
        this.name = name;
        this.value = value;
        this.timeOfSample = getNowAsISO();
        this.eventType = eventType;
    }

    /**
     * Example: with value false, setValue(true) updates both fields and returns true; calling
     * setValue(true) again returns false and keeps the old timestamp.
     */
    boolean setValue(boolean newValue) {
        if (this.value != newValue) {
            Log.i(TAG, this.name + " property is changed from " + this.value + " to " + newValue);
            value = newValue;
            timeOfSample = getNowAsISO();
            return true;
        }
        return false;
    }

    boolean getValue() {
        return this.value;
    }

    JSONObject getJsonProperty() throws JSONException {
        JSONObject property = new JSONObject();
        property.put("namespace", NAMESPACE);
        property.put("name", name);
        // Written as a capitalized string, not as a JSON boolean.
        property.put("value", value ? "True" : "False");
        return property;
    }


    void addJsonProperty(JSONArray propertyList) throws JSONException {
        JSONObject property = new JSONObject();
        property.put("namespace", NAMESPACE);
        property.put("name", name);
        property.put("value", value ? "True" : "False");
        property.put("timeOfSample", timeOfSample);
        property.put("uncertaintyInMilliseconds", 0);
        propertyList.put(property);
    }

    private static String getNowAsISO() {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern gives UTC with three-digit milliseconds (for example .005). A new formatter
        // is built on each call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }
}
