/*
 * Tests the home screen channel through Device, with the feed read from a temp file that the
 * "feed" command names. Initialising the bridge creates the channel, asks for it to be browsable,
 * schedules a repeating job and inserts one program for each feed entry of a listed type; "job"
 * runs the refresh and "tv" lists the channel and its programs. Other tests cover deep links from
 * a clicked program, cursor closing in getDefaultChannel, Clip parceling and the deep-link
 * decoders.
 */
package com.prinoza.androidtv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Parcel;

import com.android.providers.tv.TvProvider;

import com.prinoza.DeviceTest;
import com.prinoza.androidtv.home_screen_channel.ChannelTvProvider;
import com.prinoza.androidtv.home_screen_channel.Clip;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home screen channel: feed, channel, programs, scheduled refresh and a clicked program. */
public class HomeScreenChannelTest extends DeviceTest {
    /**
     * Five entries of five types; only episode, show, movie and special become programs, so the
     * article is left out. The episode carries a series id that its deep link uses.
     */
    private static final String FEED = "{\"list\":["
            + "{\"doc\":{\"feature_type\":\"episode\",\"id\":\"e1\",\"program_title\":\"Pilot\",\"series_id\":\"s7\",\"main_image\":{\"sizes\":{\"medium\":\"http://i/e1.jpg\"}}}},"
            + "{\"doc\":{\"feature_type\":\"show\",\"id\":\"s8\",\"program_title\":\"Show\",\"main_image\":{\"sizes\":{\"medium\":\"http://i/s8.jpg\"}}}},"
            + "{\"doc\":{\"feature_type\":\"movie\",\"id\":\"m5\",\"program_title\":\"Movie\",\"main_image\":{\"sizes\":{\"medium\":\"http://i/m5.jpg\"}}}},"
            + "{\"doc\":{\"feature_type\":\"special\",\"id\":\"x9\",\"program_title\":\"Special\",\"main_image\":{\"sizes\":{\"medium\":\"http://i/x9.jpg\"}}}},"
            + "{\"doc\":{\"feature_type\":\"article\",\"id\":\"a1\",\"program_title\":\"Article\",\"main_image\":{\"sizes\":{\"medium\":\"x\"}}}}]}";

    /**
     * Writes the body to a temp file that is deleted on exit, then points the feed command at it.
     */
    private void serve(String body) throws Exception {
        File feed = File.createTempFile("feed", ".json");
        feed.deleteOnExit();
        Files.writeString(feed.toPath(), body);
        device.perform("feed " + feed);
    }

    @Test
    public void firstRunCreatesTheChannelWithAProgramPerListedEntry() throws Exception {
        serve(FEED);
        List<String> registered = device.perform("js InitNativeBridgeEventName");
        assertTrue(registered.contains("request browsable: channel 1"));
        // The job repeats every 900000 ms, which is 15 minutes.
        assertTrue(registered.contains("schedule job: id=1 service=com.prinoza.androidtv.home_screen_channel.JobSchedulerService every 900000 ms"));
        List<String> tv = device.perform("tv");
        assertTrue(tv.get(0).startsWith("channel 1 \"Featured\" browsable=1 link=prinoza://launch/start logo="));
        // The logo has been written, so its byte count is not zero.
        assertTrue(!tv.get(0).endsWith("logo=0 bytes"));
        // Weights count down from the number of programs, 4 for the first and 1 for the fourth, so
        // the feed's order is kept; the episode link holds its series id and then its own id, the
        // others only their id.
        assertEquals(List.of(
                "  program \"Pilot\" weight=4 poster=http://i/e1.jpg intent=prinoza://launch/episode/s7/e1",
                "  program \"Show\" weight=3 poster=http://i/s8.jpg intent=prinoza://launch/show/s8",
                "  program \"Movie\" weight=2 poster=http://i/m5.jpg intent=prinoza://launch/movie/m5",
                "  program \"Special\" weight=1 poster=http://i/x9.jpg intent=prinoza://launch/special/x9"),
                tv.subList(1, tv.size()));
    }

