/*
 * Drives CYIExoPlayer through the same underscore-prefixed calls the engine makes and checks the
 * results in two ways: values returned directly, and the native callbacks the player sends back.
 * Those callbacks are read through helpers from PlayerTest. states() yields player state changes
 * as "playWhenReady state" pairs. engine() and awaitEngine() yield recorded callback lines such as
 * "nativeOnPlayerError ptr=42 message=…". Each test first calls prepare() with a served file name
 * and a format constant, then advances time with settle(). Private members of the player and of
 * ExoPlayer's notification manager are reached by reflection through field() and
 * captionsVisible().
 */
package tv.milevex.youiengine.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs, each through CYIExoPlayer as the engine calls it. */
public class PlayerJobsTest extends PlayerTest {
    @Test
    public void preparesHlsDashAndProgressiveMedia() {
        // HLS, DASH and progressive media must each report the same three-step state sequence
        // after prepare, so format handling never changes what the engine sees.
        prepare("master.m3u8", HLS);
        assertEquals(List.of("false 2", "true 5", "false 3"), states());
        assertEquals(29500, player._getVideoDuration());
        assertEquals(0, player._getWindowStart());
        assertEquals(29500, player._getWindowEnd());

        prepare("manifest.mpd", DASH);
        assertEquals(List.of("false 2", "true 5", "false 3"), states());
        assertEquals(64500, player._getVideoDuration());

        prepare("movie.mp4", OTHER);
        assertEquals(List.of("false 2", "true 5", "false 3"), states());
        assertEquals(90000, player._getWindowEnd());
    }

    @Test
    public void playsPausesSeeksStopsAndMutes() throws Exception {
        prepare("master.m3u8", HLS);
        // The result is thrown away so that later assertions only see changes caused by the calls
        // after this point.
        states();
        player._playVideo();
        settle(Duration.ofSeconds(5));
        assertEquals(List.of("true 3"), states());
        // After five seconds of play the position should be close to 5000 ms, so anything above
        // 4800 is accepted.
        assertTrue(player._getCurrentTime() > 4800);

        player._pauseVideo();
        settle(Duration.ofSeconds(2));
        assertEquals(List.of("false 3"), states());
        // The pause came at about 5000 ms, and the two further seconds must not move the position.
        assertEquals(5000, player._getCurrentTime());
        // Focus that comes back (after a short loss) leaves the paused player paused.
        ((AudioManager.OnAudioFocusChangeListener) field(CYIExoPlayer.class, null, "audioManagerListener"))
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // An empty state list proves the focus gain did not restart playback.
        settle();
        assertEquals(List.of(), states());

        player._seek(20000);
        settle(Duration.ofMillis(100));
        assertEquals(20000, player._getCurrentTime());
        player._playVideo();
        settle(Duration.ofSeconds(10));
        // The seek lands at 20000 ms, and the media is 29500 ms long. Ten seconds of play
        // therefore runs to the end, which adds the "true 4" change, and the position stops at the
        // duration.
        assertEquals(List.of("true 3", "true 4"), states());
        assertEquals(29500, player._getCurrentTime());

        player._mute(true);
        assertTrue(player._isMuted());
        player._mute(false);
        assertFalse(player._isMuted());

        stop();
        assertEquals(List.of("true 1"), states());
        // After stop, the state list holds only "true 1" and the position is back to 0.
        assertEquals(0, player._getCurrentTime());
        player._cleanup();
        settle(Duration.ofSeconds(1));
        // Once cleanup has run, settling for a second must produce no further engine callbacks.
        assertEquals(List.of(), engine());
    }

