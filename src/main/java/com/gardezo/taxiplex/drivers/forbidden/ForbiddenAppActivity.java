/*
 * Blocking screen that lists installed apps from a forbidden list and walks the user through
 * uninstalling them one at a time. The list comes from the forbiddenApps intent extra, else from
 * the ForbiddenApps preference, or from a single fixed package when the OldVersion extra is set.
 * onResume rebuilds the list each time the system uninstall dialog returns and finishes the screen
 * once nothing is left.
 */
package com.gardezo.taxiplex.drivers.forbidden;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.MainActivity;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.adapters.AppListAdapter;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

public class ForbiddenAppActivity extends MainActivity {
	ListView appList;
	private boolean uninstallStarted = false;
	private String lastUninstalledApp = "";
	private String forbiddenApps = null;

	/**
	 * Records which package was sent to the system uninstaller so the next onResume can tell
	 * whether it was removed.
	 */
	private void uninstallPackage(String app) {
		uninstallStarted = true;
		lastUninstalledApp = app;

		ForbiddenAppHelper.uninstallApp(this, app);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

	public void logOut(View v) {
		showQuitDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forbidden);

		setCurrentActivity(this);

		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().containsKey("forbiddenApps")) {
				this.forbiddenApps =
					this.getIntent().getExtras().getString("forbiddenApps");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed without any action and never closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		if (Flags.DEBUG) {
			Log.e("FAA", "onResume()");
		}
		super.onResume();
		boolean oldApp = this.getIntent().getBooleanExtra("OldVersion", false);
		TextView appMsg =
			(TextView) this.findViewById(
				R.id.forbiddenAppMessage);
		String oldAppMsg =
			this.getResources().getString(
				R.string.old_app_found);
		String msgNewApps =
			this.getResources().getString(
				R.string.forbidden_apps_found
			);
		appMsg.setText((oldApp ? oldAppMsg : msgNewApps).toString());
		// A missing or empty extra falls back to the saved preference, which itself defaults to an
		// empty string.
		if (
			this.forbiddenApps == null || this.forbiddenApps.length() == 0
		) {
			this.forbiddenApps = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getString("ForbiddenApps", "");
		}
		if (Flags.DEBUG) {
			Log.e("ForbiddenApps", this.forbiddenApps);
		}
		String apps[] = ForbiddenAppHelper.getForbiddenAppNames(
			this.getApplicationContext(), oldApp ? "com.eTaksi" : this.forbiddenApps
		);
		if (apps.length == 0){
			this.finish();
		} else {
			this.appList =
				(ListView) this.findViewById(
					R.id.forbiddenAppList
				);
			this.appList.setAdapter(new AppListAdapter(this, apps));
			String app = this.appList.getItemAtPosition(0).toString();
			// Chains uninstalls: if the top entry changed, the previous package is gone and the
			// next uninstall starts; if the top entry is unchanged, the user cancelled and the
			// chain stops. For example, with a.b;c.d the screen uninstalls a.b, returns with list
			// c.d and starts c.d, then returns with an empty list and finishes.
			if (uninstallStarted) {
				if (!app.equals(lastUninstalledApp)) {
					uninstallPackage(app);
				} else {
					uninstallStarted = false;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void startUninstall(View v) {
		String app = this.appList.getItemAtPosition(0).toString();

		this.uninstallPackage(app);
	}
}
