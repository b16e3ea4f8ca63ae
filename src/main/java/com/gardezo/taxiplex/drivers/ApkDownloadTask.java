/*
 * Downloads an update package from the first URL parameter into eTaksi.apk in the app's private
 * files directory. On the UI thread it then either opens the system installer or, in silent mode,
 * starts UpdateActivity. Non-silent runs drive the supplied progress dialog with a 0–100
 * percentage; on failure they dismiss it and show a toast. The downloaded flag is set only after
 * the whole file is written, and it is the only link between the background step and
 * onPostExecute.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.gardezo.taxiplex.drivers.util.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
    private boolean silent;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Written on the background thread and read in onPostExecute; it stays false when any
     * exception interrupts the download.
     */
    private boolean downloaded = false;

    public ApkDownloadTask(ProgressDialog progressDialog, Context context, boolean silent) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.silent = silent;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            final String sUrl = params[0];

            URL myFileUrl = new URL(sUrl);
            URLConnection conn = myFileUrl.openConnection();

            conn.connect();

            int fileLength = conn.getContentLength();
            Log.e("Path", new File(context.getFilesDir(), "eTaksi.apk").getCanonicalPath());
            InputStream input = new BufferedInputStream(myFileUrl.openStream());
            FileOutputStream outputFileStream;

            // Before Android N the installer reads the file through a file URI, so the file must
            // be world-readable. N and later reject that mode, and the file is shared through a
            // FileProvider instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                outputFileStream = context.openFileOutput("eTaksi.apk", Context.MODE_WORLD_READABLE);
            } else {
                outputFileStream = context.openFileOutput("eTaksi.apk", Context.MODE_PRIVATE);
            }

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;

                // Silent runs publish nothing; otherwise the percentage is total bytes times 100
                // over the reported length, so 3 MB of 6 MB gives 50.
                if (!silent) {
                    publishProgress((int) (total * 100 / fileLength));
                }

                outputFileStream.write(data, 0, count);
            }

            outputFileStream.flush();
            outputFileStream.close();
            input.close();
            // Set last, so a partial file never triggers an install.
            downloaded = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (downloaded) {
                if (!silent) {
                    File file = new File(context.getFilesDir(), "eTaksi.apk");

                    Intent intent;

                    // From N onward the installer gets a content URI under the app's FileProvider
                    // authority plus a read grant. Older versions get a plain file URI typed as a
                    // package archive.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(context, "com.gardezo.taxiplex.drivers.fileprovider", file);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(apkUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        context.startActivity(intent);
                    }

                    // The dialog is dismissed only while the context is a still-running Activity;
                    // dismiss failures go to Crashlytics instead of being thrown.
                    if (progressDialog != null && context != null && context instanceof Activity && (!((Activity) context).isFinishing())) {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } catch (Exception e) {
                            if (Flags.DEBUG) {
                                e.printStackTrace();
                            }

                            if (Flags.TRUE) {
                                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 9");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
                else {
                    // A silent success does not install; it opens UpdateActivity with a
                    // single-space URL extra.
                    Intent intent = new Intent(context, UpdateActivity.class);
                    intent.putExtra("URL", " ");

                    context.startActivity(intent);
                }
            }
            else if (!silent) {
                // A failed download closes the progress dialog and says so.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Utils.showToast(context, context.getString(R.string.unsuccsess));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // A progress dialog must be supplied whenever the task is not silent.
        if (!silent) {
            progressDialog.setProgress(values[0]);
        }
    }
}
