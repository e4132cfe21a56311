/*
 * Tests the app_updater channel: isInstalledFromPlayStore against install sources set on the
 * package manager, and installApk, which copies an APK into the MediaStore Downloads collection
 * and opens the downloads viewer, or falls back when the file is missing or the copy fails. Output
 * streams registered on the shadow content resolver capture what installApk writes.
 */
package com.taldetra.velox_player;

import static com.taldetra.velox_player.Start.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Start app = new Start();

    @Test
    public void reportsWhetherTheStoreInstalledTheApp() {
        app.launch();
        // With no install source set the answer is false; only com.android.vending as installer
        // gives true.
        assertEquals("success false", app.call("app_updater", "isInstalledFromPlayStore", null));
        ShadowPackageManager packageManager = shadowOf(app.activity.getPackageManager());
        packageManager.setInstallSourceInfo(app.activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("success true", app.call("app_updater", "isInstalledFromPlayStore", null));
        packageManager.setInstallSourceInfo(app.activity.getPackageName(), "org.fdroid.fdroid", "org.fdroid.fdroid");
        assertEquals("success false", app.call("app_updater", "isInstalledFromPlayStore", null));
    }

    @Test
    public void installApkCopiesIntoDownloadsOrFallsBack() throws Exception {
        // Five bytes are enough, since the test only compares what is copied.
        byte[] bytes = {'P', 'K', 3, 4, 42};
        File apk = folder.newFile("update.apk");
        Files.write(apk.toPath(), bytes);
        app.launch();
        ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
        Uri target = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1); // the first insert
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to the first inserted Downloads row land in this buffer.
        resolver.registerOutputStream(target, written);

        // The version 1.2 beta/3 becomes 1.2_beta_3 in the display name, the space and the slash
        // each replaced by an underscore.
        assertEquals("success launched", app.call("app_updater", "installApk",
                args("path", apk.getPath(), "version", "1.2 beta/3")));
        assertArrayEquals(bytes, written.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("VeloxPlayer-1.2_beta_3.apk", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The row is inserted as pending and updated to not pending on the same URI once the bytes
        // are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(target, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // After a copy the downloads viewer is started in a new task.
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, viewer.getAction());
        assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String missing = folder.getRoot() + "/missing.apk";
        // A missing file with an https downloadUrl opens that URL and still reports launched.
        assertEquals("success launched", app.call("app_updater", "installApk",
                args("path", missing, "downloadUrl", "https://example.com/velox.apk")));
        assertEquals(Uri.parse("https://example.com/velox.apk"), shadowOf(app.activity).getNextStartedActivity().getData());
        // The same missing file with an http URL gives file_missing instead.
        assertEquals("success file_missing", app.call("app_updater", "installApk",
                args("path", missing, "downloadUrl", "http://example.com/velox.apk")));

        // The second insert gets id 2; a stream that fails on every write makes installApk answer
        // failed.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        assertEquals("success failed", app.call("app_updater", "installApk", args("path", apk.getPath())));
    }
}
