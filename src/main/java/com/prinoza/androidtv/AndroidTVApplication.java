/*
 * Empty Application subclass that defers entirely to the platform's startup.
 */
package com.prinoza.androidtv;

import android.app.Application;

public class AndroidTVApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
