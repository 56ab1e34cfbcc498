/*
 * Accepts an activity and exposes logout, but neither does anything.
 */
package com.prinoza.androidtv.sso;

import tv.milevex.youiengine.CYIActivity;

public class AccessEnablerWrapper {
    public AccessEnablerWrapper(CYIActivity activity){}

    public void logout() {

    }
}
