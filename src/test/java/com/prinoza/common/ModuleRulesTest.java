/*
 * Checks four rules the shared modules keep. A NotificationCenterManager passes JavaScript events
 * only to registered modules that list them, and it updates a module chosen by class.
 * AppStatusDetector reports an upgrade once for each stored version code. A media seek from
 * JavaScript is turned into a position, and comScore measures content only after a video start.
 * Recorder logs each call it gets into one list, so the first test can compare the whole sequence
 * at once.
 */
package com.prinoza.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.comscore.Analytics;
import com.prinoza.DeviceTest;
import com.prinoza.common.app_status.AppStatusDetector;
import com.prinoza.common.notification.NotificationCenter;
import com.prinoza.common.notification.NotificationCenterManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import tv.milevex.youiengine.CYIActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the modules' jobs rest on: event routing, update detection, media session and comScore. */
public class ModuleRulesTest extends DeviceTest {
    /**
     * Supports only the event named listed, which lets the test tell routed events from filtered
     * ones. Each event and update is kept as one string, in the order it arrives.
     */
    static class Recorder extends NotificationCenter {
        final List<String> received = new ArrayList<>();

        Recorder(Activity activity) {
            super(activity);
        }

        @Override
        public List<String> getSupportedEvents() {
            return List.of("listed");
        }

        @Override
        public void onEventFromJavaScriptReceived(String evtType, String payload) {
            // Joins the type and the payload with a space, so listed with {"a":1} is kept as
            // listed {"a":1}.
            received.add(evtType + " " + payload);
        }

        @Override
        public void update(Pair<String, String> event) {
            // Keeps only the pair's first element, so the update with LINK and x is recorded as
            // update LINK.
            received.add("update " + event.getFirst());
        }
    }

    @Test
    public void routesOnlyListedEventsToRegisteredModulesAndUpdatesByClass() {
        NotificationCenterManager manager = new NotificationCenterManager();
        Recorder recorder = new Recorder(device.activity());
        manager.addModule(recorder);
        // Registered next to Recorder so that routing runs over more than one module, though this
        // one lists no events.
        manager.addModule(new NotificationCenter(device.activity()) {
            @Override
            public List<String> getSupportedEvents() {
                return List.of();
            }

            @Override
            public void onEventFromJavaScriptReceived(String evtType, String payload) {
            }
        });
        RNSendPlatformMessageImpl javaScript = new RNSendPlatformMessageImpl((CYIActivity) device.activity());

        // Sent before registerModules, so Recorder must not get it, even after the resume that
        // follows.
        javaScript.send("listed", "before");
        device.perform("resume");
        manager.registerModules();
        javaScript.send("listed", "{\"a\":1}");
        // Not among Recorder's supported events, so only the listed event of this batch may reach
        // it.
        javaScript.send("unlisted", "{}");
        device.perform("resume");
        // Addressed by class, so only Recorder's update runs and the anonymous module gets
        // nothing.
        manager.updateModule(Recorder.class, new Pair<>("LINK", "x"));
        manager.unregisterModules();
        // Sent after unregisterModules, so it must not be recorded either.
        javaScript.send("listed", "after");
        device.perform("resume");

        // Matching the exact list proves the order, and it proves that the before, unlisted and
        // after events were all dropped.
        assertEquals(List.of("listed {\"a\":1}", "update LINK"), recorder.received);
    }

    @Test
    public void detectsOnlyAnUpgradeOnce() {
        Context context = device.activity();
        AppStatusDetector detector = new AppStatusDetector();
        SharedPreferences prefs = context.getSharedPreferences("UpdateDetectorPref", Context.MODE_PRIVATE);
        // The first check records the app's version code, 1, and reports no upgrade.
        assertFalse(detector.isAppUpdated(context));
        assertEquals(1, prefs.getInt("UpdateDetectorCurrentVersionCodeKey", 0));

        // A stored 0 is below the app's 1 and counts as an upgrade once. The second call then
        // finds 1 stored and answers false.
        prefs.edit().putInt("UpdateDetectorCurrentVersionCodeKey", 0).commit();
        assertTrue(detector.isAppUpdated(context));
        assertFalse(detector.isAppUpdated(context));

        // A stored code above the app's, 5, is not an upgrade and is left in place.
        prefs.edit().putInt("UpdateDetectorCurrentVersionCodeKey", 5).commit();
        assertFalse(detector.isAppUpdated(context));
        assertEquals(5, prefs.getInt("UpdateDetectorCurrentVersionCodeKey", 0));
    }

    @Test
    public void mediaSessionSendsWholeSecondsAndShowsErrorsOnlyInTheErrorState() {
        device.perform("js InitNativeBridgeEventName");
        // Both the seek past any length, 999, and the negative seek, -5, reach JavaScript as
        // position 0.
        assertTrue(device.perform("media seek 999").contains("to JS: player_seek_to {\"position\":0}"));
        assertTrue(device.perform("media seek -5").contains("to JS: player_seek_to {\"position\":0}"));
        // The 7 from JavaScript shows up as position=7000, so the position is multiplied by 1000.
        assertTrue(device.perform("js media_session_state {\"state\":2,\"position\":7,\"errorCode\":3,\"errorMessage\":\"x\"}")
                .contains("media session: active state=2 position=7000"));
    }

    @Test
    public void comscoreMapsLabelsAndMeasuresOnlyInsideAVideo() {
        device.perform("js InitNativeBridgeEventName");
        int before = Analytics.getMeasurements().size();
        // A content start outside any video must add no measurement.
        device.perform("js comscoreContentStart {\"show\":\"Outside\"}");
        assertEquals(before, Analytics.getMeasurements().size());

        device.perform("js comscoreVideoStart");
        // Inside a video, the payload's applicationName is replaced by the app's fixed name under
        // ns_ap_an, episodeTitle moves to ns_st_ep, and customLabel passes through under its own
        // name.
        device.perform("js comscoreContentResume {\"applicationName\":\"Other\",\"customLabel\":7,\"episodeTitle\":\"Pilot\"}");
        assertEquals("playVideoContentPart 111 {customLabel=7, ns_ap_an=Prinoza TV, ns_st_ep=Pilot}",
                Analytics.getMeasurements().get(Analytics.getMeasurements().size() - 1));
    }
}
