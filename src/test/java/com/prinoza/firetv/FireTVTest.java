package com.prinoza.firetv;

import host.Device;
import host.SystemBranch;
import host.SystemMediaSessions;
import host.SystemTv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Fire TV device, for each test; a test starts the program with its own first lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.class, SystemTv.class, SystemBranch.class}, instrumentedPackages = "io.branch.referral")
public abstract class FireTVTest {
    protected Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.perform("serve mvpd_config_url example-mvpd-config.json");
    }

    @After
    public void finish() {
        device.finish();
    }
}
