/*
 * Lets the user photograph registration documents one at a time and upload each one in the
 * background. The photo button opens the system camera with request code 1111. onActivityResult
 * compresses the returned bitmap to JPEG and passes it to UploadTask, which sends it with the
 * RegistrationID from the launching intent and the document type chosen in the spinner. The
 * progress dialog shown in onPreExecute is dismissed in onPostExecute or onPause. onNext confirms
 * the registration is complete, clears the saved RegistrationID and returns to LoginActivity.
 */
package com.gardezo.taxiplex.drivers.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.LoginActivity;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.ByteArrayEntity;

public class CustomCameraActivity extends Activity {
	/**
	 * Shared by the activity and UploadTask; it is null when no dialog is up, including when
	 * onPreExecute skipped showing one because the activity was finishing.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		setContentView(R.layout.camera);

		Button photoButton = (Button) this.findViewById(R.id.photoButton);
		photoButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// onActivityResult checks for the same 1111; results with any other
						// request code are ignored.
						startActivityForResult(intent, 1111);
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			// Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in the "data"
			// extra, and that thumbnail is what gets uploaded.
			Bitmap bmp = (Bitmap) data.getExtras().get("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG quality; the bytes are wrapped in a ByteArrayEntity
			// because ApiClient2.uploadFile takes one.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			ByteArrayEntity entity = new ByteArrayEntity(bytes);

			// Each accepted photo starts a separate upload task.
			new UploadTask().execute(entity);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The field is cleared only when the dialog was showing, so a dialog that was never shown
		// keeps its reference. Dismiss failures are printed in debug builds and sent to
		// Crashlytics.
		if (progressDialog != null) {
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
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 35");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
	}

	/**
	 * Runs after onStart and before onResume, so the position restored here is what onResume reads
	 * and reapplies after it swaps the adapter.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Spinner spinner = (Spinner) findViewById(R.id.docSpinner);
		spinner.setSelection(savedInstanceState.getInt("DocTypePosition"));
	}

	@Override
	public void onResume() {
		super.onResume();

		Spinner spinner = (Spinner) findViewById(R.id.docSpinner);
		// getSelectedItemPosition returns -1 when nothing is selected, which the check below
		// skips.
		int position = spinner.getSelectedItemPosition();
		// The adapter is rebuilt from R.array.doctype on every resume; the selection is kept.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.doctype));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (position >= 0) {
			spinner.setSelection(position);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Spinner spinner = (Spinner) findViewById(R.id.docSpinner);
		// The key must match the one read in onRestoreInstanceState.
		outState.putInt("DocTypePosition", spinner.getSelectedItemPosition());
	}

	/**
	 * Only the positive button does anything. commit writes the cleared RegistrationID
	 * synchronously before LoginActivity starts, so the login screen never sees the old value.
	 */
	public void onNext(View v) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Užbaigti registraciją")
				.setMessage("Aš patvirtinu, kad pateikiama informacija yra išsami ir teisinga, o pateikiamos dokumentų nuotraukos yra tikros, aš turiu jose esančių dokumentų originalus ir esu teisėtas dokumentų savininkas ar naudotojas.")
				.setPositiveButton("Tvirtinu",
				                   new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int whichButton) {
						                   // clear RegistrationID
						                   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CustomCameraActivity.this).edit();
						                   editor.putString("RegistrationID", null);
						                   editor.commit();

						                   // Launch Login activity
						                   Intent login = new Intent(CustomCameraActivity.this, LoginActivity.class);
						                   // CLEAR_TOP removes the activities above an existing
						                   // LoginActivity in the task, so if login sits below
						                   // them the registration screens leave the back stack.
						                   login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						                   login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						                   startActivity(login);
					                   }
				                   }).setNegativeButton("Atšaukti", null).show();
	}

	protected class UploadTask extends AsyncTask<ByteArrayEntity, Void, Integer> {
		@Override
		protected Integer doInBackground(ByteArrayEntity... entities) {
			// get doc type
			Spinner spinner = (Spinner) findViewById(R.id.docSpinner);

			ApiClient2 client = new ApiClient2();
			// Only the first entity is sent, and execute is always called with one. Uri.encode
			// percent-encodes both strings, so a document type such as "ID card" is sent as
			// "ID%20card".
			return client.uploadFile(
					Uri.encode(getIntent().getStringExtra("RegistrationID")),
					Uri.encode(spinner.getSelectedItem().toString()),
					entities[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null) {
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
						FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 36");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}

			try {
				// 0 counts as success and any other code as failure. A null result throws while
				// unboxing, and the outer catch swallows it, so neither a toast nor a dialog
				// appears.
				if (result == 0) {
					Utils.showToast(CustomCameraActivity.this, "Dokumentas įkeltas sėkmingai");
				} else {
					AlertDialog dialog = new AlertDialog.Builder(CustomCameraActivity.this).create();
					dialog.setTitle("Klaida");
					dialog.setMessage("Registracija nepavyko. Pamėginkite dar kartą.");
					dialog.setCancelMessage(null);
					dialog.setButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							try {
								if (dialog != null) {
									AlertDialog alert = (AlertDialog) dialog;
									if (alert.isShowing()) {
										dialog.dismiss();
									}
								}
							} catch (Exception e) {
								if (Flags.DEBUG) {
									e.printStackTrace();
								}
								if (Flags.TRUE) {
									FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 37");
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}
						}
					});
					dialog.show();
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		protected void onPreExecute() {
			// Skipped while the activity is finishing, so no dialog is attached to an activity
			// that is going away; progressDialog then keeps its earlier value.
			if (!isFinishing()) {
				progressDialog = ProgressDialog.show(
						CustomCameraActivity.this,
						"",
						getResources().getString(R.string.progress_message),
						true);
			}
		}
	}
}
