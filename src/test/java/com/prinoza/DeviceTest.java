package com.prinoza;

import host.Device;
import host.SystemMediaSessions;
import host.SystemSpeech;
import host.SystemTv;
import host.SystemWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the program for each test, as the start does, and destroys its activity after. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemMediaSessions.class, SystemTv.class, SystemSpeech.class, SystemWeb.class})
public abstract class DeviceTest {
    protected Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.launch();
    }

    @After
    public void finish() {
        device.finish();
    }
}
