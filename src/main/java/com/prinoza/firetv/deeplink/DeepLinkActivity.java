package com.prinoza.firetv.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prinoza.firetv.AppActivity;

/**
 * Started by the launcher with the action android.intent.action.DEEPLINK; hands the EPISODE_FILTER
 * extra on to AppActivity, which is brought to the front with it, and finishes.
 */
public class DeepLinkActivity extends Activity {
    private static final String TAG = DeepLinkActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String episodeFilter = getIntent().getStringExtra(CapabilityRequestReceiver.EPISODE_FILTER);
        Log.d(TAG, "deep link " + CapabilityRequestReceiver.EPISODE_FILTER + " = [" + episodeFilter + "]");

        Intent appIntent = new Intent(this, AppActivity.class);
        appIntent.putExtra(CapabilityRequestReceiver.EPISODE_FILTER, episodeFilter);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(appIntent);
        finish();
    }
}
