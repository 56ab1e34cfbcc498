/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: a tracking event
 * (see IAccessEnablerDelegate.sendTrackingData). The stand-in sends none.
 */
package com.adobe.adobepass.accessenabler.models;

public class Event {
    private final int type;

    public Event(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
