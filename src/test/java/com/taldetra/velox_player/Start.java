/*
 * Gives the tests one Dart-side entry into the app: launch builds MainActivity with PiP enabled
 * and must come first, call sends a method call through the messenger, and deliver then starts
 * queued service intents and reports PiP mode changes. Service and notification state is read back
 * through Robolectric shadows. Run on its own, the run test reads a file of calls and taps and
 * prints each result, what went to Dart and the notification.
 */
package com.taldetra.velox_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The start, {@code mvn test -Dtest=Start -Dcalls=FILE} (README), and the joins that the tests use. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BinaryMessenger dart;
    /**
     * Null while no service runs; deliver builds it for the first started intent and drops it once
     * it stops itself.
     */
    ServiceController<VeloxPlaybackService> service;
    /**
     * Counts startCommand calls so each one gets a new start id.
     */
    private int startId;
    /**
     * The PiP mode last reported to the activity, so each change is reported once.
     */
    private boolean inPip;

    void launch() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends a call from Dart on the channel named by its last part, then does Android's part. */
    String call(String channel, String method, Object arguments) {
        String result = dart.send("com.taldetra.velox_player/" + channel, method, arguments);
        deliver();
        return result;
    }

    /** Android's part: started-service intents reach the one service, which ends once stopped; PiP changes. */
    void deliver() {
        Intent intent;
        // Destroying a self-stopped service first means the next intent creates a fresh one
        // instead of reusing the ended service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            destroyStopped();
            if (service == null) {
                service = Robolectric.buildService(VeloxPlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs after the loop as well, so a service that stopped itself with no further intent is
        // destroyed too.
        destroyStopped();
        if (activity.isInPictureInPictureMode() != inPip) {
            inPip = !inPip;
            activity.onPictureInPictureModeChanged(inPip, activity.getResources().getConfiguration());
        }
    }

    private void destroyStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The playback notification now shown, or null. */
    static Notification shown() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(VeloxPlaybackService.NOTIFICATION_ID);
    }

    /**
     * Sends every action whose title matches; shown() must not be null, and deliver then handles
     * any service intent the action started.
     */
    void tap(String label) throws Exception {
        for (Notification.Action action : shown().actions) {
            if (action.title.equals(label)) {
                action.actionIntent.send();
            }
        }
        deliver();
    }

    /**
     * A playing notification gives, for example, Song | Band · Record | [Previous, Pause, Next,
     * Stop] | ongoing=true | compact [0, 1, 2], with | artwork appended only when a large icon is
     * set.
     */
    static String describe(Notification notification) {
        if (notification == null) {
            return "none";
        }
        List<CharSequence> labels = Arrays.stream(notification.actions).map(action -> action.title).toList();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + labels
                + " | ongoing=" + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + " | compact " + Arrays.toString(notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
                + (notification.getLargeIcon() != null ? " | artwork" : "");
    }

    /**
     * Pairs each even-indexed key with the value after it; a later duplicate key overwrites an
     * earlier one, and an odd count throws.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Each line is either tap LABEL or CHANNEL METHOD with optional JSON; the limit of 3
            // keeps spaces inside the JSON, and blank lines are skipped.
            String[] parts = line.trim().split(" ", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("tap")) {
                tap(line.trim().substring(4));
            } else {
                Map<String, Object> arguments = null;
                if (parts.length > 2) {
                    JSONObject json = new JSONObject(parts[2]);
                    arguments = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // JSON null becomes Java null rather than JSONObject.NULL.
                        arguments.put(key, json.isNull(key) ? null : json.get(key));
                    }
                }
                System.out.println("result: " + call(parts[0], parts[1], arguments));
            }
            for (String sent : dart.sentToDart) {
                System.out.println("to Dart: " + sent);
            }
            // Cleared after each line so only that line's calls to Dart are printed.
            dart.sentToDart.clear();
            System.out.println("notification: " + describe(shown()));
        }
    }
}
