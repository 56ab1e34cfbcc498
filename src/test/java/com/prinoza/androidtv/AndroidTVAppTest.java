/*
 * Drives the Android TV program through Device: each perform call sends one command and returns
 * the lines it logged, such as messages to JavaScript, started activities and engine calls. The
 * tests cover the engine's start, the gate that holds JavaScript calls until the native bridge is
 * initialised, app status, TalkBack, the media session and comScore measurement. Most tests call
 * init first, because modules answer JavaScript only after InitNativeBridgeEventName.
 */
package com.prinoza.androidtv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.comscore.Analytics;
import com.prinoza.DeviceTest;

import org.junit.Test;

import java.util.List;

import io.sentry.Sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Android TV program's jobs, from its start through its own activity, Initializer and modules. */
public class AndroidTVAppTest extends DeviceTest {
    /**
     * Returns what initialising the bridge logged, which includes the TalkBack state sent at that
     * moment.
     */
    private List<String> init() {
        return device.perform("js InitNativeBridgeEventName");
    }

    @Test
    public void startsTheEngineAndSentry() {
        assertTrue(device.activity() instanceof AndroidTV_AppActivity);
        // containsAll checks only that each engine lifecycle call was logged, not their order.
        assertTrue(device.launch().containsAll(List.of("engine: onCreate 35 1.0", "engine: onStart",
                "engine: onResume", "engine: surfaceCreated")));
        assertNotNull(Sentry.getStoredClient());
    }

    @Test
    public void modulesHearJavaScriptOnlyAfterTheBridgeInitialises() {
        // Before init the module ignores the call and nothing is logged.
        assertEquals(List.of(), device.perform("js app_status_detector_get_version"));
        init();
        assertTrue(device.perform("js app_status_detector_get_version")
                .contains("to JS: app_version_status {\"appVersionName\":\"1.0\",\"appVersionCode\":1}"));
        // An event that no module lists is dropped without a log line, even after init.
        assertEquals(List.of(), device.perform("js no_module_lists_this {}"));
    }

    @Test
    public void reportsAppStatus() {
        init();
        assertTrue(device.perform("js app_status_detector_init").contains("to JS: app_update_status {\"appUpdateStatus\":false}"));
    }

    @Test
    public void reportsTalkBackAndOpensItsSettings() {
        // Touch exploration starts off, so init reports TalkBack as disabled.
        assertTrue(init().contains("to JS: accessibility_talk_back_disabled {}"));
        shadowOf((AccessibilityManager) device.activity().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setTouchExplorationEnabled(true);
        // Once touch exploration is on, the change is reported when the activity resumes.
        assertTrue(device.perform("resume").contains("to JS: accessibility_talk_back_enabled {}"));
        List<String> opened = device.perform("js accessibility_talk_back_open_settings");
        // Two lines are logged: the first with the generic accessibility settings action, the
        // second with the TV settings component.
        assertTrue(opened.get(0).contains("action=android.settings.ACCESSIBILITY_SETTINGS"));
        assertTrue(opened.get(1).contains("component=com.android.tv.settings/.system.AccessibilityActivity"));
    }

    @Test
    public void opensTheGenericSettingsOnADeviceWithoutTheTvSettings() {
        init();
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(device.activity().getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(device.activity().getPackageManager()).addIntentFilterForActivity(settings, filter);
        // With checkActivities on, Robolectric fails startActivity for intents no registered
        // activity resolves, so only the generic settings activity added above is started, and one
        // line is logged.
        shadowOf(device.activity().getApplication()).checkActivities(true);
        assertEquals(List.of("start activity: #Intent;action=android.settings.ACCESSIBILITY_SETTINGS;end"),
                device.perform("js accessibility_talk_back_open_settings"));
    }

    @Test
    public void mediaSessionFollowsThePlayerAndSendsTransportCommands() {
        init();
        // Positions come from JavaScript in seconds and the session holds milliseconds: 42 becomes
        // 42000.
        assertTrue(device.perform("js media_session_state {\"state\":3,\"position\":42}")
                .contains("media session: active state=3 position=42000"));
        // When errorCode and errorMessage are sent, they appear after the position on the
        // session's line.
        assertTrue(device.perform("js media_session_state {\"state\":7,\"position\":3,\"errorCode\":1,\"errorMessage\":\"Decoder failed\"}")
                .contains("media session: active state=7 position=3000 error=1 Decoder failed"));
        // A seek to 5500 ms reaches JavaScript as 5 s; the fraction of a second is dropped.
        assertTrue(device.perform("media seek 5500").contains("to JS: player_seek_to {\"position\":5}"));
        assertTrue(device.perform("media play").contains("to JS: player_play {\"position\":0}"));
        assertTrue(device.perform("media pause").contains("to JS: player_pause {\"position\":0}"));
        assertTrue(device.perform("media stop").contains("to JS: player_stop {\"position\":0}"));
        assertTrue(device.perform("media next").contains("to JS: player_skip_to_next {\"position\":0}"));
        assertTrue(device.perform("media previous").contains("to JS: player_skip_to_previous {\"position\":0}"));
        // Deactivating releases the session; activating again and sending a state make it active
        // once more, and transport commands reach JavaScript again.
        assertTrue(device.perform("js media_session_deactivate").contains("media session: released"));
        device.perform("js media_session_activate");
        assertTrue(device.perform("js media_session_state {\"state\":3,\"position\":7}")
                .contains("media session: active state=3 position=7000"));
        assertTrue(device.perform("media play").contains("to JS: player_play {\"position\":0}"));
    }

    @Test
    public void comscoreMeasuresAdsAndContent() {
        init();
        // comscoreInit starts Analytics with the publisher values it is given.
        device.perform("js comscoreInit {\"_publisherSecret\":\"secret\",\"_publisherId\":\"1234567\"}");
        assertTrue(Analytics.isStarted());
        device.perform("js comscoreVideoStart");
        // The pod index picks the code: "0" gives 211 and "2" gives 212; clipLength shows up as
        // ns_st_cl only when it is sent.
        device.perform("js comscoreAdStart {\"videoAdPodIndex\":\"0\",\"clipLength\":\"30000\"}");
        device.perform("js comscoreAdStart {\"videoAdPodIndex\":\"2\"}");
        // completeEpisodeFlag "1" gives 112 and "0" gives 111, and it is passed on as ns_st_ce.
        device.perform("js comscoreContentStart {\"show\":\"Home Town\",\"completeEpisodeFlag\":\"1\"}");
        device.perform("js comscoreContentStart {\"show\":\"Home Town\",\"completeEpisodeFlag\":\"0\"}");
        device.perform("js comscoreContentPause");
        device.perform("js comscoreVideoEnd");
        List<String> measured = Analytics.getMeasurements();
        // Only the last six measurements are compared, so anything measured before these calls
        // doesn't matter; the pause and the video end each log a stop.
        List<String> last = measured.subList(measured.size() - 6, measured.size());
        assertEquals(List.of(
                "playVideoAdvertisement 211 {ns_ap_an=Prinoza TV, ns_st_cl=30000}",
                "playVideoAdvertisement 212 {ns_ap_an=Prinoza TV}",
                "playVideoContentPart 112 {c4=Home Town, ns_ap_an=Prinoza TV, ns_st_ce=1}",
                "playVideoContentPart 111 {c4=Home Town, ns_ap_an=Prinoza TV, ns_st_ce=0}",
                "stop", "stop"), last);
    }
}
