package com.prinoza.androidtv.home_screen_channel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.WorkerThread;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.prinoza.common.BrandedResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for TvContractCompat into app metadata.
 */
public class ChannelTvProvider implements ChannelClipApi.SuccessfulFeaturedCarouselRetrievalListener {

    private static final String TAG = "ChannelTvProvider";

    /**
     * Positions into WATCH_NEXT_MAP_PROJECTION. They must stay in step with the order of that
     * array.
     */
    private static final int COLUMN_WATCH_NEXT_ID_INDEX = 0;
    private static final int COLUMN_WATCH_NEXT_INTERNAL_PROVIDER_ID_INDEX = 1;
    private static final int COLUMN_WATCH_NEXT_COLUMN_BROWSABLE_INDEX = 2;
    static final String[] PROGRAMS_MAP_PROJECTION =
            {
                    TvContractCompat.PreviewPrograms._ID,
                    TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                    TvContractCompat.PreviewPrograms.COLUMN_TITLE,
                    TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_TYPE,
                    TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_COUNT,
            };
    /**
     * Positions into PROGRAMS_MAP_PROJECTION above. Reordering that array means changing these
     * too.
     */
    static final int PROGRAMS_COLUMN_ID_INDEX = 0;
    static final int PROGRAMS_COLUMN_INTERNAL_PROVIDER_ID_INDEX = 1;
    static final int PROGRAMS_COLUMN_TITLE_INDEX = 2;

    /**
     * Static so that the static decodeVideoId can read them. Each constructor call overwrites
     * them, so they hold the values loaded by the most recently built instance.
     */
    private static String mDeeplinkPlayEpisodeActionPath = "";
    private static String mDeeplinkPlayVideoActionPath = "";
    private static String mDeeplinkShowShowpageActionPath = "";
    private static String mDeeplinkMovieActionPath = "";
    private static String mDeeplinkSpecialActionPath = "";

    private static final String[] WATCH_NEXT_MAP_PROJECTION = {TvContractCompat.WatchNextPrograms._ID,
            TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.WatchNextPrograms.COLUMN_BROWSABLE};

    private String mDeeplinkScheme = "";
    private String mDeeplinkLaunchHost = "";
    private String mDeeplinkStartAppActionPath = "";

    private Context mContext;

    public ChannelTvProvider(Context context) {
        mContext = context;
        mDeeplinkScheme = BrandedResource.getString(context, "deeplink_scheme");
        mDeeplinkLaunchHost = BrandedResource.getString(context, "deeplink_launch_host");
        mDeeplinkStartAppActionPath = BrandedResource.getString(context, "deeplink_start_app_action_path");
        mDeeplinkPlayEpisodeActionPath = BrandedResource.getString(context, "deeplink_play_episode_action_path");
        mDeeplinkPlayVideoActionPath = BrandedResource.getString(context, "deeplink_play_video_action_path");
        mDeeplinkShowShowpageActionPath = BrandedResource.getString(context, "deeplink_show_showpageaction_path");
        mDeeplinkMovieActionPath = BrandedResource.getString(context, "deeplink_movie_action_path");
        mDeeplinkSpecialActionPath = BrandedResource.getString(context, "deeplink_special_action_path");
    }

    /**
     * This method calls down to ChannelClipApi to get the list of videos for the default
     * channel.  When this data has been received, a callback triggers
     * setupDefaultChannel()
     */
    public void initiateDefaultChannelSetup() {
        ChannelClipApi.getFeaturedChannelData(mContext, this);
    }

    @Override
    public void onSuccessfulFeaturedCarouselRetrieval() {
        Log.d(TAG, "***** onSuccessfulFeaturedCarouselRetrieval()....");
        // The channel work starts only here, after the carousel data has arrived.
        setupDefaultChannel(mContext);
    }

