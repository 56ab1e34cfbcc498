/*
 * Stores, reads and deletes string values by key in one private SharedPreferences file whose name
 * is held in a static field. setName switches that file for every later call in the process, so
 * values written before a rename are not seen afterwards. Writes and removals both go through
 * commitChange, which picks the editor's save path by API level.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class CYISecureStorageBridge {
    private static String LOG_TAG = "SecureStorageItemBridge";
    /**
     * Default file name, used until setName replaces it.
     */
    private static String mPrefName = "app_setting";    // shared preferences file name

    public static void setName(String name) {
        mPrefName = name;
    }

    public static void storeValue(String key, String value, Context context) {

        // access the secure storage file, creating a new one if needed:
        SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        if (settings != null) {
            // save the value:
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);

            // commit the change:
            boolean success = commitChange(editor);
            if (!success) {
                Log.e(LOG_TAG, "Failed to commit '" + key + "' to secure storage");
            }
        } else {
            Log.e(LOG_TAG, "Failed to find secure storage file when storing a value");
        }
    }

    public static String retrieveValue(String key, Context context) {
        String retVal;

        // access the secure storage file:
        SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        if (settings != null) {
            // retrieve the value:
            retVal = settings.getString(key, null);
        } else {
            Log.e(LOG_TAG, "Failed to find secure storage file when retrieving a value");
            retVal = null;
        }

        return retVal;
    }

    public static void removeValue(String key, Context context) {

        // access the secure storage file:
        SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        if (settings != null) {
            // remove the value:
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);

            // commit the change:
            boolean success = commitChange(editor);
            if (!success) {
                Log.e(LOG_TAG, "Failed to remove '" + key + "' from secure storage");
            }
        } else {
            Log.e(LOG_TAG, "Failed to find secure storage file when removing a value");
        }
    }

    /**
     * From API 9 apply() updates the in-memory map at once and writes to disk in the background
     * without returning a result, so true is reported there; only the commit() path on older
     * releases returns the real outcome, which is the only case where the callers' error logs can
     * fire.
     */
    private static boolean commitChange(SharedPreferences.Editor editor) {
        boolean success;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
            success = true;
        }
        else
        {
            success = editor.commit();
        }

        return success;
    }
}