    @Test
    public void listsSelectsAndTurnsOffAudioAndCaptionTracks() throws Exception {
        prepare("master.m3u8", HLS);
        // Only two caption tracks are listed: the forced one is filtered out of the count and out
        // of the index space.
        assertEquals(2, player._getAudioTrackCount());
        assertEquals("English en", info(player._getAudioTrackInfo(0)));
        assertEquals("Français fr", info(player._getAudioTrackInfo(1)));
        // The forced track is not listed.
        assertEquals(2, player._getClosedCaptionsTrackCount());
        assertEquals("English CC en", info(player._getClosedCaptionsTrackInfo(0)));
        assertEquals("Español es", info(player._getClosedCaptionsTrackInfo(1)));

        assertTrue(player._selectAudioTrack(1));
        assertTrue(player._selectClosedCaptionsTrack(1));
        // Index 2 is past the two listed caption tracks, so selection fails. Re-selecting index 1
        // afterwards still succeeds.
        assertFalse(player._selectClosedCaptionsTrack(2));
        assertTrue(player._selectClosedCaptionsTrack(1));
        settle(Duration.ofMillis(100));
        assertEquals(1, player._getActiveAudioTrack());
        assertEquals(1, player._getActiveClosedCaptionsTrack());

        // Off, captions still show the forced track of the audio's language, and none for English.
        player._disableClosedCaptions();
        // With captions off, the forced track for French audio keeps captions visible. Switching
        // audio back to English, which has no forced track, hides them.
        assertTrue(captionsVisible());
        player._selectAudioTrack(0);
        assertFalse(captionsVisible());
    }

    @Test
    public void reportsBitratesBufferLengthAndStatistics() {
        prepare("master.m3u8", HLS);
        // 5000 kbps is the HLS stream's total, and the video format at the return from home later
        // reads 5000000 bps.
        assertTrue(engine().contains("nativeOnTotalBitrateChanged ptr=42 total=5000"));

        prepare("manifest.mpd", DASH);
        List<String> loaded = engine();
        // Video at 3000 kbps plus audio at 128 kbps gives a total of 3128.
        assertTrue(loaded.contains("nativeOnVideoBitrateChanged ptr=42 video=3000 total=3128"));
        assertTrue(loaded.contains("nativeOnAudioBitrateChanged ptr=42 audio=128 total=3128"));
        // A cap of 2000000 bps (2000 kbps) rules out the 3000 kbps video, so the player drops to
        // 1000 kbps. The total becomes 1000 + 128 = 1128.
        player._setMaxBitrate(2000000);
        settle(Duration.ofMillis(100));
        assertTrue(engine().contains("nativeOnVideoBitrateChanged ptr=42 video=1000 total=1128"));
        CYIExoPlayer.Statistics stats = player._getStatistics();
        assertEquals(1000, stats.fVideoBitrateKbps, 0.01);
        assertEquals(128, stats.fAudioBitrateKbps, 0.01);
        assertEquals(1128, stats.fTotalBitrateKbps, 0.01);
        assertEquals(50000, stats.fBufferLengthMs, 0.01);
        assertEquals(15000, stats.fMinimumBufferLengthMs, 0.01);
        assertFalse(stats.bIsLive);

        // A minimum past the maximum is refused; the next media takes the new length.
        player._setBufferLength(new CYIExoPlayer.BufferLength(60000, 50000));
        player._setBufferLength(new CYIExoPlayer.BufferLength(20000, 30000));
        // The refused pair (min 60000 > max 50000) leaves no mark. The accepted pair is stored but
        // not applied, so the current minimum stays 15000 until the next prepare.
        assertEquals(15000, player._getBufferLength().nMin);
        prepare("manifest.mpd", DASH);
        assertEquals(20000, player._getBufferLength().nMin);
        assertEquals(30000, player._getBufferLength().nMax);
        // The reported buffer length now equals the new 30000 ms maximum. The video keeps the 1000
        // kbps cap from before.
        assertEquals(30000, player._getStatistics().fBufferLengthMs, 0.01);
        assertEquals(1000, player._getStatistics().fVideoBitrateKbps, 0.01);

        // Video with no bitrate: the total stays the audio's, tick after tick.
        serve("audio.mpd", "<MPD type=\"static\" mediaPresentationDuration=\"PT10S\"><Period>"
                + "<AdaptationSet contentType=\"video\"><Representation id=\"v\" width=\"960\" height=\"540\"/></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\"><Representation id=\"a\" bandwidth=\"128000\"/></AdaptationSet>"
                + "</Period></MPD>");
        prepare("audio.mpd", DASH);
        settle(Duration.ofMillis(500));
        // A video representation without a bandwidth attribute reports -1. The total then falls
        // back to the audio's 128 kbps rather than adding the -1.
        assertEquals(-1, player._getStatistics().fVideoBitrateKbps, 0.01);
        assertEquals(128, player._getStatistics().fTotalBitrateKbps, 0.01);
    }

