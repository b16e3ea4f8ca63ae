/*
 * Lets the user resume a registration or start a new one, both through FormActivity, with the
 * screen kept on and the orientation locked to sensor landscape from API 9.
 */
package com.gardezo.taxiplex.drivers.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.gardezo.taxiplex.drivers.R;

public class ContinueRegistrationActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.continue_registration);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Forwards the RegistrationID extra this activity was started with; when that extra is absent,
	 * null is put instead.
	 */
	public void onContinue(View v) {
		Intent i = new Intent(getBaseContext(), FormActivity.class);
		i.putExtra("RegistrationID", getIntent().getStringExtra("RegistrationID"));
		startActivity(i);
	}

	/**
	 * Starts FormActivity with no RegistrationID extra.
	 */
	public void onNew(View v) {
		startActivity(new Intent(getBaseContext(), FormActivity.class));
	}
}