    @Test
    public void theJobReplacesTheProgramsAndKeepsRowsWithoutAnInternalId() throws Exception {
        serve(FEED);
        device.perform("js InitNativeBridgeEventName");
        ContentValues own = new ContentValues();
        own.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, 1);
        own.put(TvContract.PreviewPrograms.COLUMN_TITLE, "Kept");
        // A row inserted directly, with no internal id, which the refresh must leave alone.
        device.activity().getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, own);

        serve("{\"list\":[{\"doc\":{\"feature_type\":\"show\",\"id\":\"s9\",\"program_title\":\"New\",\"main_image\":{\"sizes\":{\"medium\":\"http://i/s9.jpg\"}}}}]}");
        // The job removes the programs it had inserted and adds the new feed's single program with
        // weight 1, while the hand-made row stays, giving the channel line and two programs.
        device.perform("job");
        List<String> tv = device.perform("tv");
        assertEquals(3, tv.size());
        assertTrue(tv.get(0).startsWith("channel 1 "));
        assertTrue(tv.get(1).startsWith("  program \"Kept\""));
        assertEquals("  program \"New\" weight=1 poster=http://i/s9.jpg intent=prinoza://launch/show/s9", tv.get(2));
    }

    @Test
    public void anUnreachableOrBrokenFeedInsertsNothing() throws Exception {
        // The feed is unreachable at init and invalid JSON at the job; neither inserts anything,
        // and "tv" lists nothing at all, not even a channel.
        device.perform("feed off");
        device.perform("js InitNativeBridgeEventName");
        serve("not json");
        device.perform("job");
        assertEquals(List.of(), device.perform("tv"));
    }

    @Test
    public void aClickedProgramOpensTheAppsDeepLink() {
        List<String> opened = device.perform("open prinoza://launch/episode/s7/e1");
        assertEquals(List.of("open com.prinoza.androidtv.home_screen_channel.RecommendationReceiverActivity",
                "finished com.prinoza.androidtv.home_screen_channel.RecommendationReceiverActivity",
                "start activity: prinozatv://udl/show/s7/e1/", "engine: incomingUrl prinozatv://udl/show/s7/e1/"), opened);
        // A prinozatv link goes straight to the app activity, and no receiver activity is logged.
        assertEquals(List.of("open com.prinoza.androidtv.AndroidTV_AppActivity", "engine: incomingUrl prinozatv://udl/movie/m5/"),
                device.perform("open prinozatv://udl/movie/m5/"));
        // With the app activity finished, a link launches it anew, and the engine gets the link
        // both as firstLaunchUrl and as incomingUrl.
        device.perform("finish");
        List<String> started = device.perform("open prinoza://launch/show/s8");
        assertEquals(List.of("start activity: prinozatv://udl/show/s8/", "launch com.prinoza.androidtv.AndroidTV_AppActivity"),
                started.subList(2, 4));
        assertTrue(started.containsAll(List.of("engine: firstLaunchUrl prinozatv://udl/show/s8/",
                "engine: incomingUrl prinozatv://udl/show/s8/")));
    }

    /** The device's TV provider, keeping the last cursor it handed out. */
    public static class WatchedTvProvider extends TvProvider {
        /**
         * Static, so the test can read the cursor of the latest query after the resolver has
         * called the provider.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return last = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void findingTheChannelClosesTheCursor() {
        // Registers the watching provider under the TV authority, so ChannelTvProvider's queries
        // pass through it.
        Robolectric.setupContentProvider(WatchedTvProvider.class, TvContract.AUTHORITY);
        ChannelTvProvider provider = new ChannelTvProvider(device.activity());
        // With no channel the result is null, and the cursor must still be closed on that path;
        // once a channel is inserted it is found, and the cursor is closed again.
        assertNull(provider.getDefaultChannel(device.activity()));
        assertTrue(WatchedTvProvider.last.isClosed());
        ContentValues channel = new ContentValues();
        channel.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Featured");
        device.activity().getContentResolver().insert(TvContract.Channels.CONTENT_URI, channel);
        assertNotNull(provider.getDefaultChannel(device.activity()));
        assertTrue(WatchedTvProvider.last.isClosed());
    }

    @Test
    public void aClipKeepsItsAspectRatioThroughAParcel() throws Exception {
        // The constructor is looked up by its exact twelve parameter types and opened by
        // reflection; the last int is read back as the aspect ratio.
        Constructor<Clip> make = Clip.class.getDeclaredConstructor(String.class, String.class, String.class, String.class,
                String.class, String.class, boolean.class, String.class, String.class, String.class, String.class, int.class);
        make.setAccessible(true);
        Parcel parcel = Parcel.obtain();
        make.newInstance("Show", "", null, "http://i/s8.jpg", null, null, false, "show", "", "s8", "1", 3).writeToParcel(parcel, 0);
        // Rewinds the parcel, so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Clip clip = (Clip) Clip.CREATOR.createFromParcel(parcel);
        assertEquals("s8", clip.getClipId());
        assertEquals(3, clip.getAspectRatio());
    }

    @Test
    public void decodesNoVideoIdBeforeTheActionPathIsLoaded() throws Exception {
        // With the static action path field cleared to "", decodeVideoId finds no video id even in
        // a video link.
        Field path = ChannelTvProvider.class.getDeclaredField("mDeeplinkPlayVideoActionPath");
        path.setAccessible(true);
        path.set(null, "");
        assertEquals("", ChannelTvProvider.decodeVideoId(Uri.parse("prinoza://launch/video/123")));
    }

    @Test
    public void decodesDeepLinkPaths() {
        // Building a ChannelTvProvider loads the static action path that the decoders read.
        new ChannelTvProvider(device.activity());
        assertEquals("123", ChannelTvProvider.decodeVideoId(Uri.parse("prinoza://launch/video/123")));
        // Only a single segment after video is accepted: video/123 gives 123, while video/1/2 and
        // a show link give "".
        assertEquals("", ChannelTvProvider.decodeVideoId(Uri.parse("prinoza://launch/video/1/2")));
        assertEquals("", ChannelTvProvider.decodeVideoId(Uri.parse("prinoza://launch/show/123")));
        // decodeDeeplinkIntent keeps the path and adds a trailing slash, so show/42 gives
        // show/42/, and a link with no path gives "".
        assertEquals("show/42/", ChannelTvProvider.decodeDeeplinkIntent(Uri.parse("prinoza://launch/show/42")));
        assertEquals("", ChannelTvProvider.decodeDeeplinkIntent(Uri.parse("prinoza://launch")));
    }
}
