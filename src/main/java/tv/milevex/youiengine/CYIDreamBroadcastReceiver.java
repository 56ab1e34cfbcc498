package tv.milevex.youiengine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Class to handle receiving dream broadcast intents and relay the events to the CYIActivity
 * For proper operation, at {@link CYIActivity.LifecycleListener#onActivityStarted(CYIActivity)}
 * the receiver registers itself to the activity and
 * at {@link CYIActivity.LifecycleListener#onActivityStopped(CYIActivity)} receiver unregisters.
 */
public class CYIDreamBroadcastReceiver extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
    /**
     * Forwards daydream start and stop broadcasts to the current activity while it is started.
     */
    private static final String LOG_TAG = "CYIDreamBroadcastReceiver";
    private static final int VALID_API = Build.VERSION_CODES.JELLY_BEAN_MR1;
    private IntentFilter mDreamIntentFilter;

    public static void registerDreamBroadcastReceiver(CYIActivity activity)
    {
        // The dreaming intent actions need API 17 or later, so older devices never register a
        // listener.
        if (android.os.Build.VERSION.SDK_INT >= VALID_API)
        {
            activity.addLifecycleListener(new CYIDreamBroadcastReceiver());
        }
        else
        {
            Log.i(LOG_TAG, "Only available on API > " + VALID_API + ". Current API:"
                    + android.os.Build.VERSION.SDK_INT );
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CYIDreamBroadcastReceiver()
    {
        // One filter covers both actions, and onReceive tells them apart.
        mDreamIntentFilter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        mDreamIntentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
    }

    @Override
    public void onActivityStopped(CYIActivity activity)
    {
        //We are no longer visible, unregister the receiver.
        activity.unregisterReceiver(this);
    }

    @Override
    public void onActivityStarted(CYIActivity activity)
    {
        //We are visible, register the receiver.
        activity.registerReceiver(this, mDreamIntentFilter);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The current activity is used instead of the context argument, and the event is dropped
        // when there is none.
        CYIActivity activity = CYIActivity.getCurrentActivity();
        if(activity == null)
        {
            //If the app is not in the foreground, return.
            return;
        }

        String action = intent.getAction();
        if(action.equals(Intent.ACTION_DREAMING_STARTED))
        {
            activity.onDreamStarted();
        }
        else if(action.equals(Intent.ACTION_DREAMING_STOPPED))
        {
            activity.onDreamStopped();
        }
        else
        {
            Log.w(LOG_TAG, "Received unexpected intent: " + action);
        }
    }

}
