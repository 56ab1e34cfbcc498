package tv.milevex.youiengine.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.getActiveTrack;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.getIndexOfRenderer;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.getTrackCount;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.getTrackInfo;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.resetCurrentlySelectedTrackList;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.selectForcedTrack;
import static tv.milevex.youiengine.player.CYIExoPlayerUtils.selectTrack;

/** The rules the player rests on: track lookups and selection, the state mapping, the DRM scheme choice. */
public class PlayerRulesTest extends PlayerTest {
    @Test
    public void tracksAreLookedUpAndSelectedByTypeAmongTheUnforcedOnes() throws Exception {
        prepare("master.m3u8", HLS);
        ExoPlayer exo = (ExoPlayer) player.getExoPlayer();
        Field field = CYIExoPlayer.class.getDeclaredField("trackSelector");
        field.setAccessible(true);
        DefaultTrackSelector selector = (DefaultTrackSelector) field.get(player);

        // Renderers come video, audio, text: the text renderer's index is not its type.
        assertEquals(0, getIndexOfRenderer(exo, C.TRACK_TYPE_VIDEO));
        assertEquals(1, getIndexOfRenderer(exo, C.TRACK_TYPE_AUDIO));
        assertEquals(2, getIndexOfRenderer(exo, C.TRACK_TYPE_TEXT));
        assertEquals(-1, getIndexOfRenderer(exo, C.TRACK_TYPE_DEFAULT));

        assertEquals(2, getTrackCount(exo, selector, C.TRACK_TYPE_TEXT));
        assertEquals("Español", getTrackInfo(exo, selector, C.TRACK_TYPE_TEXT, 1).name);
        assertEquals("", getTrackInfo(exo, selector, C.TRACK_TYPE_TEXT, 2).name);
        assertEquals(0, getTrackCount(null, selector, C.TRACK_TYPE_TEXT));

        resetCurrentlySelectedTrackList();
        assertEquals(0, getActiveTrack(exo, selector, C.TRACK_TYPE_TEXT));
        assertTrue(selectTrack(exo, selector, C.TRACK_TYPE_TEXT, 1));
        assertEquals(1, getActiveTrack(exo, selector, C.TRACK_TYPE_TEXT));
        assertFalse(selectTrack(exo, selector, C.TRACK_TYPE_TEXT, 2));
        assertEquals(1, getActiveTrack(exo, selector, C.TRACK_TYPE_TEXT));
        assertEquals(-1, getActiveTrack(exo, selector, C.TRACK_TYPE_METADATA));

        StringBuilder language = new StringBuilder("old");
        assertTrue(selectTrack(exo, selector, C.TRACK_TYPE_AUDIO, 1, language));
        assertEquals("fr", language.toString());
        assertFalse(selectTrack(exo, selector, C.TRACK_TYPE_AUDIO, 2, language));
        assertEquals("", language.toString());

        // A forced track is chosen by language; no language takes any.
        assertTrue(selectForcedTrack(exo, selector, C.TRACK_TYPE_TEXT, "fr"));
        assertFalse(selectForcedTrack(exo, selector, C.TRACK_TYPE_TEXT, "en"));
        assertTrue(selectForcedTrack(exo, selector, C.TRACK_TYPE_TEXT, ""));

        // A forced track that is also the default is still forced: not listed, chosen as forced.
        serve("default.m3u8", new String(Files.readAllBytes(Paths.get("example-media/master.m3u8")),
                StandardCharsets.UTF_8).replace("FORCED=YES", "DEFAULT=YES,FORCED=YES"));
        prepare("default.m3u8", HLS);
        exo = (ExoPlayer) player.getExoPlayer();
        selector = (DefaultTrackSelector) field.get(player);
        assertEquals(2, getTrackCount(exo, selector, C.TRACK_TYPE_TEXT));
        assertTrue(selectForcedTrack(exo, selector, C.TRACK_TYPE_TEXT, "fr"));
    }

    @Test
    public void theEngineGetsThePlayerStatesWithFiveForPreparing() throws Exception {
        serve("short.m3u8", "#EXTM3U\n#EXTINF:2.0,\na.ts\n#EXT-X-ENDLIST\n");
        prepare("short.m3u8", HLS);
        player._playVideo();
        settle(Duration.ofSeconds(3));
        player._seek(1000);
        settle();
        stop();
        prepare("missing.m3u8", HLS);
        assertEquals(List.of("false 2", "true 5", "false 3", "true 3", "true 4", "true 3", "true 1",
                "false 2", "true 5", "false 1"), states());
    }

    @Test
    public void drmSchemesMapToKeySystemsAndOthersAreReported() throws Exception {
        Class<?> schemes = Class.forName("tv.milevex.youiengine.player.CYIExoPlayer$DRMScheme");
        Method toUuid = CYIExoPlayer.class.getMethod("DRMSchemeToUUID", schemes);
        List<Object> uuids = new ArrayList<>();
        for (Object scheme : schemes.getEnumConstants()) {
            uuids.add(toUuid.invoke(null, scheme));
        }
        assertEquals(Arrays.asList(null, null, C.PLAYREADY_UUID, C.WIDEVINE_UUID, C.WIDEVINE_UUID), uuids);
        assertFalse(player._supportsDRMScheme(0));
        assertFalse(player._supportsDRMScheme(1));

        // None and FairPlay build no session manager: encrypted media cannot play.
        for (int scheme : new int[] {0, 1}) {
            player._setDRMConfiguration(url("license"), "c1", new String[0], new String[0], scheme);
            prepare("encrypted.m3u8", HLS);
            assertTrue(engine().contains("nativeOnPlayerError ptr=42 message=Media requires a DrmSessionManager"));
        }
        for (int scheme : new int[] {2, 3, 4}) {
            player._setDRMConfiguration(url("license"), "c1", new String[0], new String[0], scheme);
            prepare("encrypted.m3u8", HLS);
            assertTrue(awaitEngine("nativeCustomLicenseRequest").contains(
                    "nativeCustomLicenseRequest ptr=42 url=" + url("license") + " bytes=12 headers=0"));
            player._customLicenseRequestResponse(true, new byte[1]);
            assertTrue(awaitEngine("state=3").toString().contains("state=3"));
        }
    }
}
