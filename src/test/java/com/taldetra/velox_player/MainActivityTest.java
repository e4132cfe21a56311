package com.taldetra.velox_player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Start app = new Start();

    @Test
    public void launchedActivityAnswersOnBothChannels() {
        app.launch();
        assertEquals("success true", app.call("os_media", "isPipSupported", null));
        assertEquals("success 1.0.0", app.call("app_updater", "getInstalledVersion", null));
    }
}
