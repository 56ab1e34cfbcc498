/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: the two helpers they
 * use.
 */
package com.adobe.adobepass.accessenabler.utils;

import java.util.Base64;
import java.util.Collection;

public class Utils {

    /** The items joined with the separator; "" for null or no items. */
    public static String joinStrings(Collection<String> items, String separator) {
        return items == null ? "" : String.join(separator, items);
    }

    /** Base64 without line breaks. */
    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
