/*
 * Opens URLs in an external viewer and checks whether any activity can handle web links.
 * launchWebURL starts a view intent and returns false when no activity accepts it;
 * isBrowserAvailable only resolves a sample http intent without launching anything.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class CYIWebBridge {
    private static final String LOG_TAG = "CYIWebBridge";

    public static boolean launchWebURL(String url, Context context) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        boolean available = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Failed to find an activity to view url:" + uri + ".");
            available = false;
        }
        return available;
    }

    public static boolean isBrowserAvailable(Context context) {
        Intent testIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
        if (testIntent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        }
        return false;
    }
}
