/*
 * Stand-in for androidx.tvprovider written for this project, handing on to
 * android.media.tv.TvContract. Only the members this project uses are present.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {

    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {}

    /** Writes the bitmap as PNG to the channel's logo URI; false on a null bitmap or any error. */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null) {
            return false;
        }
        try (OutputStream out = context.getContentResolver()
                .openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to store logo for channel " + channelId + ": " + e.getMessage());
            return false;
        }
    }
}
