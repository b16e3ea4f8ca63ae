/*
 * Downloads every ad file whose link the API client returns into numbered files 0, 1, 2… in a
 * background task. The files go in the app's external directory when storage is low and in its
 * internal files directory otherwise. Each file is named .swf when the Flash package is installed
 * and .png otherwise, whatever the link's own extension. After the downloads, files from the next
 * free index upward are deleted up to the first index with no file. This removes leftovers from an
 * earlier, longer batch.
 */
package com.gardezo.taxiplex.drivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.flags.AppFlags;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class AdDownloadTask extends AsyncTask<String, Integer, String> {
	private final static String TAG = AdDownloadTask.class.getSimpleName();

	private MyApplication app;
	private SharedPreferences prefs;
	/**
	 * The context is held weakly so that a queued task does not keep it alive.
	 */
	private WeakReference<Context> contextRef;

	AdDownloadTask(MyApplication app, Context context, SharedPreferences prefs) {
        
		this.app = app;
		this.contextRef = new WeakReference<>(context);
		this.prefs = prefs;
	}

	/**
	 * Returns true only when the package manager finds the Flash player package; a missing package
	 * arrives as the caught exception.
	 */
	private boolean isFlashInstalled() {
		try {
			contextRef.get().getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return false;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {
        Context context = contextRef.get();
		SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// Stores 0 under currentURL in the default preferences before any link is fetched.
		sharedPrefEdit.putInt("currentURL", 0);
		sharedPrefEdit.apply();

		boolean isFlashInstalled = isFlashInstalled();

		InputStream input;
		OutputStream output;
		int fileCounter = 0;

        Log.e("AdDownloader", "Start");

		ApiClient2 apiClient = new ApiClient2(app);
		//
		// Download all ads.
		//
		LinkedList<String> adLinks = apiClient.getAdLinks(prefs.edit());

		// With no links the method returns before the cleanup loop, so existing files stay in
		// place.
		if (adLinks.isEmpty()) {
			return null;
		}

		for (String strUrl : adLinks) {
			URL myFileUrl;
			input = null;
			output = null;

			try {
				myFileUrl = new URL(strUrl);

				if (AppFlags.enabled)
					Log.e(TAG, "Ad URL=" + myFileUrl.toString());

				// When Flash is absent, Flash links are skipped without advancing fileCounter, so
				// the numbered files stay contiguous.
				if (!isFlashInstalled && myFileUrl.toString().contains(".swf")) {
					continue;
				}

				URLConnection conn = myFileUrl.openConnection();
				conn.connect();
				int fileLength = conn.getContentLength();
				File file;

				if (MyApplication.isStorageLow()) {
					File baseDirectory = Environment.getExternalStorageDirectory();

					try {
						baseDirectory = MyApplication.getAppExternalDir(context);
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					file = isFlashInstalled ?
							new File(baseDirectory, fileCounter + ".swf"):
							new File(baseDirectory, fileCounter + ".png");
				}
				else {
					File baseDirectory = context.getFilesDir();

					file = isFlashInstalled ?
							new File(baseDirectory, fileCounter + ".swf"):
							new File(baseDirectory, fileCounter + ".png");
				}

				// Start downloading and writing.
				input = new BufferedInputStream(myFileUrl.openStream());
				output = new FileOutputStream(file);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				// Progress is the total bytes times 100 divided by the reported length, computed
				// as a long to avoid int overflow; 262144 of 524288 bytes gives 50.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// The counter advances only after a complete write. After a failed download, the
				// next ad overwrites the same index, or the cleanup loop deletes the partial file.
				++fileCounter;
                Log.e("AdDownloader", "Next");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(output);
				closeQuietly(input);
			}
		}

        Log.e("AdDownloader", "Finish");

		//
		// Delete the remaining old files until we encounter an empty position in sequence.
		//
		boolean truncateOk = true;

		// Each pass deletes the file at fileCounter and stops after the first index where no file
		// existed, checked before the delete. With 3 new files and 5 old ones, files 3 and 4 are
		// removed and the loop ends at 5.
		while (truncateOk) {
			File file;

			if (MyApplication.isStorageLow()) {
				File baseDirectory = Environment.getExternalStorageDirectory();

				try {
					baseDirectory = MyApplication.getAppExternalDir(context);
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				file = isFlashInstalled ?
						new File(baseDirectory, fileCounter + ".swf"):
						new File(baseDirectory, fileCounter + ".png");
			}
			else {
				File baseDirectory = context.getFilesDir();

				file = isFlashInstalled ?
						new File(baseDirectory, fileCounter + ".swf"):
						new File(baseDirectory, fileCounter + ".png");
			}

			truncateOk = file.exists();
			file.delete();

			++fileCounter;
		}

		return null;
	}
}
