/*
 * A screen that offers an app update. onCreate reads the update URL from the launching intent's
 * updateURL extra, and the button handler downloads and installs it through a non-silent
 * ApkDownloadTask with a horizontal progress dialog. The locale saved by LocaleHelper is applied
 * before any resources load. Pausing clears the application's mainActivityClass and dismisses any
 * inherited dialog.
 */
package com.gardezo.taxiplex.drivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.notifications.UpdateNotifier;

public class UpdateActivity extends MainActivity {

    private String updateUrl;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    public void buttonClick(View view) {
        try {
            // Cancels the pending update notification before the download begins.
            UpdateNotifier.cancelUpdateNotification(UpdateActivity.this);

            final ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.download_message));
            progress.setIndeterminate(false);
            // The dialog's maximum of 100 matches the percentages that ApkDownloadTask publishes.
            progress.setMax(100);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            try {
                // Showing a dialog on a finishing activity can fail; errors are swallowed so that
                // the download still starts.
                if (!UpdateActivity.this.isFinishing())
                progress.show();
            }
            catch (Exception e) {
            }

            AsyncTask<String, Integer, String> apkDownloadTask = new ApkDownloadTask(progress, UpdateActivity.this, false);
            apkDownloadTask.execute(updateUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("update activity", "create");

        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);

        // Sensor landscape exists from API 9, so older versions keep the default orientation.
        if (Build.VERSION.SDK_INT >= 9) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.update);

        Intent intent = getIntent();
        updateUrl = intent.getStringExtra("updateURL");
    }

    @Override
    public void onPause() {
        super.onPause();

        getApp().mainActivityClass = null;

        // Dismissing here keeps the inherited dialog's window from leaking once the activity
        // leaves the foreground; failures go to Crashlytics.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
            catch(Exception e) {
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }

                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 28");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
