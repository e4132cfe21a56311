/*
 * Hosts the Flutter UI and serves two method channels: os_media, which drives the playback service
 * and picture-in-picture, and app_updater, which reports install source and version and hands a
 * downloaded APK to the user. configureFlutterEngine creates both channels, routes their calls
 * through ChannelCallHandler to the static handlers, and registers a command listener on
 * VeloxPlaybackService; onDestroy undoes all three. Service commands travel dispatchOnUiThread →
 * forwardCommand → sendCommandToChannel → Dart's onCommand. The PiP fields are written by
 * setAutoPip and enterPip and read by buildPipParams whenever parameters are built.
 */
package com.taldetra.velox_player;

import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Rational;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Unit;

public final class MainActivity extends FlutterActivity {
    /**
     * Width half of the PiP aspect ratio, 16:9 until enterPip stores clamped values; the stored
     * ratio is reused by later auto-enter and onUserLeaveHint entries, not just the call that set
     * it.
     */
    private int aspectWidth = 16;

    private int aspectHeight = 9;

    /**
     * Set only by setAutoPip; on S and later it becomes the system auto-enter flag, below S it
     * makes onUserLeaveHint enter PiP by hand.
     */
    private boolean autoPipEnabled;

    private static final String CHANNEL = "com.taldetra.velox_player/os_media";
    private static final String UPDATER_CHANNEL = "com.taldetra.velox_player/app_updater";

    public static final Companion Companion = new Companion(null);

    /**
     * Null before configureFlutterEngine and after onDestroy; every sender checks it, so events
     * arriving then are dropped silently.
     */
    private MethodChannel mediaChannel;