    /**
     * This method resides within ChannelTvProvider to query the TvProvider database for
     * the default channel.
     *
     * @param context Indicates the callers context.
     * @return Channel object reference indicating the default channel (null if not present)
     */
    public Channel getDefaultChannel(Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri channelsUri = TvContractCompat.Channels.CONTENT_URI;

        String[] projection = {TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_DISPLAY_NAME};
        Cursor cursor = contentResolver.query(channelsUri, projection, null, null, null);
        Channel channel = null;
        boolean exists = false;
        // Channels are matched by display name against the branded name. If that resource changes,
        // the existing channel is no longer found, and setupDefaultChannel inserts a new one.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                channel = Channel.fromCursor(cursor);
                String channelName = channel.getDisplayName();
                if (BrandedResource.getString(context, "default_homescreen_channel_name").equals(channelName)) {
                    exists = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // channel still holds the last row read when nothing matched, so the result depends on
        // exists, not on channel being null.
        if (exists) {
            Log.d(TAG, "Channel already exists. Returning channel " + channel.getId() +
                    " uri = [" + channel.getAppLinkIntentUri() + "] from TV Provider.");
            return channel;
        }

        return null;
    }

    /**
     * Writes/overwrites the app icon associated with an existing channel.
     *
     * @param context         The app's {@link Context}.
     * @param channelId       The ID of the channel to update.
     * @param channelLogoRes  A drawable resource ID for the channel logo.
     */
    @WorkerThread
    private void writeChannelLogo(
            Context context,
            long channelId,
            @DrawableRes int channelLogoRes) {
        ChannelLogoUtils.storeChannelLogo(context,
                channelId,
                BitmapFactory.decodeResource(context.getResources(), channelLogoRes));
    }

    /*
    * Iterates through the list of videos and adds them to the program list
     */
    @WorkerThread
    private void populateDefaultChannelPrograms(Context context, long channelId, Playlist playlist) {
        PreviewProgram curr;
        Uri uri;
        Clip video;

        List<Clip> clips = playlist.getClips();
        // Weight counts down from the list size, so earlier clips get higher weights. With 3 clips
        // the weights are 3, 2, 1.
        int displayWeight = clips.size();
        for (int i = 0; i < clips.size(); i++, displayWeight--) {
            video = clips.get(i);
            String videoId = video.getClipId();
            String videoContentId = video.getContentId();
            String deeplinkPathPrefix = "";

            String clipType = video.getClipType();

            if (clipType.equals("episode")) {
                deeplinkPathPrefix = mDeeplinkPlayEpisodeActionPath;
            } else if (clipType.equals("video")) {
                deeplinkPathPrefix = mDeeplinkPlayVideoActionPath;
            } else if (clipType.equals("show")) {
                deeplinkPathPrefix = mDeeplinkShowShowpageActionPath;
            } else if (clipType.equals("movie")) {
                deeplinkPathPrefix = mDeeplinkMovieActionPath;
            } else if (clipType.equals("special")) {
                deeplinkPathPrefix = mDeeplinkSpecialActionPath;
            }

            // Episodes ignore the configured path and point at the series instead, e.g.
            // "/episode/" + seriesId + "/" + clipId. RecommendationReceiverActivity later turns
            // "episode/" into "show/".
            if (clipType.equals("episode")) {
                deeplinkPathPrefix = "/episode/" + video.getSeriesId();
            }

            Log.e(TAG, " action = [" + deeplinkPathPrefix + "] : [" + video.getTitle() + "]");

            // A clip without a preview URL is inserted with no preview video.
            if (video.getPreviewVideoUrl() != null) {
                uri = Uri.parse(video.getPreviewVideoUrl());
            } else {
                uri = null;
            }

            // The clip id is both the last intent URI segment and the internal provider id.
            // refreshDefaultChannelData deletes only rows whose internal provider id is non-null.
            PreviewProgram.Builder builder = new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setTitle(video.getTitle())
                    .setDescription(video.getDescription())
                    .setPosterArtUri(Uri.parse(video.getCardImageUrl()))
                    .setIntentUri(Uri.parse(mDeeplinkScheme + "://" + mDeeplinkLaunchHost + deeplinkPathPrefix + "/" + videoId))
                    .setPreviewVideoUri(uri)
                    .setInternalProviderId(videoId)
                    .setContentId(videoContentId)
                    .setWeight(displayWeight)
                    .setPosterArtAspectRatio(video.getAspectRatio())
                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);

            curr = builder.build();

            ContentResolver resolver = context.getContentResolver();

            Uri programUri = resolver.insert(
                    TvContractCompat.PreviewPrograms.CONTENT_URI, curr.toContentValues());

            // A failed insert is only logged. The clip keeps its previous program id and the loop
            // moves on to the next clip.
            if (programUri == null || programUri.equals(Uri.EMPTY)) {
                Log.e(TAG, "Insert program onto channel failed");
            } else {
                video.setProgramId(ContentUris.parseId(programUri));
            }
        }
    }

    /**
     * This method is called once the featured channel data requested by initiateDefaultChannelSetup()
     * has been received.  If the default channel already exists it is refreshed; otherwise a new
     * default channel is created in TvProvider and populated with all the videos in the playlist.
     *
     * @param context Indicates the callers context.
     */
    @WorkerThread
    void setupDefaultChannel(final Context context) {
        ContentResolver resolver;
        Channel channel;
        Uri channelUri;
        long channelId;
        Channel defaultChannel;
        String deeplinkUrl;

        // An existing channel is refreshed in place instead of inserted again, so repeated runs do
        // not add a second channel.
        defaultChannel = getDefaultChannel(context);
        if (defaultChannel != null) {
            refreshDefaultChannelData(context, defaultChannel);
            return;
        }

        // With no playlist, no channel row is inserted.
        Playlist playlist = ChannelClipApi.getDefaultChannelPlaylist();
        if (playlist == null) {
            return;
        }

        deeplinkUrl = mDeeplinkScheme + "://" + mDeeplinkLaunchHost + mDeeplinkStartAppActionPath;

        channel = new Channel.Builder()
                .setDisplayName(BrandedResource.getString(context, "default_homescreen_channel_name"))
                .setDescription(BrandedResource.getString(context, "default_homescreen_channel_description"))
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setAppLinkIntentUri(Uri.parse(deeplinkUrl))
                .build();

        resolver = context.getContentResolver();
        channelUri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());