    @Test
    public void asksTheEngineForLicenses() throws Exception {
        // One header name with zero values is rejected before any media is prepared.
        assertThrows(IllegalArgumentException.class, () -> player._setDRMConfiguration(url("license"), "c1",
                new String[] {"X-Token"}, new String[0], 4));
        player._setDRMConfiguration(url("license"), "c1", new String[] {"X-Token", "X-Device"},
                new String[] {"abc", "tv"}, 4);
        prepare("encrypted.m3u8", HLS);
        List<String> asked = awaitEngine("nativeCustomLicenseRequest");
        assertTrue(asked.contains("nativeCustomLicenseRequest ptr=42 url=" + url("license") + " bytes=12 headers=2"));
        // The player must not reach state 3 until the engine has answered the license request.
        assertFalse(asked.toString().contains("state=3"));
        player._customLicenseRequestResponse(true, new byte[] {1, 2, 3});
        assertTrue(awaitEngine("state=3").contains("nativeOnPlayerStateChanged ptr=42 playWhenReady=false state=3"));

        player._setDRMConfiguration(url("license"), "c1", new String[0], new String[0], 3);
        prepare("encrypted.m3u8", HLS);
        awaitEngine("nativeCustomLicenseRequest");
        // A failed answer turns into a player error carrying a fixed message.
        player._customLicenseRequestResponse(false, null);
        assertTrue(awaitEngine("nativeOnPlayerError")
                .contains("nativeOnPlayerError ptr=42 message=The license request failed."));
    }

    @Test
    public void leavingTheAppPausesWithTracksOffAndReturningSeeksBackOrPreparesAgain() throws Exception {
        prepare("master.m3u8", HLS);
        player._playVideo();
        player._seek(20000);
        settle(Duration.ofSeconds(1));
        states();
        device.perform("home");
        assertEquals(List.of("false 3"), states());
        // While the app is away the video format is null, which shows video rendering is switched
        // off.
        assertNull(((SimpleExoPlayer) player.getExoPlayer()).getVideoFormat());
        long left = player._getCurrentTime();
        assertTrue(left >= 21000);
        // Moving the underlying player to 0 checks that the position is restored on return from
        // the value saved on leave, not from the player's current position.
        player.getExoPlayer().seekTo(0);
        device.perform("return");
        assertEquals(left, player._getCurrentTime());
        assertEquals(5000000, ((SimpleExoPlayer) player.getExoPlayer()).getVideoFormat().bitrate);
        // On return only two callbacks arrive: the bitrate and the video size, which are sent
        // again once video is back on.
        assertEquals(List.of("nativeOnTotalBitrateChanged ptr=42 total=5000", "nativeOnVideoSizeChanged ptr=42 size=1920x1080"),
                engine());

        // Left while waiting for its key, the player is prepared again on return.
        player._setDRMConfiguration(url("license"), "c1", new String[0], new String[0], 4);
        prepare("encrypted.m3u8", HLS);
        awaitEngine("nativeCustomLicenseRequest");
        device.perform("home");
        device.perform("return");
        // Leaving while a license request is outstanding makes the return start over. The first
        // two callbacks afterwards repeat the prepare sequence, and then a new license request
        // follows.
        List<String> again = awaitEngine("nativeCustomLicenseRequest");
        assertEquals(List.of("nativeOnPlayerStateChanged ptr=42 playWhenReady=false state=2",
                "nativeOnPlayerStateChanged ptr=42 playWhenReady=true state=5"), again.subList(0, 2));
        player._customLicenseRequestResponse(true, new byte[] {1});
        assertTrue(awaitEngine("state=3").contains("nativeOnPlayerStateChanged ptr=42 playWhenReady=false state=3"));
    }

