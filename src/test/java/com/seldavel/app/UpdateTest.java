/*
 * Runs MainActivity under Robolectric against the Portal HTTPS server. Before each test, the
 * server is started with a three-byte temp APK offered as version "1.0.4-beta", code 5. The tests
 * check the dialog's shape and where each button leads, the download and its failure, and
 * AppUpdater.fetch and state called directly. The activity hands background results to the main
 * looper, so tests call settle before they assert.
 */
package com.seldavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /**
     * 64 uppercase hex characters (16 × 4); fetch is expected to lower-case it, and to drop a
     * 65-character value.
     */
    private static final String SHA = "0123456789ABCDEF".repeat(4);
    private final byte[] bytes = {1, 2, 3};
    /**
     * Sets the install source and install permission that AppUpdater reads from the package
     * manager.
     */
    private final ShadowPackageManager packages =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private File apk;
    private HttpsServer portal;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        serve("0");
    }

    private void serve(String minVersionCode) throws Exception {
        apk = File.createTempFile("ServiceApp-", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), bytes);
        // A minimum of "0" means no forced update; requiredPromptOffersUpdateAlone passes "5",
        // equal to the offered code.
        portal = Portal.start(apk.getPath(), "1.0.4-beta", "5", minVersionCode);
    }

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    private AlertDialog start() throws Exception {
        // setup() runs through onResume, which starts the fetch thread.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Waits until a background thread hands its result to the main thread, then runs it.
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Sleeps while nothing is queued, up to 1000 × 10 ms = 10 s, so the background post can
        // arrive; if nothing arrives, the idle call below runs nothing.
        for (int i = 0; i < 1000 && looper.isIdle(); i++) Thread.sleep(10);
        looper.idle();
    }

    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null if the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void laterQuietsTheUpdatePrompt() throws Exception {
        AlertDialog dialog = start();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.4"));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // After Later, the new activity's prompt returns early as skipped, so the latest dialog is
        // still the first one, now dismissed.
        assertFalse(start().isShowing());
    }

    @Test
    public void requiredPromptOffersUpdateAlone() throws Exception {
        // Stopped first because the new server binds the same port.
        portal.stop(0);
        serve("5");
        AlertDialog dialog = start();
        assertFalse(shadowOf(dialog).isCancelable());
        // No negative button is set for a required update, so the dialog hides that slot.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void installFromPlayUpdatesThroughPlay() throws Exception {
        // With Play as installer, update() opens the market intent instead of downloading.
        packages.setInstallSourceInfo("com.seldavel.app", AppUpdater.PLAY_STORE, AppUpdater.PLAY_STORE);
        Intent intent = click(start(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppUpdater.PLAY_STORE, intent.getPackage());
        assertEquals("market://details?id=com.seldavel.app", intent.getDataString());
    }

    @Test
    public void directUpdateAsksForInstallPermission() throws Exception {
        // Not installed from Play and without install permission, update() opens the
        // unknown-sources settings for this package.
        packages.setCanRequestPackageInstalls(false);
        Intent intent = click(start(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.seldavel.app", intent.getDataString());
    }

    @Test
    public void directUpdateDownloadsAndInstalls() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        click(start(), AlertDialog.BUTTON_POSITIVE);
        // A second wait, this time for the download thread to post the install intent.
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The APK is named from the version name, not from the temp file's name, and is shared
        // through a content URI.
        assertEquals("content://com.seldavel.app.fileprovider/updates/ServiceApp-1.0.4.apk",
                intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File file = new File(activity.getCacheDir(), "updates/ServiceApp-1.0.4.apk");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadShowsToastAndLeavesNoFile() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        AlertDialog dialog = start();
        // With the file gone, the portal answers 404 for the download, so download throws and the
        // toast shows; an empty updates folder shows that no partial file is left.
        apk.delete();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    /**
     * Replaces the root handler so every path, including the app endpoint, returns this body; it
     * has no versionName or minVersionCode.
     */
    private AppUpdater.Info answer(String downloadUrl, String sha256) {
        byte[] body = ("{\"app\": {\"versionCode\": 5, \"downloadUrl\": \"" + downloadUrl
                + "\", \"sha256\": \"" + sha256 + "\"}}").getBytes();
        portal.removeContext("/");
        portal.createContext("/", exchange -> Portal.send(exchange, 200, body));
        return AppUpdater.fetch();
    }

    @Test
    public void fetchKeepsOnlyTrustedUrlAndChecksum() {
        assertEquals("1.0.4", AppUpdater.fetch().versionName);
        // A host other than the portal's gives a blank URL, while the checksum is kept.
        AppUpdater.Info info = answer("https://elsewhere.example/downloads/app.apk", SHA);
        assertEquals("", info.downloadUrl);
        assertEquals(SHA.toLowerCase(), info.sha256);

        // The host is matched without regard to case, so this URL is kept, but the 65-character
        // checksum is dropped, and download then throws IOException.
        AppUpdater.Info refused = answer("https://EMS-portal.example/downloads/app.apk", SHA + "0");
        assertEquals("https://EMS-portal.example/downloads/app.apk", refused.downloadUrl);
        assertEquals("", refused.sha256);
        assertThrows(IOException.class, () -> AppUpdater.download(RuntimeEnvironment.getApplication(), refused));
    }

    @Test
    public void stateRanksRequiredOverUpdate() {
        assertEquals("ok", AppUpdater.state(null, 4));
        AppUpdater.Info info = new AppUpdater.Info();
        info.versionCode = 9;
        info.minVersionCode = 6;
        // Code 4 is below the minimum of 6, yet without a playStoreUrl the state stays "ok".
        assertEquals("ok", AppUpdater.state(info, 4));
        info.playStoreUrl = "https://play.google.com/store/apps/details?id=com.seldavel.app";
        assertEquals("required", AppUpdater.state(info, 4));
        // Code 6 is not below the minimum but is below 9, so it is only an update.
        assertEquals("update", AppUpdater.state(info, 6));
        info.minVersionCode = 0;
        assertEquals("update", AppUpdater.state(info, 4));
    }
}
