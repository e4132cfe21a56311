/*
 * Tests the updatePlayback, stopService and control paths of the playback service through Start,
 * reading results from Robolectric shadows and from RecordingMediaSession, which keeps the
 * session's last metadata, playback state and callback. A playing update starts the service in the
 * foreground with audio focus and a noisy-audio receiver; a paused update posts the notification
 * but leaves the foreground and drops the receiver. Every update replaces all fields, so keys left
 * out fall back to defaults instead of keeping earlier values.
 */
package com.taldetra.velox_player;

import static com.taldetra.velox_player.Start.args;
import static com.taldetra.velox_player.Start.describe;
import static com.taldetra.velox_player.Start.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaSession.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Start app = new Start();
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Sends updatePlayback with alternating keys and values, as Start.args pairs them.
     */
    private String update(Object... keysAndValues) {
        return app.call("os_media", "updatePlayback", args(keysAndValues));
    }

    private ShadowAudioManager audio() {
        return shadowOf(context.getSystemService(AudioManager.class));
    }

    /** State, position, speed and the skip actions of the session's playback state. */
    private static String playback() {
        PlaybackState state = RecordingMediaSession.state;
        // Masking keeps only the skip bits: ACTION_SKIP_TO_PREVIOUS (16) plus ACTION_SKIP_TO_NEXT
        // (32) gives 48 when both are on, 0 when neither is.
        return state.getState() + " " + state.getPosition() + " " + state.getPlaybackSpeed() + " "
                + (state.getActions() & (PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS));
    }

    /**
     * True while a receiver for ACTION_AUDIO_BECOMING_NOISY is registered on the application
     * context.
     */
    private boolean noisyRegistered() {
        return shadowOf(context).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Test
    public void playingUpdateRunsInForegroundAndPausedUpdateDetaches() {
        app.launch();
        assertEquals("success null", update("title", "Song", "artist", "Band", "album", "Record", "isPlaying", true,
                "positionMs", 1500, "durationMs", 9000, "playbackSpeed", 1.5, "hasNext", true, "hasPrevious", true));
        ShadowService service = shadowOf(app.service.get());
        Notification notification = shown();
        // The posted notification is the same object the service put in the foreground.
        assertSame(notification, service.getLastForegroundNotification());
        // Compact indices 0, 1, 2 pick Previous, Pause and Next out of the four actions.
        assertEquals("Song | Band · Record | [Previous, Pause, Next, Stop] | ongoing=true | compact [0, 1, 2]",
                describe(notification));
        MediaMetadata metadata = RecordingMediaSession.metadata;
        assertEquals("Song Band Record 9000", metadata.getString(MediaMetadata.METADATA_KEY_TITLE) + " "
                + metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + " "
                + metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) + " " + metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING + " 1500 1.5 48", playback());
        // A playing update both requests audio focus and registers the noisy receiver.
        assertTrue(audio().getLastAudioFocusRequest() != null && noisyRegistered());

        update("title", "Song", "isPlaying", false);
        assertTrue(service.isForegroundStopped());
        assertFalse(service.isLastForegroundNotificationAttached());
        // Without an artist or album the text falls back to Velox Player, and only Play and Stop
        // remain.
        assertEquals("Song | Velox Player | [Play, Stop] | ongoing=false | compact [0]", describe(shown()));
        assertFalse(noisyRegistered());
    }

    @Test
    public void updateRules() {
        app.launch();
        // A non-map argument is still answered with success but starts no service.
        assertEquals("success null", app.call("os_media", "updatePlayback", "not a map"));
        assertNull(app.service);

        // Every value here has the wrong type, so title and text use Velox Player, playing is
        // false, and position and speed are 0.
        update("title", 7, "artist", false, "isPlaying", "yes", "positionMs", "x", "playbackSpeed", "fast");
        assertEquals("Velox Player | Velox Player | [Play, Stop] | ongoing=false | compact [0]", describe(shown()));
        assertEquals(PlaybackState.STATE_PAUSED + " 0 0.0 0", playback());

        // Playing with no speed given reports 1.0, and only the Next skip action is set.
        update("artist", "Band", "isPlaying", true, "hasNext", true);
        assertEquals("Velox Player | Band | [Pause, Next, Stop] | ongoing=true | compact [0, 1]", describe(shown()));
        assertEquals(PlaybackState.STATE_PLAYING + " 0 1.0 " + PlaybackState.ACTION_SKIP_TO_NEXT, playback());

        // The artist from the last update is not kept; the album alone becomes the text, and
        // Previous plus Play are the compact actions.
        update("album", "Record", "hasPrevious", true);
        assertEquals("Velox Player | Record | [Previous, Play, Stop] | ongoing=false | compact [0, 1]", describe(shown()));
    }

    @Test
    public void localArtworkIsDownsampledAndRemoteOrMissingGivesNone() throws Exception {
        File png = folder.newFile("cover.png");
        // A 1200 by 600 PNG comes back as a 300 by 150 bitmap, a quarter of each side with the 2:1
        // shape kept.
        ImageIO.write(new BufferedImage(1200, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        app.launch();
        update("title", "Song", "artworkPath", png.getPath());
        Bitmap art = RecordingMediaSession.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        assertEquals(Arrays.asList(300, 150), Arrays.asList(art.getWidth(), art.getHeight()));
        Bitmap icon = shown().getLargeIcon().getBitmap(); // Notification.Builder shrinks it further
        assertEquals(icon.getWidth(), 2 * icon.getHeight());

        // A remote URL and a path to no file both leave the notification and the metadata without
        // artwork.
        for (String path : new String[] {"https://example.com/cover.png", folder.getRoot() + "/missing.png"}) {
            update("title", "Song", "artworkPath", path);
            assertNull(shown().getLargeIcon());
            assertNull(RecordingMediaSession.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        }
    }

    @Test
    public void controlsReachDart() throws Exception {
        app.launch();
        update("title", "Song", "isPlaying", true, "hasNext", true, "hasPrevious", true);
        // The three focus losses and the noisy broadcast, delivered only once the main looper is
        // idled, together yield the first three pauses in the expected list.
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(context.getMainLooper()).idle();
        MediaSession.Callback session = RecordingMediaSession.callback;
        session.onPlay();
        session.onPause();
        session.onSkipToNext();
        session.onSkipToPrevious();
        session.onSeekTo(5000);
        // Tapping Pause sends togglePlayPause rather than pause.
        for (String label : new String[] {"Previous", "Pause", "Next", "Stop"}) {
            app.tap(label);
        }
        update("title", "Song", "isPlaying", true);
        // onStop makes the service stop itself, and deliver then destroys it, taking the
        // notification with it.
        RecordingMediaSession.callback.onStop();
        app.deliver();
        assertNull(app.service);
        assertNull(shown());
        update("title", "Song"); // paused, so only posted
        // Stop still reaches Dart with no service running and removes the posted notification.
        app.tap("Stop");
        assertNull(shown());

        // The last three stops come from the Stop tap, onStop, and the tap after the service
        // ended.
        List<String> actions = Arrays.asList("pause", "pause", "pause", "play", "pause", "next", "previous",
                "seek, positionMs=5000", "previous", "togglePlayPause", "next", "stop", "stop", "stop");
        assertEquals(actions.stream().map(a -> "onCommand {action=" + a + "}").toList(), app.dart.sentToDart);
    }

    @Test
    public void stopServiceReleasesEverythingAndStops() {
        app.launch();
        update("title", "Song", "isPlaying", true);
        assertEquals("success null", app.call("os_media", "stopService", null));
        assertEquals(List.of("onCommand {action=stop}"), app.dart.sentToDart);
        // The focus request abandoned is the same object that was requested.
        assertSame(audio().getLastAudioFocusRequest().audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        assertFalse(noisyRegistered());
        assertNull(shown());
        assertNull(app.service);
    }
}
