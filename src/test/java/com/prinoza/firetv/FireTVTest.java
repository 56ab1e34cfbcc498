package com.prinoza.firetv;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import host.Device;
import host.SystemBranch;
import host.SystemMediaSessions;
import host.SystemTv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The Fire TV device, for each test; a test starts the program with its own first lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.class, SystemTv.class, SystemBranch.class}, instrumentedPackages = "io.branch.referral")
public abstract class FireTVTest {
    protected Device device;
    /** What the app did from its start (its Application) up to the first line. */
    protected List<String> applicationStart;

    @Before
    public void start() throws Exception {
        // A new app process: no receiver of an earlier test's activities is left to answer.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        device = new Device();
        applicationStart = device.perform("serve mvpd_config_url example-mvpd-config.json");
    }

    @After
    public void finish() {
        device.finish();
    }
}
