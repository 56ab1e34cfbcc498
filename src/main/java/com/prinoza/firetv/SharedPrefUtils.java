/*
 * Static store for the login state and the Alexa-enabled flag in a private preferences file. The
 * file name is taken from the app_name string resource. initializeShardPrefs must run first: the
 * getters fall back to defaults while mPref is null, but the setters do not.
 */
package com.prinoza.firetv;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinoza.common.BrandedResource;

public class SharedPrefUtils {
    private static final String ALEXA_ENABLED = "alexa_enabled";
    private static final String SSO_STATUS = "sso_status";
    private static SharedPreferences mPref;
    private static Boolean isLoggedIn = false;

    public static void initializeShardPrefs(Context context) {
        // For example, an app_name of "Foo" gives a private file named "Foo_prefs".
        mPref = context.getSharedPreferences(BrandedResource.getString(context.getApplicationContext(), "app_name") + "_prefs", context.MODE_PRIVATE);
    }

    /**
     * Set login state
     *
     * @param flag boolean true/false.
     */
    public static void setLoginState(boolean flag) {
        // Dereferences mPref directly, so it requires initializeShardPrefs to have run.
        SharedPreferences.Editor prefsEditor = mPref.edit();
        if (prefsEditor != null) {
            prefsEditor.putBoolean(SSO_STATUS, flag);
            // apply writes to disk asynchronously, while setAlexaEnabled uses commit, which writes
            // synchronously.
            prefsEditor.apply();
        }
    }

    /**
     * Get login state
     */
    public static boolean getLoginState() {
        if (mPref != null) {
            // Defaults to false when nothing has been stored.
            return mPref.getBoolean(SSO_STATUS, false);
        }
        return false;
    }

    /**
     * Set AlexaEnabled flag
     *
     * @param flag boolean true/false.
     */
    public static void setAlexaEnabled(boolean flag) {
        SharedPreferences.Editor prefsEditor = mPref.edit();
        if (prefsEditor != null) {
            prefsEditor.putBoolean(ALEXA_ENABLED, flag);
            prefsEditor.commit();
        }
    }

    /**
     * Get AlexaEnabled flag
     */
    public static boolean getAlexaEnabled() {
        if (mPref != null) {
            // Unlike the login state, Alexa counts as enabled by default, both when the key is
            // missing and when preferences are uninitialized.
            return mPref.getBoolean(ALEXA_ENABLED, true);
        }
        return true;
    }
}
