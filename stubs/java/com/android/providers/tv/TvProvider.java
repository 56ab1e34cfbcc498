/*
 * Stands in for the device's TV provider for runs under Robolectric. Keeps channels and preview
 * programs in an in-memory SQLite database and channel logos as files in the cache directory.
 * Only what this project uses is supported.
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvProvider extends ContentProvider {

    private static final String CHANNELS_TABLE = "channels";
    private static final String PREVIEW_PROGRAMS_TABLE = "preview_programs";

    private static final int MATCH_CHANNEL = 1;
    private static final int MATCH_CHANNEL_ID = 2;
    private static final int MATCH_CHANNEL_LOGO = 3;
    private static final int MATCH_PREVIEW_PROGRAM = 4;
    private static final int MATCH_PREVIEW_PROGRAM_ID = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", MATCH_CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", MATCH_CHANNEL_ID);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", MATCH_CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", MATCH_PREVIEW_PROGRAM);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program/#", MATCH_PREVIEW_PROGRAM_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // A null database name makes SQLite keep the tables only in memory, so all rows are
            // lost when the provider is created again, unlike the device's TvProvider, which keeps
            // its database on disk.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No package-name column is kept and no caller is checked, so every app sees and
            // changes all channels, unlike the device's TvProvider, which stamps each row with the
            // inserting package and limits callers without full EPG access to their own rows.
            db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " ("
                    + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Channels.COLUMN_DISPLAY_NAME + " TEXT, "
                    + Channels.COLUMN_DESCRIPTION + " TEXT, "
                    + Channels.COLUMN_TYPE + " TEXT, "
                    + Channels.COLUMN_APP_LINK_INTENT_URI + " TEXT, "
                    + Channels.COLUMN_BROWSABLE + " INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + PREVIEW_PROGRAMS_TABLE + " ("
                    + PreviewPrograms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PreviewPrograms.COLUMN_CHANNEL_ID + " INTEGER, "
                    + PreviewPrograms.COLUMN_TITLE + " TEXT, "
                    + PreviewPrograms.COLUMN_SHORT_DESCRIPTION + " TEXT, "
                    + PreviewPrograms.COLUMN_POSTER_ART_URI + " TEXT, "
                    + PreviewPrograms.COLUMN_INTENT_URI + " TEXT, "
                    + PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI + " TEXT, "
                    + PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID + " TEXT, "
                    + PreviewPrograms.COLUMN_CONTENT_ID + " TEXT, "
                    + PreviewPrograms.COLUMN_WEIGHT + " INTEGER, "
                    + PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO + " INTEGER, "
                    + PreviewPrograms.COLUMN_TYPE + " INTEGER, "
                    // Never written by the project, but ChannelTvProvider projects them.
                    + PreviewPrograms.COLUMN_INTERACTION_TYPE + " INTEGER, "
                    + PreviewPrograms.COLUMN_INTERACTION_COUNT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Table name plus the selection and arguments narrowed by the URI. */
    private static final class Target {
        String table;
        String selection;
        String[] selectionArgs;
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static Target target(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target();
        t.selection = selection;
        t.selectionArgs = selectionArgs;
        switch (MATCHER.match(uri)) {
            case MATCH_CHANNEL:
                t.table = CHANNELS_TABLE;
                break;
            case MATCH_CHANNEL_ID:
                t.table = CHANNELS_TABLE;
                narrow(t, Channels._ID, uri.getLastPathSegment());
                break;
            case MATCH_PREVIEW_PROGRAM:
                t.table = PREVIEW_PROGRAMS_TABLE;
                String channel = uri.getQueryParameter("channel");
                if (channel != null) {
                    narrow(t, PreviewPrograms.COLUMN_CHANNEL_ID, channel);
                }
                break;
            case MATCH_PREVIEW_PROGRAM_ID:
                t.table = PREVIEW_PROGRAMS_TABLE;
                narrow(t, PreviewPrograms._ID, uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return t;
    }

    private static void narrow(Target t, String column, String value) {
        t.selection = (t.selection == null || t.selection.isEmpty())
                ? column + "=?"
                : "(" + t.selection + ") AND " + column + "=?";
        List<String> args = new ArrayList<>();
        if (t.selectionArgs != null) {
            args.addAll(Arrays.asList(t.selectionArgs));
        }
        args.add(value);
        t.selectionArgs = args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri, selection, selectionArgs);
        return mHelper.getReadableDatabase().query(
                t.table, projection, t.selection, t.selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != MATCH_CHANNEL && match != MATCH_PREVIEW_PROGRAM) {
            throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
        }
        boolean channel = match == MATCH_CHANNEL;
        long id = mHelper.getWritableDatabase().insert(
                channel ? CHANNELS_TABLE : PREVIEW_PROGRAMS_TABLE, null, values);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(
                channel ? Channels.CONTENT_URI : PreviewPrograms.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        return mHelper.getWritableDatabase().delete(t.table, t.selection, t.selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        return mHelper.getWritableDatabase().update(t.table, values, t.selection, t.selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null, while the device's TvProvider gives each supported URI its
        // directory or item MIME type.
        return null;
    }

    /** Channel logos live in cacheDir/logo_<channel id>.png. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MATCH_CHANNEL_LOGO) {
            throw new FileNotFoundException("Unsupported URI: " + uri);
        }
        File file = new File(getContext().getCacheDir(), "logo_" + uri.getPathSegments().get(1) + ".png");
        int flags = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, flags);
    }
}
