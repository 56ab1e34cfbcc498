/*
 * Sets up Branch, Alexa and shared preferences when the process starts. It keeps a weak reference
 * to the most recent activity so that a background Alexa Show event can launch the app only when
 * no activity is alive. getInstance casts the application context, so it works only while this
 * class is the application.
 */
package com.prinoza.firetv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinoza.firetv.alexa.Alexa;
import com.prinoza.firetv.alexa.AlexaEvent;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;

public class FireTVApplication extends Application {

    private static final String TAG = "FireTVApplication.java"; // tag for debugging

    public Alexa alexa;

    /**
     * Weak so a destroyed activity can still be garbage-collected; it stays null until
     * setLastActivity is called.
     */
    private WeakReference<Activity> lastActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        //Init Branch
        Branch.getAutoInstance(this);

        //Create the Alexa instance
        this.alexa = new Alexa(this);

        //Initialize shared prefs
        SharedPrefUtils.initializeShardPrefs(getBaseContext());
    }

    public static FireTVApplication getInstance(Context context) {
        // Throws ClassCastException if the application context is not this class.
        return (FireTVApplication) context.getApplicationContext();
    }

    /**
     * Handle background alexa events
     *
     * @param event The event to handle.
     */
    public void handleBackgroundAlexaEvent(AlexaEvent event) {
        // Other event types, or a Show event while an activity is still reachable, are ignored
        // here.
        if (event instanceof AlexaEvent.Show) {
            Activity activity = this.getLastActivity();

            if (activity == null) {
                Log.d("Alexa", "startAppFromBackground: " + event);
                this.startApp();
            }
        }
    }

    private void startApp() {

        Log.d("Alexa", this.getPackageName());

        // Returns null when the package has no leanback launcher activity, in which case nothing
        // is started.
        Intent intent = this.getPackageManager().getLeanbackLaunchIntentForPackage(this.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed to start an activity from an application context; CLEAR_TOP
            // removes any activities above an existing instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public Activity getLastActivity() {
        // Returns null both before any activity is recorded and after the recorded one has been
        // collected.
        return this.lastActivity == null ? null : this.lastActivity.get();
    }

    public void setLastActivity(Activity activity) {
        this.lastActivity = new WeakReference<>(activity);
    }
}
