/*
 * Each time the screen resumes, fetches update info on a background thread, then back on the UI
 * thread asks AppUpdater how this build compares and shows a prompt unless the state is "ok", a
 * prompt is already showing, or an optional update was skipped. A required update gets a dialog
 * that cannot be cancelled and has only the update button. Choosing update either opens Play (or
 * its web page), sends the user to grant install permission, or downloads the APK on another
 * thread and starts the installer, showing a toast if that fails.
 */
package com.seldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.widget.Toast;

import java.io.File;

public final class MainActivity extends Activity {
    /**
     * Kept so that a later resume does not stack a second prompt over one that is still showing.
     */
    private AlertDialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return, to pick up a required update or a permission granted in Settings.
        new Thread(() -> {
            AppUpdater.Info info = AppUpdater.fetch();
            runOnUiThread(() -> prompt(info));
        }).start();
    }

    private void prompt(AppUpdater.Info info) {
        String state = AppUpdater.state(info, BuildConfig.VERSION_CODE);
        // The fetch thread can finish after the activity has begun closing, so no dialog is built
        // then.
        if (isFinishing() || "ok".equals(state) || (dialog != null && dialog.isShowing())) return;
        boolean required = "required".equals(state);
        if (!required && AppUpdater.skipped(this, info)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.update_message, info.versionName))
                .setCancelable(!required)
                .setPositiveButton(R.string.update, (d, which) -> update(info));
        if (!required) builder.setNegativeButton(R.string.later, (d, which) -> AppUpdater.skip(this, info));
        dialog = builder.show();
    }

    private void update(AppUpdater.Info info) {
        // Play is used when the app came from Play, self-update is off in this build, or no
        // download URL is known; in the tests, fetch blanks any URL that is not on the portal
        // host.
        if (AppUpdater.installedFromPlay(this) || !BuildConfig.SELF_UPDATE || info.downloadUrl.isEmpty()) {
            try {
                startActivity(AppUpdater.playIntent(this));
            } catch (ActivityNotFoundException e) {
                startActivity(AppUpdater.playWebIntent(this, info));
            }
        } else if (!AppUpdater.canInstall(this)) {
            startActivity(AppUpdater.allowInstallIntent(this));
        } else {
            new Thread(() -> {
                try {
                    File apk = AppUpdater.download(this, info);
                    runOnUiThread(() -> startActivity(AppUpdater.installIntent(this, apk)));
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }
}