        // The logo, the browsable request and the programs all need a channel id, so none of them
        // run after a failed insert.
        if (channelUri == null || channelUri.equals(Uri.EMPTY)) {
            Log.e(TAG, "Insert channel failed");
            return;
        }
        channelId = ContentUris.parseId(channelUri);

        // Asks the system to make the new channel browsable on the home screen.
        TvContractCompat.requestChannelBrowsable(context, channelId);

        // The channel logo is the host app's drawable resource named "icon".
        writeChannelLogo(context, channelId, BrandedResource.getResourceIdByKey(context, "drawable", "icon"));
        populateDefaultChannelPrograms(context, channelId, playlist);
    }

    /*
    * Removes the specified program from the default channel
     */
    @WorkerThread
    void deleteProgram(Context context, long programId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = TvContractCompat.buildPreviewProgramUri(programId);
        // The count is rows removed. Less than one means no program had this id.
        int rowsDeleted = resolver.delete(uri, null, null);
        if (rowsDeleted < 1) {
            Log.e(TAG, "Delete program failed");
        }
    }

    /*
    * Loops through the list of videos to be deleted and removes them from the default channel
     */
    void unpublishPrograms(Context context, HashSet<Long> programMediaIdsToDelete) {
        // Each id is deleted with its own provider call. A failure is logged and does not stop the
        // loop.
        Iterator itr = programMediaIdsToDelete.iterator();
        while (itr.hasNext()) {
            deleteProgram(context, (long) itr.next());
        }
    }

    /**
     * This method refreshes the default channel data, if the default channel exists.
     *
     * @param context Indicates the callers context
     */
    void refreshDefaultChannelData(Context context) {
        Channel defaultChannel = getDefaultChannel(context);
        if (defaultChannel != null) {
            refreshDefaultChannelData(context, defaultChannel);
        }
    }

    /**
     * Replaces the programs of the default channel with the current playlist.
     *
     * @param context        Indicates the callers context
     * @param defaultChannel Reference to the default channel
     */
    void refreshDefaultChannelData(Context context, Channel defaultChannel) {
        String videoId;
        long programMediaId;
        long channelId = defaultChannel.getId();

        // Get all the video data.
        Playlist playlist = ChannelClipApi.getDefaultChannelPlaylist();
        // With no playlist, the existing programs are left in place rather than cleared.
        if (playlist == null) {
            return;
        }

        HashSet<Long> programMediaIds = new HashSet<>();

        // Add all the current program IDs from the TV Provider
        Uri uri = TvContractCompat.buildPreviewProgramsUriForChannel(defaultChannel.getId());
        try (Cursor cursor = context.getContentResolver().query(uri, PROGRAMS_MAP_PROJECTION, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Rows with a null internal provider id are not collected, so they survive the
                    // refresh.
                    if (!cursor.isNull(PROGRAMS_COLUMN_INTERNAL_PROVIDER_ID_INDEX)) {
                        videoId = cursor.getString(PROGRAMS_COLUMN_INTERNAL_PROVIDER_ID_INDEX);
                        programMediaId = cursor.getLong(PROGRAMS_COLUMN_ID_INDEX);
                        String videoTitle = cursor.getString(PROGRAMS_COLUMN_TITLE_INDEX);
                        programMediaIds.add(programMediaId);
                    }
                }
            }
        }

        // Delete everything, then reinsert. Every refresh gives the programs new row ids, and the
        // channel has no programs between the two steps.
        this.unpublishPrograms(context, programMediaIds);
        // Repopulate the tv provider ....
        populateDefaultChannelPrograms(context, channelId, playlist);
    }

    /**
     * Returns the second segment only for a two-segment path whose first segment equals the
     * play-video action path minus its first character. For example, with an action path of
     * "/video", the path "/video/123" yields "123". Anything else yields an empty string, as does
     * every path before a constructor has loaded the action path.
     */
    public static String decodeVideoId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        String videoId = new String();
        if ((pathSegments.size() == 2) && !mDeeplinkPlayVideoActionPath.isEmpty() && (TextUtils.equals(pathSegments.get(0), mDeeplinkPlayVideoActionPath.substring(1)))) {
            videoId = pathSegments.get(1);
        }
        return videoId;
    }

    /**
     * Appends a slash after every path segment and ignores scheme and host, so "/show/42" becomes
     * "show/42/". An empty path gives "".
     */
    public static String decodeDeeplinkIntent(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        String udlPath = "";
        for (int i = 0; i < pathSegments.size(); i ++) {
            udlPath += pathSegments.get(i) + "/";
        }
        return udlPath;
    }
}
