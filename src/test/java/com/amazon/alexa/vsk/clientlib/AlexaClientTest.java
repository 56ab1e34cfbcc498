package com.amazon.alexa.vsk.clientlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library as Alexa.java calls it, against the loopback Alexa server: the library's cached
 * endpoint points at that server. Each test class runs in a JVM of its own (the library's state is
 * static), so each has one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlexaClientTest {
    static final String SKILL_ID = "amzn1.ask.skill.test";
    static final String REGISTRATION_ID = "amzn1.adm-registration.v3.test";
    static final String ANDROID_ID = "a1b2c3d4";
    static final List<String> INTERFACES =
            Arrays.asList("Alexa.RemoteVideoPlayer", "Alexa.PlaybackController", "Alexa.SeekController");
    static final String DISCOVERY = "Discover.Response";
    static final String STATUS = "ChangeReport";

    private static final Duration STEP = Duration.ofMillis(200);

    final Application application = RuntimeEnvironment.getApplication();
    final AlexaClientManager manager = AlexaClientManager.getSharedInstance();
    AlexaServer server;

    @Before
    public void startServer() throws Exception {
        server = new AlexaServer();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        new AlexaApiEndpoint(server.url(), -1, System.currentTimeMillis()).writeToSharedPreference(
                application.getSharedPreferences(AlexaClientManager.CLIENT_LIBRARY_PREFERENCES, Context.MODE_PRIVATE));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Initialize, the down channel ready and Alexa enabled, as the app does; then the app comes to the foreground. */
    void startInForeground() {
        manager.initialize(application, SKILL_ID, "live", INTERFACES);
        manager.setDownChannelReady(true, REGISTRATION_ID);
        manager.setAlexaEnabled(true);
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device clock moves on, step by step, for at most that long, until the server has had
     * that many events; returns the events. After each event the clock stands still a while, so
     * the library has handled the answer (and set its retry) before time moves on.
     */
    List<AlexaServer.Event> await(int events, Duration most) throws InterruptedException {
        int seen = server.events().size();
        for (Duration passed = Duration.ZERO; passed.compareTo(most) < 0 && seen < events; passed = passed.plus(STEP)) {
            // The library keeps to threads of its own; the main looper has nothing of it to run.
            ShadowSystemClock.advanceBy(STEP);
            Thread.sleep(10);
            if (server.events().size() > seen) {
                seen = server.events().size();
                Thread.sleep(300);
            }
        }
        return server.events();
    }

    static List<String> names(List<AlexaServer.Event> events) {
        return events.stream().map(event -> event.name).collect(Collectors.toList());
    }
}
