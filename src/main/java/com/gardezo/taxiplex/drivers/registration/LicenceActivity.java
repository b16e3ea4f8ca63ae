/*
 * Shows the licence screen and only lets the driver continue after ticking the acceptance box,
 * then opens the registration form.
 */
package com.gardezo.taxiplex.drivers.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.gardezo.taxiplex.drivers.R;

public class LicenceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.licence);
    }

    /**
     * Starts FormActivity without a "RegistrationID" extra, so the form begins a new registration
     * under a fresh UUID.
     */
    public void onNext(View view) {
        startActivity(new Intent(getBaseContext(), FormActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The Next button is enabled exactly while accept_licence is checked, so unticking the box
     * disables it again.
     */
    public void onCheckbox(View view) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.accept_licence);
        Button button = (Button) findViewById(R.id.next_button);
        button.setEnabled(checkBox.isChecked());
    }
}
