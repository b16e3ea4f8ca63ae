/*
 * Runs the driver sign-in screen. It checks runtime permissions, the battery-optimization
 * exemption, network and GPS, then encodes the typed credentials as a Basic authorization value.
 * It requests settings and then messages from the API before handing both to a LoginResponseTask.
 * Results come back as "ACTION_CONNECT" broadcasts whose integer "status" extra picks the next
 * step: 0 opens BrowseActivity, 1 shows a stored error and 2 downloads an update. Error details
 * travel through the default SharedPreferences keys "errorMessage" and
 * "shouldShowSystemCheckNumber", which are written before the broadcast and reset when it is read.
 * The loginInProgress flag, set by performLogin, blocks a second attempt until a failure path,
 * onAccepted or onCompleted clears it.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.activities.ReservedOrdersActivity;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppActivity;
import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppHelper;
import com.gardezo.taxiplex.drivers.foxbox.FoxboxActivity;
import com.gardezo.taxiplex.drivers.objects.ApiMessage;
import com.gardezo.taxiplex.drivers.objects.ContactDetails;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.registration.RegistrationWebViewActivity;
import com.gardezo.taxiplex.drivers.containers.LabeledOption;
import com.gardezo.taxiplex.drivers.system.AppShutdown;
import com.gardezo.taxiplex.drivers.tasks.LoginResponseTask;
import com.gardezo.taxiplex.drivers.tasks.OrderCallbacks;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.PermissionUtils;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity 
implements 
	View.OnClickListener, 
	OrderCallbacks  {
    
    /**
     * Panel for the server-error or crash notice; the status receiver and onResume show it, and
     * its OK button hides it.
     */
    private RelativeLayout informationLayout;
    private TextView informationText;
    
    /**
     * The indeterminate "connecting" dialog opened by performLogin; the status receiver or onPause
     * dismisses it and sets the field back to null.
     */
    private ProgressDialog progressDialog;
    private BroadcastReceiver statusReceiver;
	/**
	 * Holds this activity itself, set in onCreate, not the application context; every preference
	 * lookup through it resolves to the same default file.
	 */
	private Context appContext;
	
    /**
     * Only the most recent task is kept, and startLoginTask cancels it before starting a new one.
     */
    private LoginResponseTask loginTask;
    
    /**
     * Assigned in onResume, so it stays null until the first resume; performLogin and
     * fetchMessages read the Basic auth value from it.
     */
    private MyApplication app;
    
    private EditText usernameField;
    private EditText passwordField;
    
    /**
     * Together with headers, holds the last GetSettings response that parsed as a JSON object.
     * Only that success handler fills them, and endSettingsAttempt clears both.
     */
    private JSONObject settings;
    private Header[] headers;
    
    private HackyDrawerLayout drawerLayout;
    private View drawerSideView;

    /**
     * Makes the username focus and keyboard step run only on the first resume after onCreate, not
     * after every return to the screen.
     */
    private boolean firstResume = true;

    /**
     * Set by performLogin and cleared by clearLoginInProgress. While it is true, further login
     * taps return early without sending requests.
     */
    private boolean loginInProgress = false;
    
    /**
     * The locale code this instance was created with; restartIfLocaleChanged compares the saved
     * preference against it.
     */
    private String locale;
    
    private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Shows a non-cancelable yes/no prompt when GPS is off. Yes opens the location settings screen
	 * and No only dismisses. Any failure in create or show is swallowed, so nothing appears if the
	 * window is already gone.
	 */
	private void showGpsOfflineDialog() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_offline_message))
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(final DialogInterface dialog, final int id) {
            	openLocationSettings();
            }
        })
        .setNegativeButton(getResources().getString(R.string.no_caption), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	// The cast assumes the builder produced a platform AlertDialog; any exception is
            	// logged to Crashlytics instead of crashing the click.
            	try {
	            	if (((android.app.AlertDialog) dialog).isShowing())
	            		dialog.dismiss();
            	} catch (Exception e) {
            		if (Flags.DEBUG) e.printStackTrace();
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 45");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
            	}
            }
        });
        try {
            final android.app.AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
	        		// Dialog buttons exist only once the dialog is shown, so resizing happens in
	        		// onShow rather than on the builder; both buttons get 26sp text and the same
	        		// minimum size.
	        		int defBtnHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
	        		int defBtnWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
	        		
	                Button btn = alert.getButton(android.app.Dialog.BUTTON_POSITIVE);
	        		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
	        		btn.setMinHeight(defBtnHeight);
	        		btn.setMinWidth(defBtnWidth);
	        		btn = alert.getButton(android.app.Dialog.BUTTON_NEGATIVE);
	        		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
	        		btn.setMinHeight(defBtnHeight);
	        		btn.setMinWidth(defBtnWidth);
                }
            });
            alert.show();
        }
        catch (Exception e) {}        
	}

	/**
	 * Same prompt structure as the GPS dialog, but the positive button opens the wireless settings
	 * screen.
	 */
	private void showInternetOfflineDialog() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.internet_offline_message))
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(final DialogInterface dialog, final int id) {
            	openWirelessSettings();
            }
        })
        .setNegativeButton(getResources().getString(R.string.no_caption), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	try {
	            	if (((android.app.AlertDialog) dialog).isShowing())
	            		dialog.dismiss();
            	} catch (Exception e) {
            		if (Flags.DEBUG) e.printStackTrace();
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 46");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
            	}
            }
        });

		try {
            final android.app.AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
	        		int defBtnHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
	        		int defBtnWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
	        		
	                Button btn = alert.getButton(android.app.Dialog.BUTTON_POSITIVE);
	        		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
	        		btn.setMinHeight(defBtnHeight);
	        		btn.setMinWidth(defBtnWidth);
	        		btn = alert.getButton(android.app.Dialog.BUTTON_NEGATIVE);
	        		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
	        		btn.setMinHeight(defBtnHeight);
	        		btn.setMinWidth(defBtnWidth);
                }
            });
            alert.show();
        }
        catch (Exception e) {}        
	}

	/**
	 * Returns true only when every required permission and background location are granted. In
	 * every other case it starts a permission request and returns false, so performLogin stops and
	 * the flow resumes in onRequestPermissionsResult. Request code 10001 covers the required group
	 * and 10003 covers background location. Example: required granted, background missing and no
	 * rationale shown gives no early return, so control reaches the toast below and background
	 * location is requested again.
	 */
	private boolean checkPermissions() {
		// When required permissions are missing but a rationale is due, this branch does not
		// return and control falls through to the toast path.
		if (!PermissionUtils.hasAllRequiredPermissions(LoginActivity.this)) {
			if (PermissionUtils.noRationaleNeeded(LoginActivity.this)) {
				ActivityCompat.requestPermissions(LoginActivity.this, PermissionUtils.getRequiredPermissions(), 10001);
				return false;
			}
		}
		else {
			if (PermissionUtils.hasBackgroundLocationPermission(LoginActivity.this)) {
				return true;
			}
			if (PermissionUtils.shouldShowBackgroundLocationRationale(LoginActivity.this)) {
				ActivityCompat.requestPermissions(LoginActivity.this, PermissionUtils.getBackgroundLocationPermissions(), 10003);
				return false;
			}
		}
		// Reached when a missing group was denied before and the system shows a rationale: the
		// toast gives it and the group is asked for again. A group denied for good is asked for
		// above, and the system refuses it at once.
		Utils.showToast(LoginActivity.this, getString(R.string.error_permissions));
		// Works out again which group is missing to choose the array and code: with the required
		// group granted it asks for background location under 10003, otherwise for the required
		// group under 10001.
		boolean hasRequired = PermissionUtils.hasAllRequiredPermissions(LoginActivity.this);
		ActivityCompat.requestPermissions(LoginActivity.this, hasRequired ? PermissionUtils.getBackgroundLocationPermissions() : PermissionUtils.getRequiredPermissions(), hasRequired ? 10003 : 10001);
		return false;
	}

	/**
	 * Code 10002 is the battery-optimization exemption request started by the login listener. On
	 * RESULT_OK the login button is clicked again, and the exemption check now passes, so
	 * performLogin runs. Any other result starts no login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 10002) && (resultCode == Activity.RESULT_OK)) {
			((Button) findViewById(R.id.login_button)).performClick();
		}
	}

	/**
	 * Continues login after the permission dialogs. A grant of the required group leads to the
	 * background location request, and a full grant clicks the login button again to restart the
	 * whole onClick flow. A denial only shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
											String[] permissions, 
											int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 10001) {
			if (PermissionUtils.hasAllRequiredPermissions(LoginActivity.this)) {
				if (!PermissionUtils.hasBackgroundLocationPermission(LoginActivity.this)) {
					ActivityCompat.requestPermissions(LoginActivity.this, PermissionUtils.getBackgroundLocationPermissions(), 10003);
					return;
				}
				else {
					((Button) findViewById(R.id.login_button)).performClick();
					return;
				}
			}
			Utils.showToast(LoginActivity.this, getString(R.string.error_permissions));
		}
		else if (requestCode == 10003) {
			if (PermissionUtils.hasBackgroundLocationPermission(LoginActivity.this)) {
				((Button) findViewById(R.id.login_button)).performClick();
				return;
			}
			Utils.showToast(LoginActivity.this, getString(R.string.error_permissions));
		}
	}

	/**
	 * Runs the login chain for the button: onClick, then the battery exemption check, then
	 * performLogin, which sends GetSettings, then fetchMessages, then proceedAfterSettings and
	 * finally startLoginTask. Each network step continues from inside the previous request's
	 * callback.
	 */
	private final class LoginButtonListener implements View.OnClickListener {

		private final Button button;

		private LoginButtonListener(final Button button) {
			this.button = button;
		}

		/**
		 * Reads the activity's headers and settings fields, not the messages handler's arguments.
		 * If either is null the attempt ends with no error, which makes the status receiver show
		 * the generic failure text.
		 */
		private void proceedAfterSettings() {
			if ((headers == null) || (settings == null)) {
				endSettingsAttempt(null);
				return;
			}
			startLoginTask(headers, settings);
		}

		/**
		 * Ends a settings request that stored no response. Both fields are cleared so a later
		 * proceedAfterSettings cannot reuse a response from an earlier attempt.
		 */
		private void endSettingsAttempt(final Throwable error) {
			headers = null;
			settings = null;
			reportLoginError(error);
			clearLoginInProgress();
		}

		/**
		 * Always continues to proceedAfterSettings whatever the outcome. Only a JSON array success
		 * stores a message list; every other success or failure stores null on the application.
		 */
		private void fetchMessages() {
			final ApiClient api = new ApiClient();
			api.addHeader("authorization", app.getBasicAuth());
			api.addHeader("accept", "application/json");
			// The headers parameters of this handler shadow the activity field;
			// proceedAfterSettings still uses the headers saved from GetSettings.
			api.get("Messages", null, new com.loopj.android.http.JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
					if (Flags.DEBUG) Log.e(TAG, "getMessages onFailure()");
					MyApplication.getInstance().setApiMessages(null);
					proceedAfterSettings();
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
					if (Flags.DEBUG) Log.e(TAG, "getMessages onFailure()");
					MyApplication.getInstance().setApiMessages(null);
					proceedAfterSettings();
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					if (Flags.DEBUG) Log.e(TAG, "getMessages onFailure()");
					MyApplication.getInstance().setApiMessages(null);
					proceedAfterSettings();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (Flags.DEBUG) {
						Log.e(TAG, "getMessages onSuccess()");
						Log.e(TAG, "getMessages response=" + responseString);
					}
					MyApplication.getInstance().setApiMessages(null);
					proceedAfterSettings();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					if (Flags.DEBUG) {
						Log.e(TAG, "getMessages onSuccess()");
						Log.e(TAG, "getMessages response=" + response.toString());
					}
					final ArrayList<ApiMessage> messages = new ArrayList<ApiMessage>();
					// Entries that fail to parse as ApiMessage are dropped, so the list can be
					// shorter than the array. An empty array stores an empty list rather than
					// null.
					if (response != null) {
						for (int i = 0; i < response.length(); i++) {
							try {
								messages.add(new ApiMessage(response.getJSONObject(i)));
							}
							catch (Exception e) {
								if (Flags.DEBUG) {
									e.printStackTrace();
								}
							}
						}
					}
					MyApplication.getInstance().setApiMessages(messages);
					proceedAfterSettings();
				}
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (Flags.DEBUG) {
						Log.e(TAG, "getMessages onSuccess()");
						Log.e(TAG, "getMessages response=" + response.toString());
					}
					MyApplication.getInstance().setApiMessages(null);
					proceedAfterSettings();
				}
			});
		}			

		/**
		 * Turns a failed settings request into a preference entry and a status 1 broadcast. The
		 * throwable's message is compared for exact equality: "Not Found" and "Internal Server
		 * Error" pick their own text and are also logged to Crashlytics and Analytics, "Bad
		 * Request" picks the credentials text and "Forbidden" the balance text. Any other message,
		 * or a null throwable, writes no errorMessage, so the receiver falls back to its generic
		 * text.
		 */
		private void reportLoginError(final Throwable t) {
			if (t != null) {
				if (Flags.DEBUG) {
					t.printStackTrace();
				}
			}

			String message = null;
			if (t != null) {
				message = t.getMessage();
			}

			String causeMessage = null;
            try {
            	if ((t != null) && (t.getCause() != null)) {
            		causeMessage = t.getCause().getMessage();
            	}
            } catch (final Exception e) {
            }

            boolean shouldShowSystemCheckNumber = true;
			// This local editor shadows the activity's settings field. The keys it writes are read
			// back and reset by the status receiver.
			SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            if (message != null) {
            	boolean serverNotFound = message.equals("Not Found");
            	if (serverNotFound) {
            		settings.putString("errorMessage", getResources().getString(R.string.connecting_failed_conn));
					if (Flags.TRUE) {
						FirebaseCrashlytics.getInstance().log("Error login, loginFailure() not found");
					}
					Bundle params = new Bundle();
					params.putString("error", "loginFailure() not found");
					FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", params);
            	}
            	
            	boolean credentialsIncorrect = message.equals("Bad Request");
            	if (credentialsIncorrect) {
            		settings.putString("errorMessage", getResources().getString(R.string.connecting_failed_creds));
            		shouldShowSystemCheckNumber = false;
            	} 
            	
            	boolean balanceIsAhead = message.equals("Forbidden");
            	if (balanceIsAhead) {
            		settings.putString("errorMessage", getResources().getString(R.string.connecting_failed_bal));
            		shouldShowSystemCheckNumber = false;
            	} 
            	
            	boolean internalServerError = message.equals("Internal Server Error");
            	if (internalServerError) {
            		settings.putString("errorMessage", getResources().getString(R.string.connecting_failed_internal));
					if (Flags.TRUE) {
						FirebaseCrashlytics.getInstance().log("Error login, loginFailure() internal server error");
					}
					Bundle params = new Bundle();
					params.putString("error", "loginFailure() internal server error");
					FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", params);
            	}
            }
            else {
            	// Checked only when the throwable has no message of its own: a cause message
            	// containing "303" selects the mock-location text and hides the information panel.
            	if ((causeMessage != null) && causeMessage.contains("303")) {
            		settings.putString("errorMessage", getResources().getString(R.string.connecting_failed_mock_locations));
            		shouldShowSystemCheckNumber = false;
            	}
            }
        	// Written on every path. Credentials, balance and mock-location failures set it to
        	// false, and all other cases, including a null throwable, leave it true so the
        	// receiver shows the server-error panel.
        	settings.putBoolean("shouldShowSystemCheckNumber", shouldShowSystemCheckNumber);
        	settings.apply();
            
			// apply() updates the in-memory preferences at once, so the receiver sees the values
			// just written even though the disk write happens later.
			Intent intent = new Intent("ACTION_CONNECT");
			intent.putExtra("status", 1);
			// The same flag decides whether the receiver checks the local database for reserved
			// orders; credential and balance failures skip that prompt.
			intent.putExtra("shouldShowReservedOrders", shouldShowSystemCheckNumber);
            sendBroadcast(intent);
		}

		/**
		 * Cancels any earlier task with interruption before starting a new one, and reads the
		 * password and the remember checkbox at this moment. The thread-pool executor keeps the
		 * task from queueing behind other AsyncTasks on the serial executor. This activity is
		 * passed in as the OrderCallbacks target.
		 */
		private void startLoginTask(final Header[] headers, final JSONObject settings) {
			if (loginTask != null) {
				loginTask.cancel(true);
			}
			final String password = passwordField.getText().toString().trim();
			final CheckBox rememberCheckBox = (CheckBox) findViewById(R.id.rememberCheckBox);
	    	loginTask = new LoginResponseTask(getApplicationContext(), 
	    										headers, 
	    										settings, 
	    										password, 
	    										rememberCheckBox.isChecked(), 
	    										LoginActivity.this);
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Runs the checks in a fixed order. The permission check comes before the in-progress
		 * flag, so a pending permission request never leaves the flag set. The flag is set only
		 * once that check passes, and the offline, GPS and request-failure paths all clear it
		 * again.
		 */
		private synchronized void performLogin() {
			if (!checkPermissions()) {
				return;
			}
			
			if (loginInProgress) {
				return;
			}
		 
			loginInProgress = true;
			
			final MyApplication application = MyApplication.getInstance();
			// Resets the application's order state and lists before a new session, so nothing left
			// from a previous login carries over.
			application.setCurrentOrderStatus(TripStatus.Empty);
			MyApplication.getInstance().clearActiveOrders();
			MyApplication.getInstance().cancelPendingOrders();
			MyApplication.getInstance().clearOrderLists();

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
 		 
 		 	final EditText usernameField = (EditText) findViewById(R.id.txt_username);
 			final EditText passwordField = (EditText) findViewById(R.id.txt_password);
 			final String username = usernameField.getText().toString().trim();
			final String password = passwordField.getText().toString().trim();
 			// Example: username "driver1" and password "pw" give "driver1:pw". NO_WRAP keeps the
 			// Base64 output on one line with no trailing newline, so it can be used as a header
 			// value.
 			final String usernamePassword = username + ":" + password;
 			final byte[] usernamePasswordBytes = usernamePassword.getBytes();
 			final String basicAuth = new String(Base64.encode(usernamePasswordBytes, Base64.NO_WRAP));
 		 	
 		 	// Stored on the application before the network and GPS checks; fetchMessages reads it
 		 	// back from there.
 		 	app.setBasicAuth(basicAuth);
 		 
 		 	final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 		 	// With no active network the user is offered the wireless settings, the button is
 		 	// re-enabled and the flag is cleared; no request is sent.
 		 	if ((connectivityManager == null) || 
 		 		(connectivityManager.getActiveNetworkInfo() == null) ||
 		 		!connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
 		 		showInternetOfflineDialog();
 		 		button.setEnabled(true);
 		 		clearLoginInProgress();
 		 		return;
 		 	}
 		 
 		 	final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
 		 	// The GPS provider must be enabled, not just any location provider; otherwise the
 		 	// location-settings prompt is shown and the attempt ends as in the offline case.
 		 	if ((locationManager == null) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
 		 		showGpsOfflineDialog();
 		 		button.setEnabled(true);
 		 		clearLoginInProgress();
 		 		return;
 		 	}
 		 
 		 	if (app.getCurrentOrderState() == null) {
 		 		app.setCurrentOrderStatus(TripStatus.Empty);
 		 	}
 		 
 		 	try {
            	// Skipped when the activity is finishing; the dialog stays open until the status
            	// receiver or onPause dismisses it.
            	if (!isFinishing())
            		progressDialog = ProgressDialog.show(LoginActivity.this, "", 
 		 											getResources().getString(R.string.connecting_message), 
 		 											true);
            } catch (Exception e) { }
 		 
 		 	String deviceName = android.os.Build.DEVICE;
 		 	String androidVersion = "" + android.os.Build.VERSION.SDK_INT;
	
 		 	String versionName = "";
 			try{
 				// The AppVersion parameter carries the integer versionCode despite the variable's
 				// name; if the lookup fails it stays empty.
 				versionName =  "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
 			}catch(PackageManager.NameNotFoundException e){
 				e.printStackTrace();
 			}
 			
 			DisplayMetrics metrics = new DisplayMetrics();
 			getWindowManager().getDefaultDisplay().getMetrics(metrics);
 			// Width and height in pixels divided by dpi give inches, and the hypotenuse is the
 			// screen diagonal. Example: 1920x1200 at 320 dpi on both axes gives 6.0 and 3.75
 			// inches, and sqrt(36 + 14.0625) is about 7.08.
 			String screenSize = "" + Math.sqrt(Math.pow( (metrics.widthPixels / metrics.xdpi), 2) + Math.pow( (metrics.heightPixels / metrics.ydpi), 2));
 			// Density times the 160 baseline gives the dpi bucket as a float string; a density of
 			// 2.0 sends "320.0".
 			String density = "" + (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
 			
 		 	boolean isMockEnabled = false;
 			// Read only on release builds below API 23. Any stored value other than "0" counts as
 			// enabled, and in every other case the flag stays false.
 			if (!Flags.DEBUG.booleanValue() && (Build.VERSION.SDK_INT < 23)) {
 				String mockEnabled = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
 				isMockEnabled = !mockEnabled.equals("0");
 			}
 			// Each value is URI-encoded, so spaces or symbols in the device name cannot break the
 			// query string.
 			String API_CALL = "GetSettings/?Version=" + Uri.encode(deviceName) + 
 							"&SDK=" + Uri.encode(androidVersion) + 
 							"&Screen=" + Uri.encode(screenSize) + 
 							"&Density=" + Uri.encode(density) + 
 							"&AppVersion=" + Uri.encode(versionName) + 
 							"&isMockEnabled=" + Uri.encode("" + isMockEnabled);			
 		 
 		 	if (Flags.DEBUG) {
 				Log.e("Version string", API_CALL);
 			}
 		 
 			final ApiClient api = new ApiClient();
 			api.addHeader("authorization", app.getBasicAuth());
 			api.addHeader("accept", "application/json");
			if (Flags.DEBUG) {
				Log.e(TAG, "getSettings accept=application/json");
			}
 			// Only a JSON object success moves on to the messages request. Array or string
 			// successes end the attempt with a null error, which shows the generic failure text
 			// along with the server-error panel; every failure passes its throwable on to
 			// reportLoginError.
 			api.get(API_CALL, null, new com.loopj.android.http.JsonHttpResponseHandler() {
			
	 			@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	 				if (Flags.DEBUG) {
	 					Log.e(TAG, "getSettings onFailure()");
	 				}
	 				endSettingsAttempt(error);
	 			}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
					if (Flags.DEBUG) {
						Log.e(TAG, "getSettings onFailure()");
					}
					endSettingsAttempt(error);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					endSettingsAttempt(null);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					endSettingsAttempt(null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					if (Flags.DEBUG) {
						Log.e(TAG, "getSettings onFailure()");
					}
					endSettingsAttempt(error);
				}
	 		
	 			@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	 				if (Flags.DEBUG) {
	 					Log.e(TAG, "getSettings onSuccess()");
	 				}
	 				// Saved on the activity because proceedAfterSettings runs later, from the
	 				// messages callback, and reads them from there.
	 				LoginActivity.this.headers = headers;
	 				LoginActivity.this.settings = response;
	 				fetchMessages();
	 			}
 			});
	 		// Re-enabled as soon as api.get returns, before any response arrives; loginInProgress
	 		// is what blocks a second attempt in the meantime.
	 		button.setEnabled(true);
		}

		/**
		 * On API 23 and later without the battery-optimization exemption, asks for it under
		 * request code 10002 and stops; login resumes from onActivityResult. If the settings
		 * screen cannot be started, login goes ahead directly, and below API 23 it always does.
		 */
		@Override
		public void onClick(final View v) {
			if ((!PermissionUtils.isIgnoringBatteryOptimizations(appContext)) &&
				(Build.VERSION.SDK_INT >= 23)) {
				try {
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				    intent.setData(Uri.parse("package:" + getPackageName()));
				    startActivityForResult(intent, 10002);
				}
				catch (final Exception ex) {
					performLogin();
				}
			}
			else {
				performLogin();
			}
		}
		
	}

	/**
	 * Acts only when the drawer is unlocked and open. Returning true tells onBackPressed that the
	 * press was used up.
	 */
	private boolean closeDrawerIfOpen() {
		if ((drawerLayout.getDrawerLockMode(drawerSideView) == DrawerLayout.LOCK_MODE_UNLOCKED) && 
			drawerLayout.isDrawerOpen(drawerSideView)) {
			drawerLayout.closeDrawer(drawerSideView);
			return true;
		}
		return false;
	}

	/**
	 * Shows a crash notice when "IsCrash" is set. The flag is cleared only by the Ok button, so a
	 * dialog dismissed another way shows again on the next resume. Returns TRUE when the dialog
	 * was shown and FALSE when it was not or an exception occurred.
	 */
	private Boolean checkCrashFlag(final SharedPreferences settings) {
		try {
			if (settings.getBoolean("IsCrash", false)) {
		        android.app.AlertDialog.Builder builder;
		        builder = new android.app.AlertDialog.Builder(LoginActivity.this); 
		        builder.setMessage(getResources().getString(R.string.crash_text));
		        builder.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = settings.edit();
			            editor.putBoolean("IsCrash", false);
			            editor.apply();
					}
		        });
		        builder.show();
		        return Boolean.TRUE;
			}
		}
		catch (final Exception e) {
		}
		return Boolean.FALSE;
	}

	/**
	 * Looks through the running services for the RabbitServiceNew class. If it is running, opens
	 * BrowseActivity and returns true, and onResume then leaves the map and notification flags
	 * alone.
	 */
	private boolean redirectIfServiceRunning() {
        try {
            ActivityManager manager = 
            		(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
	            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	            if ((services != null) && (services.size() > 0)) {
		            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
		                if (serviceInfo == null) {
		                	continue;
		                }
		                ComponentName componentName = serviceInfo.service;
		                if ((componentName != null) && 
			                ("com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew".equals(componentName.getClassName()))) {
		                	Intent intent = new Intent(getBaseContext(), BrowseActivity.class);
		                    startActivity(intent);
		                    return true;
		                }
		            }
	            }
            }
        }
        catch (final Exception e) {
        	if (Flags.TRUE) {
        		FirebaseCrashlytics.getInstance().recordException(e);
        	}
        }
        return false;
	}

	/**
	 * Caches the drawer views and wires its two items to the activity's onClick. The drawer is
	 * unlocked only when the "CountryId" preference equals 1, which is also its default when
	 * unset; otherwise it is locked closed, and both closeDrawerIfOpen and onKeyDown check that
	 * lock.
	 */
	private void setupDrawer() {
		drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_ndb);
		drawerSideView = (View) findViewById(R.id.sv_ndb);

		RelativeLayout rlNdbFoxbox = (RelativeLayout) findViewById(R.id.rl_ndb_foxbox);
		rlNdbFoxbox.setOnClickListener(this);

		RelativeLayout rlNdbBankLink = (RelativeLayout) findViewById(R.id.rl_ndb_bank_link);
		rlNdbBankLink.setOnClickListener(this);

        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getInt("CountryId", 1) == 1) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
	}

	/**
	 * Sets the drawer width to the larger of 30% of the screen width and 240dp. Example: a
	 * 1920px-wide screen gives 576px; if dpToPx(240) returns 480, the width is 576. Any exception,
	 * such as layout params that are not FrameLayout params, leaves the layout's own width.
	 */
	private void sizeDrawer() {
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int realWidth = metrics.widthPixels;
			int desiredWidth = (int) (0.3 * realWidth);
			
			int dp240Px = ScreenMetrics.getInstance(LoginActivity.this).dpToPx(240);
			FrameLayout.LayoutParams drawerLayoutParams = 
					(FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
			drawerLayoutParams.width = Math.max(desiredWidth, dp240Px);
			findViewById(R.id.ll_nd).setLayoutParams(drawerLayoutParams);
		}
		catch (final Exception e) {
		}		
	}

	/**
	 * Caches the information panel and credential fields used across the lifecycle methods, and
	 * loads the background through Picasso, sized to the view, center-cropped and without the
	 * fade-in.
	 */
	private void bindViews() {
		informationLayout = (RelativeLayout) findViewById(R.id.rl_a_login_information);

		RelativeLayout rlInformation = (RelativeLayout) findViewById(R.id.rl_a_login_information_ok);
		rlInformation.setOnClickListener(this);
		informationText = (TextView) findViewById(R.id.tv_a_login_information);

    	usernameField = (EditText) findViewById(R.id.txt_username);
    	passwordField = (EditText) findViewById(R.id.txt_password);

		final ImageView backgroundImage = (ImageView) findViewById(R.id.browseBackground);
		RequestCreator backgroundRequest = Picasso.with(this).load(R.drawable.background);
		backgroundRequest.fit();
		backgroundRequest.centerCrop();
		backgroundRequest.noFade();
		backgroundRequest.into(backgroundImage);
	}

	/**
	 * Opens the location source settings. Its request code 0 has no handling in onActivityResult,
	 * so coming back triggers nothing. If it cannot start, a toast is shown, and a failing toast
	 * is ignored too.
	 */
	private void openLocationSettings() {
		try {
			ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, 0);
		}
		catch (final Exception e2) {
        	try {
        		Utils.showToast(LoginActivity.this, getString(R.string.unsuccsess));
        	}
        	catch (final Exception e3) {
        	}
		}
	}

	/**
	 * Same as openLocationSettings, but for the wireless settings screen shown from the offline
	 * dialog.
	 */
	private void openWirelessSettings() {
		try {
	        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, 0);
		}
		catch (final Exception e2) {
        	try {
        		Utils.showToast(LoginActivity.this, getString(R.string.unsuccsess));
        	}
        	catch (final Exception e3) {
        	}
		}
	}

	/**
	 * Wraps the base context with the saved locale before any resources load, so every string on
	 * this screen follows the chosen language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

  /**
   * Reads the "ForbiddenApps" preference. If it is non-empty and ForbiddenAppHelper reports a
   * match on the device, opens ForbiddenAppActivity and broadcasts status 1 without the
   * reserved-orders prompt. In every case the in-progress flag is cleared.
   */
  @Override
  public void onAccepted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        String forbiddenApps = settings.getString("ForbiddenApps", "");
        if ((forbiddenApps != null) && (forbiddenApps.length() > 0)) {
            if (ForbiddenAppHelper.hasForbiddenApps(appContext, forbiddenApps)) {
                Intent intent = new Intent(appContext, ForbiddenAppActivity.class);
                intent.putExtra("forbiddenApps", forbiddenApps);
                intent.putExtra("OldVersion", false);
                startActivity(intent);
                Intent connectionIntent = new Intent("ACTION_CONNECT");
				connectionIntent.putExtra("status", 1);
				connectionIntent.putExtra("shouldShowReservedOrders", false);
                sendBroadcast(connectionIntent);
            }
        }
        clearLoginInProgress();
	}
	
	/**
	 * Starts an AdDownloadTask with the application, this activity and its preferences;
	 * loginInProgress is left set here.
	 */
	@Override
	public void onDeclined() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		new AdDownloadTask(app, appContext, settings).execute();
	}

	/**
	 * Broadcasts status 1 with the reserved-orders prompt enabled and logs an "Error" analytics
	 * event before clearing the flag. With no errorMessage stored the receiver shows the generic
	 * failure text.
	 */
	@Override
	public void onCompleted() {
		Intent intent = new Intent("ACTION_CONNECT");
		intent.putExtra("status", 1);
		intent.putExtra("shouldShowReservedOrders", true);
        sendBroadcast(intent);
		if (Flags.TRUE) {
			FirebaseCrashlytics.getInstance().log("Error login, loginSuccess() parsing settings error");
		}
		Bundle params = new Bundle();
		params.putString("error", "loginSuccess() parsing settings error");
		FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", params);
        clearLoginInProgress();
	}

    /**
     * Relaunches the screen when the saved "locale" (default "lt") differs from the one this
     * instance was built with, or when none was recorded. Example: the field holds "lt" and the
     * user picks "en", so this instance finishes and a new one is created with "en". Picking the
     * current language changes nothing.
     */
    public void restartIfLocaleChanged() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	String currentLocale = settings.getString("locale", "lt");
    	if ((locale == null) || ((currentLocale != null) && !currentLocale.equals(locale))) {
    		locale = currentLocale;
    		finish();
    		startActivity(new Intent(this, LoginActivity.class));
    	}
    }
	
    public void languageClick(View view) {
    	// The tag of each option is the locale code that gets saved, and value is the flag
    	// drawable drawn beside its label.
    	final LabeledOption[] languages = new LabeledOption[] {
    			new LabeledOption(getString(R.string.language_lt), R.drawable.lt, "lt"),
    			new LabeledOption(getString(R.string.language_en), R.drawable.gb, "en"),
    			new LabeledOption(getString(R.string.language_ru), R.drawable.ru, "ru")
    	};
        ArrayAdapter<LabeledOption> adapter = new ArrayAdapter<LabeledOption>(
        		this, android.R.layout.select_dialog_item,
                android.R.id.text1, languages) {

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	// Adds the flag icon to the left of each row; 5dp is rounded to pixels, so at
	        	// density 2.0, 10.5 becomes 10px.
	        	View view = super.getView(position, convertView, parent);
	        	TextView textView = (TextView) view.findViewById(android.R.id.text1);
	        	textView.setCompoundDrawablesWithIntrinsicBounds(languages[position].value, 0, 0, 0);
	        	textView.setCompoundDrawablePadding((int) (5f * getResources().getDisplayMetrics().density + 0.5f));
	        	return view;
	        }
        };
        final LabeledOption[] labeledOptions = languages;
        String title = getResources().getString(R.string.pick_a_language);
        try {
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = settings.edit();
                        // Saved before updateLocale and the restart check, so the recreated
                        // activity reads the new code in onCreate and attachBaseContext.
                        editor.putString("locale", labeledOptions[which].tag);
                        editor.apply();
                        LocaleHelper.updateLocale(appContext, labeledOptions[which].tag);
            			restartIfLocaleChanged();
                    }
                }).show();
        }
        catch (Exception e) {}
    }
    
    /**
     * Shows the flag for the saved locale. "el" has a flag even though the picker does not offer
     * it, and an unknown code falls back to the "lt" flag.
     */
    private void applyLanguageFlag() {
    	final ImageView languageFlag = (ImageView) findViewById(R.id.flagImage);
    	final Hashtable<String, Integer> languages = new Hashtable<String, Integer>();
    	Integer defaultValue = R.drawable.lt;
    	languages.put("lt", defaultValue);
    	languages.put("en", R.drawable.gb);
    	languages.put("el", R.drawable.gr);
    	languages.put("ru", R.drawable.ru);
    	String locale = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("locale", "lt");
    	Integer drawableId = languages.get(locale);
    	if (drawableId == null) {
    		drawableId = defaultValue;
		}
    	languageFlag.setImageDrawable(ContextCompat.getDrawable(appContext, drawableId));
    }

	/**
	 * Fixes landscape, records the locale and builds the layout. requestWindowFeature has to come
	 * before setContentView, and bindViews and the drawer setup need the inflated views.
	 */
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Flags.DEBUG) {
	    	Log.e("Login", "OnCreate");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		appContext = this;
		
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	locale = settings.getString("locale", "lt");
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
 			WindowManager.LayoutParams.FLAG_FULLSCREEN);

 		setContentView(R.layout.login);

    	firstResume = true;
		
    	bindViews();
	    
		setupDrawer();
		sizeDrawer();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the background drawable reference of the image view when the activity goes away.
		super.onDestroy();
		
		final ImageView backgroundImage = (ImageView) findViewById(R.id.browseBackground);
		backgroundImage.setBackground(null);
	}

	/**
	 * Closes an open drawer first. Otherwise AppShutdown.prepare runs and System.exit ends the
	 * process, so the super call after it is not reached.
	 */
	@Override
	public void onBackPressed() {
		if (closeDrawerIfOpen()) {
			return;
		}
		AppShutdown.prepare(this);
		System.exit(0);
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		// The Menu key toggles the drawer only when it is unlocked; when locked, the key goes to
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.getDrawerLockMode(drawerSideView) != DrawerLayout.LOCK_MODE_UNLOCKED) {
				return super.onKeyDown(keyCode, msg);
			}
			if (!drawerLayout.isDrawerOpen(drawerSideView))
			 	drawerLayout.openDrawer(drawerSideView);
			else
			 	drawerLayout.closeDrawer(drawerSideView);

			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses the progress dialog, clears the application's main activity class and saves a
	 * non-empty username. It also unregisters the status receiver, which onResume registers anew,
	 * so only one registration exists while the screen is visible; an exception from unregistering
	 * is swallowed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                if (Flags.DEBUG) e.printStackTrace();
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 15");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
		final MyApplication app = (MyApplication) getApplication();

 		app.mainActivityClass = null;
		if (usernameField.getText().toString().trim().length() != 0){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			settings.edit().putString("username",  usernameField.getText().toString().trim()).apply();
		}
		try {
            if (statusReceiver != null) {
                unregisterReceiver(statusReceiver);
            }
        } catch (Exception e) {}
    }

	public void onRegistrate(View v) {
		Intent intent = new Intent(getBaseContext(), RegistrationWebViewActivity.class);
        startActivity(intent);
	}

	/**
	 * Shows a horizontal 0–100 progress dialog and passes it to ApkDownloadTask with the given
	 * URL. This local dialog shadows the field, so the status receiver never dismisses it.
	 */
	private void downloadUpdate(final String updateURL) {
		final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
			
		progressDialog.setMessage(getString(R.string.download_message));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		try {
			if (!LoginActivity.this.isFinishing()) {
				progressDialog.show();
			}
		} catch (Exception e) { }
        
		ApkDownloadTask apkDownloadTask = new ApkDownloadTask(progressDialog, LoginActivity.this, false);
		apkDownloadTask.execute(updateURL);
	}

	/**
	 * Assigns the app field, fills the version label, handles crash and service checks, restores
	 * credentials, and installs a fresh login listener and status receiver. Auto-login runs last,
	 * after the listener and receiver are in place.
	 */
	@Override
	public void onResume() {
		super.onResume();

		applyLanguageFlag();

        MyApplication.getInstance().stopSystemAlertService();

		final MyApplication app = (MyApplication) getApplication();
		this.app = app;

		TextView versionTextView = (TextView) findViewById(R.id.versionText);
		if (versionTextView != null) {
	        try {
	        	String driverAppVersion = "";
	        	driverAppVersion = versionTextView.getText().toString();
	        	String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				// The label keeps its text across resumes, so the version and the " (DEV)" or "
				// (TEST)" suffix are appended only when missing. A suffix is added when
				// ApiClient2's base URL equals one of two fixed addresses.
				if(!driverAppVersion.contains(versionName))
		        	driverAppVersion += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				boolean devExists = driverAppVersion.contains(" (DEV)");
				if(!devExists && ApiClient2.getBaseUrl().equals("http://192.168.2.111/Dev-Drivers-API/"))
					driverAppVersion += " (DEV)";
				else {
					boolean testExists = driverAppVersion.contains(" (TEST)");
					if(!testExists && ApiClient2.getBaseUrl().equals("http://192.168.2.253/Drivers-API/"))
						driverAppVersion += " (TEST)";
				}
		        versionTextView.setText(driverAppVersion);
	        } catch (final PackageManager.NameNotFoundException nnfe) {
				nnfe.printStackTrace();
	        }
		}
 		
 		app.mainActivityClass = this.getClass();
     	
 		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        
		// Together with the next check, the map-centered and notifications-muted flags are reset
		// unless the service is running and no crash was flagged; after a crash they are reset
		// even when the redirect fires.
		if (checkCrashFlag(settings)) {
			app.mapCentered = true;
         	app.notificationsMuted = false;
		}
		
		if (redirectIfServiceRunning()) {
		}
		else {
			app.mapCentered = true;
        	app.notificationsMuted = false;
		}

		// A saved username wins over the typed text; with nothing saved, the current text stays.
		usernameField.setText(settings.getString("username", usernameField.getText().toString().trim()));
		// The saved password is restored only into an empty field and only when "rememberPassword"
		// is set, so a typed password is never overwritten.
		if (passwordField.getText().length() == 0) {
			CheckBox rememberPassword = (CheckBox) findViewById (R.id.rememberCheckBox);
			rememberPassword.setChecked(settings.getBoolean("rememberPassword", false));
			if(rememberPassword.isChecked()) {
				passwordField.setText(settings.getString("password_login", passwordField.getText().toString().trim()));
			}
		}

		Button login_button = (Button) findViewById(R.id.login_button);
        login_button.setOnClickListener(new LoginButtonListener(login_button));

        // Reacts to the outcome broadcasts: it dismisses the connecting dialog, handles the
        // status, then may offer the reserved-orders list and finally re-enables the login button.
        statusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent connectionIntent) {
                if ((connectionIntent != null) && 
                	(connectionIntent.getAction() != null) && 
                    connectionIntent.getAction().equals("ACTION_CONNECT")) {
                    
                    if (progressDialog != null) {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } catch (Exception e) {
                            if (Flags.DEBUG) e.printStackTrace();
                            if (Flags.TRUE) {
                                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 16");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    
                    // A missing status defaults to 1, the failure branch.
                    int status = connectionIntent.getIntExtra("status", 1);
                    switch (status) {
                    case 0:
                        Intent browse;

                        //login
                        browse = new Intent(getBaseContext(), BrowseActivity.class);
                        // "init_balance" is stored in cents, so 1250 becomes 12.5 passed as
                        // "Balance". Zero leaves the extra off altogether.
                        int balanceCents = PreferenceManager.getDefaultSharedPreferences(context).getInt("init_balance", 0);
                        double balance = 0;
                        if (balanceCents != 0) {
                        	balance = ((double) balanceCents)/100.0;
                        	browse.putExtra("Balance", balance);
                        }
                        startActivity(browse);
                    	break;
                    case 1:
                        String errorMessage = "";
                        boolean shouldshowSystemCheckNumber = true;
           
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        
                        // Read and then reset, so each message is shown once. A missing
                        // "shouldShowSystemCheckNumber" counts as false here, so the panel stays
                        // hidden.
                        errorMessage = settings.getString("errorMessage", "");
                        shouldshowSystemCheckNumber = settings.getBoolean("shouldShowSystemCheckNumber", false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("errorMessage", "");
                        editor.putBoolean("shouldShowSystemCheckNumber", false);
                        editor.apply();
                        
                    	if (errorMessage == null) {
                    		errorMessage = "";
                    	}
                    	if (errorMessage.length() == 0) {
                    		errorMessage = getResources().getString(R.string.connecting_failed);
                    	}
                    	
                    	try {
                    		Utils.showToast(context, errorMessage);
                    	}
                    	catch (final Exception e) {
                    	}

                        // On failure the messaging service is stopped both through its static stop
                        // method and through stopService.
                        RabbitServiceNew.stopRabbitService();
                        stopService(new Intent(context, RabbitServiceNew.class));
                        
                        if (shouldshowSystemCheckNumber) {
                        	informationText.setText(Html.fromHtml(getString(R.string.information_server_error)));
                            // Once the server-error text is shown, tapping it opens the dialer
                            // through the activity's onClick.
                            informationText.setOnClickListener(LoginActivity.this);

                            informationLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        downloadUpdate(connectionIntent.getStringExtra("updateURL"));
                        break;
                    }
                    
                    try {	
                        // Runs after any status. It queries the local reserved-order database for
                        // the username in the field, and when at least one order exists it asks
                        // whether to open ReservedOrdersActivity.
                        boolean shouldShowReservedOrders = connectionIntent.getBooleanExtra("shouldShowReservedOrders", false);
                        if (shouldShowReservedOrders) {
		                    ReservedOrderDatabase database = new ReservedOrderDatabase(getApplicationContext());
		                    if (Flags.DEBUG) {
								Log.e(TAG, "callID=" + settings.getString("callID", ""));
							}
		                    final String userName = usernameField.getText().toString().trim();
		                    if (Flags.DEBUG) {
		                    	Log.e(TAG, "entered userName=" + userName);
		                    }
		                    List<ContactDetails> list = database.getReservedOrders(getApplicationContext(), userName);
		    				if(list.size() > 0) {
		                        try {
		        		            final android.app.AlertDialog.Builder builder = 
		        		            		new android.app.AlertDialog.Builder(LoginActivity.this);
		        		            builder.setMessage(getResources().getString(R.string.reserved_orders_unable_to_login, list.size()));
		        		            builder.setNegativeButton(getString(R.string.no_caption), new DialogInterface.OnClickListener() {
		        		                @Override
		        						public void onClick(final DialogInterface dialog, final int id) {
		        		                }
		        		            });
		        		            builder.setPositiveButton(getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
		        		                @Override
		        						public void onClick(final DialogInterface dialog, final int id) {
		        		                    startActivity(new Intent(LoginActivity.this, ReservedOrdersActivity.class));        		                  
		        		                }
		        		            });
		        		            final android.app.AlertDialog dialog = builder.create();
		        		            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		        		                @Override
		        		                public void onShow(DialogInterface dialogInterface) {
		        		                    int defBtnHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
		        		                    int defBtnWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);

		        		                    Button btn = dialog.getButton(android.app.Dialog.BUTTON_POSITIVE);
		        		                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		        		                    btn.setMinHeight(defBtnHeight);
		        		                    btn.setMinWidth(defBtnWidth);
		        		                    btn = dialog.getButton(android.app.Dialog.BUTTON_NEGATIVE);
		        		                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		        		                    btn.setMinHeight(defBtnHeight);
		        		                    btn.setMinWidth(defBtnWidth);
		        		                }
		        		            });
		        		            dialog.show();
		        		        }
		        		        catch (final Exception e){
		        		        	if (Flags.DEBUG) e.printStackTrace();
		        		        }
		                    }
                        }
                        }
                    catch (final Exception e){
                    	if (Flags.DEBUG) e.printStackTrace();
                    }
                }
                
                login_button.setEnabled(true);
            }
        };

        final IntentFilter statusIntentFilter = 
                new IntentFilter("ACTION_CONNECT");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(LoginActivity.this, statusReceiver, statusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // On the first resume only, focuses an empty username field and opens the keyboard.
        if ((usernameField != null) && firstResume) {
        	firstResume = false;
         
			if (usernameField.getText().toString().trim().length() == 0) {
				usernameField.requestFocus();
				Utils.showKeyboard(LoginActivity.this, LoginActivity.this.getCurrentFocus());
			}
		}	
		
        if (Flags.DEBUG) {
        	Log.e(TAG, "crashed==" + settings.getBoolean("crashed", false));
		}
		// "crashed" is separate from "IsCrash": it shows the crash text in the information panel
		// once and is then reset, and clearing the click listener stops that text from opening the
		// dialer.
		if (settings.getBoolean("crashed", false)) {
			settings.edit().putBoolean("crashed", false).apply(); 
			informationText.setText(getString(R.string.app_crashed));
			informationText.setOnClickListener(null);
			informationLayout.setVisibility(View.VISIBLE);
		}
		else {
			informationLayout.setVisibility(View.GONE);
		}
		autoLoginIfRequested();
    }

	/**
	 * A one-shot re-login request. The preference is cleared before the field checks, so a request
	 * made while either field is empty is dropped, not kept for later. callOnClick runs the
	 * listener directly, without touch feedback.
	 */
	private void autoLoginIfRequested() {
		final boolean shouldReLogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("PREFS_SHOULD_RELOGIN", false);
		if (!shouldReLogin) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("PREFS_SHOULD_RELOGIN", false).apply();
		if (usernameField == null || passwordField == null) {
			return;
		}
		if (usernameField.getText().toString().trim().length() <= 0 || passwordField.getText().toString().trim().length() <= 0) {
			return;
		}
		final Button login_button = (Button) findViewById(R.id.login_button);
		if (login_button != null) {
			login_button.callOnClick();
		}
	}



    /**
     * The activity-level handler for the information panel, both drawer items and the server-error
     * text; the login button has its own listener.
     */
    public void onClick(final View arg0) {
      Intent intent = null;
      Uri uri = null;
      
      switch (arg0.getId()) {
        case R.id.rl_a_login_information_ok:
            informationLayout.setVisibility(View.GONE);
            break;
        case R.id.rl_ndb_foxbox:
        	closeDrawerIfOpen();

    		// Opens a fixed external web page through ACTION_VIEW.
    		intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse("http://www.foxbox.lt/?page_id=74&lang=lt"));
    		startActivity(intent);
        	break;
        case R.id.rl_ndb_bank_link:
        	closeDrawerIfOpen();

        	// The bank-link screen needs a username, which is passed on as "userid"; with an empty
        	// field only a toast is shown.
        	if (usernameField.getText().toString().trim().length() == 0) {
        		try {
            		Utils.showToast(LoginActivity.this, getString(R.string.enter_username_msg));
        		}
        		catch (final Exception e) {
        		}
        		break;
        	}
        	
    		intent = new Intent(this, FoxboxActivity.class);
    		intent.putExtra("userid", usernameField.getText().toString().trim());
    		startActivity(intent);
        	break;
        case R.id.tv_a_login_information:
            try {
            	// ACTION_DIAL only fills in a fixed number in the dialer, so no call permission is
            	// needed; failures are ignored.
            	uri = Uri.parse("tel:" + "800000000");

            	intent = new Intent(Intent.ACTION_DIAL, uri);
            	startActivity(intent);
            }
            catch (final Exception e) {
            }
        default:
        }
    }
    
    /**
     * Opens a fixed site in the browser. EXTRA_APPLICATION_ID asks the browser to reuse the window
     * it opened earlier for this app instead of opening a new one.
     */
    public void LinkOnClick(View v)
	{
		try {
			String url = "https://drivers.taxi.example";
			Uri uri = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
			launchBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(launchBrowser);
		}
		catch (Exception e) { }
	}

    /**
     * Called from the failure paths and the order callbacks to allow a new login attempt.
     */
    private synchronized void clearLoginInProgress() {
    		loginInProgress = false;
    }

}
