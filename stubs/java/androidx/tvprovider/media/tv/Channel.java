/*
 * Stand-in for androidx.tvprovider written for this project, handing on to
 * android.media.tv.TvContract. Only the members this project uses are present.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel {

    private final long mId;
    private final String mDisplayName;
    private final String mDescription;
    private final String mType;
    private final String mAppLinkIntentUri;

    private Channel(long id, String displayName, String description, String type, String appLinkIntentUri) {
        mId = id;
        mDisplayName = displayName;
        mDescription = description;
        mType = type;
        mAppLinkIntentUri = appLinkIntentUri;
    }

    /** Row id, or -1 when the channel did not come from a cursor holding _id. */
    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getAppLinkIntentUri() {
        return mAppLinkIntentUri == null ? null : Uri.parse(mAppLinkIntentUri);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, mDisplayName);
        values.put(TvContract.Channels.COLUMN_DESCRIPTION, mDescription);
        values.put(TvContract.Channels.COLUMN_TYPE, mType);
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, mAppLinkIntentUri);
        return values;
    }

    /** Reads whichever of the known columns the cursor has; absent or null ones stay unset. */
    public static Channel fromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(TvContract.Channels._ID);
        long id = (idIndex < 0 || cursor.isNull(idIndex)) ? -1 : cursor.getLong(idIndex);
        return new Channel(id,
                getString(cursor, TvContract.Channels.COLUMN_DISPLAY_NAME),
                getString(cursor, TvContract.Channels.COLUMN_DESCRIPTION),
                getString(cursor, TvContract.Channels.COLUMN_TYPE),
                getString(cursor, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI));
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    public static final class Builder {
        private String mDisplayName;
        private String mDescription;
        private String mType;
        private String mAppLinkIntentUri;

        public Builder setDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            mAppLinkIntentUri = appLinkIntentUri == null ? null : appLinkIntentUri.toString();
            return this;
        }

        public Channel build() {
            return new Channel(-1, mDisplayName, mDescription, mType, mAppLinkIntentUri);
        }
    }
}
