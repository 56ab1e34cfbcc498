/*
 * Entry point that the home-screen preview program's intent URI opens. It flattens the URI's path
 * segments into one string, rewrites that string into a "udl" deeplink under the branded host
 * value, passes the deeplink on with ACTION_VIEW, and then finishes.
 */
package com.prinoza.androidtv.home_screen_channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.prinoza.common.BrandedResource;

public class RecommendationReceiverActivity extends Activity {
    private static final String TAG = "RecommendationReceiverActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Get the data from view screen for preview program
        //
        String udlPath = ChannelTvProvider.decodeDeeplinkIntent(getIntent().getData());

        // The branded value is used as the scheme part of the outgoing URI, because "://udl/"
        // follows it directly.
        String rnLaunchHost = BrandedResource.getString(getApplicationContext(), "rn_launch_host");

        String deeplinkAction = "";
        if (udlPath.startsWith("show/")) {
            deeplinkAction = rnLaunchHost + "://udl/" + udlPath;
        } else if (udlPath.startsWith("episode/")) {
            // Program URIs for episodes are built with the path "/episode/<seriesId>/<videoId>",
            // so "episode/S/V/" becomes "show/S/V/". String.replace swaps every occurrence of
            // "episode/", not just the first.
            deeplinkAction = rnLaunchHost + "://udl/" + udlPath.replace("episode/", "show/");
        } else {
            deeplinkAction = rnLaunchHost + "://udl/" + udlPath;
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkAction));
        Log.d(TAG, "deeplink action = [" + deeplinkAction + "]");

        //
        // hand the deeplink off to the app
        //
        startActivity(viewIntent);
        // Finishing right after the hand-off keeps this activity out of the back stack.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