    private MethodChannel updaterChannel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Both channels share the engine's binary messenger; the channel names must match the ones
        // the Dart side opens.
        this.mediaChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        this.updaterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), UPDATER_CHANNEL);

        // The lambda captures this activity; it posts to the UI thread because Flutter channel
        // calls must run on the platform main thread.
        VeloxPlaybackService.Companion.setCommandListener((action, seekPosition) ->
                dispatchOnUiThread(this, action, seekPosition));

        // Kind 0 routes to handleMediaCall, any other kind to handleUpdaterCall.
        mediaChannel.setMethodCallHandler(new ChannelCallHandler(this, 0));
        updaterChannel.setMethodCallHandler(new ChannelCallHandler(this, 1));
    }

    @Override
    public void onDestroy() {
        // Cleared first so the service no longer holds the lambda that references this destroyed
        // activity.
        VeloxPlaybackService.Companion.setCommandListener(null);
        MethodChannel methodChannel = this.mediaChannel;
        // Unregistering the handlers and nulling the fields turns later sends from
        // sendCommandToChannel and onPictureInPictureModeChanged into no-ops.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.mediaChannel = null;
        MethodChannel methodChannel2 = this.updaterChannel;
        if (methodChannel2 != null) {
            methodChannel2.setMethodCallHandler(null);
        }
        this.updaterChannel = null;
        super.onDestroy();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        MethodChannel methodChannel = this.mediaChannel;
        if (methodChannel != null) {
            // Dart receives a one-entry map, for example {"inPip": true}.
            Map<String, Boolean> map = Collections.singletonMap("inPip", isInPictureInPictureMode);
            methodChannel.invokeMethod("onPipModeChanged", map);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // On S and later the system enters PiP itself through setAutoEnterEnabled, so a manual
        // entry here is needed only below S.
        if (this.autoPipEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            triggerPictureInPicture();
        }
    }

    private PictureInPictureParams buildPipParams() {
        // PictureInPictureParams exists only from O; a null return tells callers to skip PiP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(this.aspectWidth, this.aspectHeight));

        // Auto-enter and seamless resize are available only from S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(this.autoPipEnabled);
            builder.setSeamlessResizeEnabled(true);
        }

        return builder.build();
    }

    private void syncAutoPipParams() {
        // Pushes the current params so the system's auto-enter flag matches autoPipEnabled; below
        // S there is no such flag, so nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            PictureInPictureParams buildPipParams = buildPipParams();
            if (buildPipParams != null) {
                setPictureInPictureParams(buildPipParams);
            }
        }
    }

    private boolean triggerPictureInPicture() {
        // Returns false below O or without the PiP feature; any exception from building the params
        // or entering is also turned into false, which enterPip passes back to Dart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        try {
            PictureInPictureParams buildPipParams = buildPipParams();
            if (buildPipParams != null) {
                return enterPictureInPictureMode(buildPipParams);
            }
            return false;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * Sends a playback command into Dart over the {@code onCommand} method; a non-null
     * {@code seekPosition} is sent as {@code positionMs}.
     */
    public static void forwardCommand(MainActivity activity, String action, Long seekPosition) {
        sendCommandToChannel(action, seekPosition, activity);
    }

    /** Command listener for {@link VeloxPlaybackService}: forwards the command on the UI thread. */
    public static Unit dispatchOnUiThread(MainActivity activity, String action, Long seekPosition) {
        activity.runOnUiThread(() -> forwardCommand(activity, action, seekPosition));
        return Unit.INSTANCE;
    }

    /** Host-side handler for `os_media` channel. */
    public static void handleMediaCall(
            MainActivity activity,
            MethodCall call,
            MethodChannel.Result result) {
        // A call without a method name is answered as not implemented.
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        boolean pipSupported = false;
        switch (method) {
            case "stopService": {
                // The stop is delivered as a start command carrying ACTION_STOP, so the service
                // runs its own stop handling.
                Intent intent = new Intent(activity, VeloxPlaybackService.class);
                intent.setAction(VeloxPlaybackService.ACTION_STOP);
                activity.startService(intent);
                result.success(null);
                return;
            }
            case "updatePlayback": {
                Object obj = call.arguments;
                // Non-map arguments send no intent, but Dart still gets success(null).
                Map map = obj instanceof Map ? (Map) obj : null;
                if (map != null) {
                    Intent serviceIntent = new Intent(activity, VeloxPlaybackService.class);
                    serviceIntent.setAction(VeloxPlaybackService.ACTION_UPDATE);

                    // Each field is type-checked; a missing or wrongly typed value falls back to a
                    // default: title "Velox Player", other strings "", booleans false, positions
                    // 0, speed 1.0.
                    Object obj2 = map.get("title");
                    String title = obj2 instanceof String ? (String) obj2 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_TITLE, title != null ? title : "Velox Player");

                    Object obj3 = map.get("artist");
                    String artist = obj3 instanceof String ? (String) obj3 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_ARTIST, artist != null ? artist : "");

                    Object obj4 = map.get("album");
                    String album = obj4 instanceof String ? (String) obj4 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_ALBUM, album != null ? album : "");

                    Object obj5 = map.get("artworkPath");
                    String artworkPath = obj5 instanceof String ? (String) obj5 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_ARTWORK_PATH, artworkPath != null ? artworkPath : "");

                    Object obj6 = map.get("isPlaying");
                    Boolean isPlaying = obj6 instanceof Boolean ? (Boolean) obj6 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_IS_PLAYING, isPlaying != null ? isPlaying.booleanValue() : false);

                    Object obj7 = map.get("positionMs");
                    // Accepting any Number covers Dart ints arriving as Integer or Long; longValue
                    // widens them, for example Integer 5000 becomes 5000L.
                    Number position = obj7 instanceof Number ? (Number) obj7 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_POSITION_MS, position != null ? position.longValue() : 0L);

                    Object obj8 = map.get("durationMs");
                    Number duration = obj8 instanceof Number ? (Number) obj8 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_DURATION_MS, duration != null ? duration.longValue() : 0L);

                    Object obj9 = map.get("playbackSpeed");
                    Number speed = obj9 instanceof Number ? (Number) obj9 : null;
                    // A Dart double arrives as Double and is narrowed, for example 1.25 becomes
                    // 1.25f.
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_SPEED, speed != null ? speed.floatValue() : 1.0f);

                    Object obj10 = map.get("hasNext");
                    Boolean hasNext = obj10 instanceof Boolean ? (Boolean) obj10 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_HAS_NEXT, hasNext != null ? hasNext.booleanValue() : false);

                    Object obj11 = map.get("hasPrevious");
                    Boolean hasPrevious = obj11 instanceof Boolean ? (Boolean) obj11 : null;
                    serviceIntent.putExtra(VeloxPlaybackService.EXTRA_HAS_PREV, hasPrevious != null ? hasPrevious.booleanValue() : false);

                    try {
                        // Only a playing update on O and later uses startForegroundService; paused
                        // updates use startService. Any exception from starting the service is
                        // swallowed so the Dart call still succeeds.
                        if ((isPlaying != null ? isPlaying.booleanValue() : false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(serviceIntent);
                        } else {
                            activity.startService(serviceIntent);
                        }
                    } catch (Throwable unused) {}
                }
                result.success(null);
                return;
            }
            case "isPipSupported":
                // Below O the answer stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pipSupported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
                }
                result.success(pipSupported);
                return;
            case "setAutoPip": {
                Object obj13 = call.arguments;
                Map map2 = obj13 instanceof Map ? (Map) obj13 : null;
                // A missing or non-boolean "enabled" turns auto PiP off.
                Object obj14 = map2 != null ? map2.get("enabled") : null;
                Boolean bool5 = obj14 instanceof Boolean ? (Boolean) obj14 : null;
                activity.autoPipEnabled = bool5 != null ? bool5.booleanValue() : false;
                // Synced at once so the system's auto-enter state follows the new flag.
                activity.syncAutoPipParams();
                result.success(null);
                return;
            }
            case "enterPip": {
                Object obj15 = call.arguments;
                Map map3 = obj15 instanceof Map ? (Map) obj15 : null;
                Object obj16 = map3 != null ? map3.get("aspectWidth") : null;
                Number widthNumber = obj16 instanceof Number ? (Number) obj16 : null;
                // Defaults are 16 and 9; intValue truncates doubles, so 16.9 becomes 16.
                int width = widthNumber != null ? widthNumber.intValue() : 16;
                Object heightArg = map3 != null ? map3.get("aspectHeight") : null;
                Number heightNumber = heightArg instanceof Number ? (Number) heightArg : null;
                int height = heightNumber != null ? heightNumber.intValue() : 9;

                // Clamping traced: width 300 and height 0 are stored as 239 and 1; width 4 and
                // height 3 pass through unchanged.
                activity.aspectWidth = kotlin.ranges.RangesKt.coerceIn(width, 1, 239);
                activity.aspectHeight = kotlin.ranges.RangesKt.coerceIn(height, 1, 100);
                // Dart receives whether PiP was actually entered.
                result.success(activity.triggerPictureInPicture());
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /** Host-side handler for `app_updater` channel. */
    public static void handleUpdaterCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            // The switch is on the name's hash, and each branch confirms with equals; any
            // unmatched name falls through to notImplemented at the end.
            int hashCode = method.hashCode();
            if (hashCode != -1478596748) {
                if (hashCode != 900412033) {
                    if (hashCode == 1318777331 && method.equals("isInstalledFromPlayStore")) {
                        boolean fromPlayStore = false;
                        try {
                            String installer;
                            // From R the installer comes from getInstallSourceInfo; older versions
                            // use getInstallerPackageName.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                installer = activity.getPackageManager()
                                        .getInstallSourceInfo(activity.getPackageName())
                                        .getInstallingPackageName();
                            } else {
                                installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
                            }
                            // Calling equals on the constant makes a null installer give false;
                            // any exception also leaves false.
                            fromPlayStore = "com.android.vending".equals(installer);
                        } catch (Throwable unused) {
                        }
                        result.success(fromPlayStore);
                        return;
                    }
                } else if (method.equals("installApk")) {
                    Object obj = call.arguments;
                    Map map = obj instanceof Map ? (Map) obj : null;
                    // A missing path becomes "", which names no existing file, so delivery goes
                    // straight to the URL fallback.
                    Object obj2 = map != null ? map.get("path") : null;
                    String path = obj2 instanceof String ? (String) obj2 : null;
                    if (path == null) {
                        path = "";
                    }
                    Object obj3 = map != null ? map.get("downloadUrl") : null;
                    String downloadUrl = obj3 instanceof String ? (String) obj3 : null;
                    if (downloadUrl == null) {
                        downloadUrl = "";
                    }
                    Object obj4 = map != null ? map.get("version") : null;
                    String version = obj4 instanceof String ? (String) obj4 : null;
                    // Version defaults to "latest"; Dart gets "launched", "failed" or
                    // "file_missing".
                    result.success(activity.deliverVerifiedUpdateToDownloads(path, downloadUrl, version != null ? version : "latest"));
                    return;
                }
            } else if (method.equals("getInstalledVersion")) {
                try {
                    // From TIRAMISU the PackageInfoFlags overload is used; earlier versions use
                    // the int-flags overload.
                    String versionName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName
                            : activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    if (versionName == null) {
                        versionName = "";
                    }
                    result.success(versionName);
                } catch (Throwable unused2) {
                    // Any failure reports an empty string rather than a channel error.
                    result.success("");
                }
                return;
            }
        }
        result.notImplemented();
    }

    /**
     * Copies the APK at {@code sourcePath} into the public Downloads collection and opens the
     * Downloads viewer. Otherwise falls back to opening an https {@code downloadUrl}, or reports
     * "failed" / "file_missing".
     */
    private String deliverVerifiedUpdateToDownloads(String sourcePath, String downloadUrl, String version) {
        File sourceFile = new File(sourcePath);
        // Writing to the Downloads collection with RELATIVE_PATH needs Q; below Q, or without a
        // regular file, only the URL fallback is tried.
        if (sourceFile.exists() && sourceFile.isFile() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Characters outside the allowed set become underscores, e.g. "1.2.3 beta/2" gives
                // "VeloxPlayer-1.2.3_beta_2.apk".
                String safeVersion = Pattern.compile("[^0-9A-Za-z._-]").matcher(version).replaceAll("_");
                String fileName = "VeloxPlayer-" + safeVersion + ".apk";
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written;
                // it is cleared after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ContentResolver resolver = getContentResolver();
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // A null insert skips the copy, and delivery falls through to the URL fallback.
                Uri target = resolver.insert(collection, values);
                if (target != null) {
                    try {
                        OutputStream output = resolver.openOutputStream(target);
                        // Without a stream the APK cannot be written, so the entry is not published.
                        if (output == null) throw new FileNotFoundException("No output stream for " + target);
                        // Try-with-resources closes both streams before the entry is published.
                        try (OutputStream out = output; FileInputStream input = new FileInputStream(sourceFile)) {
                            kotlin.io.ByteStreamsKt.copyTo(input, out, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                        }
                    } catch (Throwable e) {
                        // The pending entry is deleted, so no half-written APK is left in Downloads.
                        resolver.delete(target, null, null);
                        // The rethrow reaches the outer catch, which swallows it, so delivery
                        // continues with the URL fallback.
                        throw e;
                    }
                    // Cleared so the update changes only IS_PENDING.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(target, values, null, null);
                    Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    // NEW_TASK lets the Downloads viewer start as its own task.
                    viewDownloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewDownloads);
                    return "launched";
                }
            } catch (Throwable unused) {
            }
        }
        // Only https URLs are opened; any other value skips straight to the final status.
        if (downloadUrl.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return "launched";
            } catch (Throwable unused2) {
                return "failed";
            }
        }
        return sourceFile.exists() ? "failed" : "file_missing";
    }

    private static void sendCommandToChannel(
            String action,
            Long seekPosition,
            MainActivity activity) {
        // Insertion order keeps "action" before the optional "positionMs".
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("action", action);
        if (seekPosition != null) {
            payload.put("positionMs", seekPosition);
        }
        MethodChannel methodChannel = activity.mediaChannel;
        if (methodChannel != null) {
            // With no channel the command is dropped without error.
            methodChannel.invokeMethod("onCommand", payload);
        }
    }

    /**
     * Holds no state; the marker constructor only delegates to the private one, and the Companion
     * field is its only instance here.
     */
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
