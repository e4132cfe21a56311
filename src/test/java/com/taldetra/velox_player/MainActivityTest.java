/*
 * Drives MainActivity through Start, sending calls on the os_media and app_updater channels and
 * checking the messenger's result strings and the picture-in-picture params that RecordingActivity
 * keeps. Each test first launches the activity, which turns the PiP feature on, so tests that need
 * it off call withoutPipFeature afterwards. The last test checks that destroying the activity
 * removes both channel handlers and the service's command listener.
 */
package com.taldetra.velox_player;

import static com.taldetra.velox_player.Start.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Rational;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivity.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Start.
     */
    private final Start app = new Start();

    private void withoutPipFeature() {
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
    }

    @Test
    public void launchedActivityAnswersOnBothChannels() {
        app.launch();
        assertEquals("success true", app.call("os_media", "isPipSupported", null));
        assertEquals("success 1.0.0", app.call("app_updater", "getInstalledVersion", null));
    }

    @Test
    public void pipIsSupportedOnlyWithTheFeature() {
        app.launch();
        withoutPipFeature();
        assertEquals("success false", app.call("os_media", "isPipSupported", null));
    }

    @Test
    public void setAutoPipSetsAutoEnterParams() {
        app.launch();
        assertEquals("success null", app.call("os_media", "setAutoPip", args("enabled", true)));
        assertTrue(RecordingActivity.params.isAutoEnterEnabled());
        assertEquals(new Rational(16, 9), RecordingActivity.params.getAspectRatio());
        // A non-boolean enabled value counts as false.
        app.call("os_media", "setAutoPip", args("enabled", "yes"));
        assertFalse(RecordingActivity.params.isAutoEnterEnabled());
    }

    @Test
    public void enterPipClampsEntersAndReportsModeChanges() {
        app.launch();
        // A zero height is not used as is; the ratio comes back clamped to 239:1.
        assertEquals("success true", app.call("os_media", "enterPip", args("aspectWidth", 1000, "aspectHeight", 0)));
        assertEquals(new Rational(239, 1), RecordingActivity.params.getAspectRatio());
        assertTrue(app.activity.isInPictureInPictureMode());
        // call already ran deliver, which reported entering PiP to Dart; this direct call adds the
        // leaving event.
        app.activity.onPictureInPictureModeChanged(false, app.activity.getResources().getConfiguration());
        assertEquals(List.of("onPipModeChanged {inPip=true}", "onPipModeChanged {inPip=false}"), app.dart.sentToDart);

        withoutPipFeature();
        assertEquals("success false", app.call("os_media", "enterPip", args("aspectWidth", 4, "aspectHeight", 3)));
    }

    @Test
    public void unknownMethodsAreNotImplementedAndDestroyDetachesEverything() throws Exception {
        app.launch();
        assertEquals("notImplemented", app.call("os_media", "rewind", null));
        assertEquals("notImplemented", app.call("app_updater", "rewind", null));
        app.call("os_media", "updatePlayback", args("isPlaying", true, "hasNext", true));

        // With both handlers removed the messenger answers notImplemented, and the notification
        // left by updatePlayback sends nothing to Dart when tapped.
        app.controller.destroy();
        assertNull(VeloxPlaybackService.Companion.getCommandListener());
        assertEquals("notImplemented", app.call("os_media", "isPipSupported", null));
        assertEquals("notImplemented", app.call("app_updater", "getInstalledVersion", null));
        app.tap("Next");
        assertTrue(app.dart.sentToDart.isEmpty());
    }
}