    @Test
    public void playsInTheBackgroundWithANotificationAndTheForegroundService() throws Exception {
        // The system binds the service the manifest declares.
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<CYIExoPlayerForegroundService> service =
                Robolectric.buildService(CYIExoPlayerForegroundService.class).create();
        // Robolectric is told to hand this service's binder to any bindService call for the
        // service's component, so the player can connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, CYIExoPlayerForegroundService.class), service.get().onBind(null));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ShadowService foreground = shadowOf(service.get());

        player._enableBackgroundPlayback(true);
        player._setMetadata("Pilot", "Home Town", "");
        prepare("master.m3u8", HLS);
        player._playVideo();
        settle();
        // Notification id 1 is the one the player's notification manager posts. The foreground
        // service reuses the same content.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Pilot", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home Town", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pilot", foreground.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(foreground.isForegroundStopped());

        player._pauseVideo();
        settle();
        // Pausing takes the service out of the foreground, and playing again puts it back.
        assertTrue(foreground.isForegroundStopped());
        player._playVideo();
        settle();
        assertFalse(foreground.isForegroundStopped());

        // Leaving the app, it goes on playing in the foreground service.
        long left = player._getCurrentTime();
        states();
        device.perform("home");
        settle(Duration.ofSeconds(2));
        // The position advances by at least the two settled seconds while the app is away, so
        // playback continued in the background.
        assertTrue(player._getCurrentTime() >= left + 2000);
        assertFalse(foreground.isForegroundStopped());
        device.perform("return");
        // No state change arrives on return, because playback never paused.
        assertEquals(List.of(), states());

        stop();
        assertNull(shadowOf(notifications).getNotification(1));
        // Stopping removes the notification and unbinds from the service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        // Turned on while a video already plays, the service enters the foreground once bound.
        player._enableBackgroundPlayback(false);
        prepare("master.m3u8", HLS);
        player._playVideo();
        settle();
        player._setMetadata("Part Two", "Home Town", "");
        player._enableBackgroundPlayback(true);
        settle();
        // Background playback turned on mid-play must still post the metadata that was set just
        // before.
        assertEquals("Part Two", foreground.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The user dismisses the notification (it is not ongoing while paused): the player is detached.
        player._pauseVideo();
        settle();
        // The listener is taken from the nested ExoPlayer PlayerNotificationManager and called
        // directly, as a user swipe would trigger it.
        Object notification = field(CYIExoPlayerNotificationManager.class,
                field(CYIExoPlayer.class, player, "notificationManager"), "mPlayerNotificationManager");
        ((PlayerNotificationManager.NotificationListener) field(PlayerNotificationManager.class, notification,
                "notificationListener")).onNotificationCancelled(1, true);
        settle();
        // Once the notification is dismissed, the notification manager holds no player.
        assertNull(field(PlayerNotificationManager.class, notification, "player"));
        service.destroy();
    }

    @Test
    public void reportsMediaThatCannotLoad() {
        prepare("missing.m3u8", HLS);
        // A 404 is reported as an error, and the player then falls back to state 1.
        assertEquals(List.of("nativeOnPlayerStateChanged ptr=42 playWhenReady=false state=2",
                "nativeOnPlayerStateChanged ptr=42 playWhenReady=true state=5",
                "nativeOnPlayerError ptr=42 message=Response code: 404",
                "nativeOnPlayerStateChanged ptr=42 playWhenReady=false state=1"), engine());
        serve("page.html", "<html></html>");
        prepare("page.html", HLS);
        // An HTML page served as HLS fails ExoPlayer's playlist header check, and that message is
        // passed through.
        assertTrue(engine().contains("nativeOnPlayerError ptr=42 message=Input does not start with the #EXTM3U header."));
    }

    private static String info(CYIExoPlayer.TrackInfo info) {
        return info.name + " " + info.language;
    }

    /**
     * A null owner reads a static field, as done for the audio focus listener.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private boolean captionsVisible() throws Exception {
        // Reads the player's private caption flag directly, since no accessor for it is used here.
        Field visible = CYIExoPlayer.class.getDeclaredField("closedCaptionsVisible");
        visible.setAccessible(true);
        return visible.getBoolean(player);
    }
}
