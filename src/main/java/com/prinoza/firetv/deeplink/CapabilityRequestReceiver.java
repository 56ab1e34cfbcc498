/*
 * Answers a capability request by sending one broadcast that tells the launcher how to start this
 * app's deep links: the action, this package, the DeepLinkActivity class, launch flags, partner
 * id, display name and the data extra name. onReceive only logs where the request came from, then
 * calls broadcastCapabilities, which reads both branded strings from resources on every call.
 */
package com.prinoza.firetv.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinoza.common.BrandedResource;

public class CapabilityRequestReceiver extends BroadcastReceiver {
    private static final String TAG = CapabilityRequestReceiver.class.getSimpleName();

    // API Constants
    public static final String REQUEST_ORIGIN = "com.prinoza.watch.DATA_EXTRA_ORIGIN";
    public static final String EPISODE_FILTER = "EPISODE_FILTER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A request without the origin extra is labelled as coming from the launcher, and any
        // value, even an empty one, marks it internal; the label feeds only the log line.
        String origin = (intent.getStringExtra(REQUEST_ORIGIN) == null) ? "Amazon" : "internal";
        Log.d(TAG, "received an " + origin + " request to broadcast capabilities");
        broadcastCapabilities(context);
    }

    // Broadcast app's deeplink capabilities to the Amazon Launcher
    public void broadcastCapabilities(Context context) {
        String partnerId = BrandedResource.getString(context, "firetv_partner_id");
        String displayName = BrandedResource.getString(context, "firetv_display_name");

        // Amazon Launcher method call
        Intent intent = new Intent();
        // Setting the package limits delivery to receivers inside that launcher package, so other
        // apps do not get this broadcast.
        intent.setPackage("com.amazon.tv.launcher");
        intent.setAction("com.amazon.device.CAPABILITIES");

        // Launch the following class for deep link requests
        intent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "android.intent.action.DEEPLINK");
        intent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
        intent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", DeepLinkActivity.class.getCanonicalName());
        intent.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", 268468256);
        intent.putExtra("amazon.intent.extra.PARTNER_ID", partnerId);
        // The EPISODE_FILTER constant is sent as the name of the data extra for play intents.
        intent.putExtra("amazon.intent.extra.DATA_EXTRA_NAME", EPISODE_FILTER);
        intent.putExtra("amazon.intent.extra.DISPLAY_NAME", displayName);

        // Broadcast the intent
        context.sendBroadcast(intent);
        Log.d(TAG, "capabilities have been broadcast");
    }
}
