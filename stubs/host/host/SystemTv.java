/*
 * The host's part of the TV home screen: the system's answer to a browsable request (the user
 * accepts it) and a print of the TV provider's channels and programs.
 */
package host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(TvContract.class)
public class SystemTv {
    @Implementation
    protected static void requestChannelBrowsable(Context context, long channelId) {
        System.out.println("request browsable: channel " + channelId);
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
        context.getContentResolver().update(TvContract.buildChannelUri(channelId), values, null, null);
    }

    /** Prints every channel and its programs as the TV provider keeps them. */
    public static void print(Context context) {
        try (Cursor channels = context.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            while (channels != null && channels.moveToNext()) {
                long id = channels.getLong(channels.getColumnIndexOrThrow(TvContract.Channels._ID));
                System.out.println("channel " + id + " \"" + text(channels, TvContract.Channels.COLUMN_DISPLAY_NAME)
                        + "\" browsable=" + text(channels, TvContract.Channels.COLUMN_BROWSABLE)
                        + " link=" + text(channels, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI)
                        + " logo=" + logoSize(context, id) + " bytes");
                printPrograms(context, id);
            }
        }
    }

    private static void printPrograms(Context context, long channelId) {
        try (Cursor programs = context.getContentResolver().query(
                TvContract.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
            while (programs != null && programs.moveToNext()) {
                System.out.println("  program \"" + text(programs, TvContract.PreviewPrograms.COLUMN_TITLE)
                        + "\" weight=" + text(programs, TvContract.PreviewPrograms.COLUMN_WEIGHT)
                        + " poster=" + text(programs, TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI)
                        + " intent=" + text(programs, TvContract.PreviewPrograms.COLUMN_INTENT_URI));
            }
        }
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int logoSize(Context context, long channelId) {
        try (java.io.InputStream logo = context.getContentResolver().openInputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo == null ? 0 : logo.readAllBytes().length;
        } catch (IOException e) {
            return 0;
        }
    }
}
