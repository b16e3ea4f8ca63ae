/*
 * Collects a driver's registration details on a form, sends them to the server and, on success,
 * moves on to a camera screen with the same registration ID. The ID comes from the launching
 * intent or from a new random UUID. With an intent ID, the existing registration is fetched in the
 * background and copied into the views. readForm copies the views into a fresh RegistrationForm
 * and populateForm does the reverse, both through the view fields bound in onResume. Both
 * background tasks share the one progressDialog field: onPreExecute shows it and onPostExecute
 * dismisses and clears it.
 */
package com.gardezo.taxiplex.drivers.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.containers.RegistrationForm;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.ApiClient2;

import java.util.UUID;

public class FormActivity extends Activity {

    /**
     * Form last built by readForm or stored by LoadRegistrationTask; SubmitRegistrationTask
     * serializes whatever this field holds when its background work runs.
     */
    private RegistrationForm registration;
    /**
     * Identifies the registration across screens: it is set into the form, stored in default
     * shared preferences after a successful submit, and passed on to CustomCameraActivity.
     */
    private String registrationId;
    /**
     * Null until a task's onPreExecute shows a dialog, and set back to null once that dialog is
     * dismissed.
     */
    private ProgressDialog progressDialog;
    private TextView nameView;
    private TextView surnameView;
    private TextView personalNumberView;
    private TextView addressView;
    private TextView emailView;
    private TextView phoneView;
    private TextView carNoView;
    private TextView carDateView;
    private TextView docNoView;
    private TextView doc1NoView;
    private Spinner carColorSpinner;
    private TextView carMarkView;
    private TextView carModelView;
    private TextView passengersView;
    private TextView districtView;
    private TextView companyView;
    private TextView referralView;
    private TextView notesView;
    private CheckBox consentBox;

    /**
     * Builds a new RegistrationForm on each call from the current registrationId and the contents
     * of every view, so it reflects the screen at the moment Next is pressed; the view fields must
     * already be bound by onResume.
     */
    private void readForm() {
        registration = new RegistrationForm();
        registration.setRegistrationId(registrationId);
        registration.setName(nameView.getText().toString());
        registration.setSurname(surnameView.getText().toString());
        registration.setPersonalId(personalNumberView.getText().toString());
        registration.setHomeAddress(addressView.getText().toString());
        registration.setEmail(emailView.getText().toString());
        registration.setPhone(phoneView.getText().toString());
        registration.setCarRegId(carNoView.getText().toString());
        registration.setCarDate(carDateView.getText().toString());
        registration.setDocumentNo(docNoView.getText().toString());
        registration.setDocument1No(doc1NoView.getText().toString());
        // The colour is stored as the spinner's position, not its label: picking the third colour
        // gives position 2, stored as "2", which populateForm turns back into a selection.
        registration.setCarColorId(String.valueOf(carColorSpinner.getSelectedItemPosition()));
        registration.setCarMark(carMarkView.getText().toString());
        registration.setCarModel(carModelView.getText().toString());
        registration.setPassengers(passengersView.getText().toString());
        registration.setDistrictName(districtView.getText().toString());
        registration.setCompanyId(companyView.getText().toString());
        registration.setReferal(referralView.getText().toString());
        registration.setNotes(notesView.getText().toString());
        registration.setCc(consentBox.isChecked());
    }

    /**
     * Copies every field of the current registration back into the bound views; called only after
     * LoadRegistrationTask has stored a non-null result.
     */
    private void populateForm() {
        nameView.setText(registration.getName());
        surnameView.setText(registration.getSurname());
        personalNumberView.setText(registration.getPersonalId());
        addressView.setText(registration.getHomeAddress());
        emailView.setText(registration.getEmail());
        phoneView.setText(registration.getPhone());
        carNoView.setText(registration.getCarRegId());
        carDateView.setText(registration.getCarDate());
        docNoView.setText(registration.getDocumentNo());
        doc1NoView.setText(registration.getDocument1No());
        // Integer.valueOf needs getCarColorId to hold decimal digits, such as "2", that form a
        // valid position in the colour list; an empty colour keeps the first entry.
        carColorSpinner.setSelection(registration.getCarColorId().isEmpty() ? 0 : Integer.valueOf(registration.getCarColorId()));
        carMarkView.setText(registration.getCarMark());
        carModelView.setText(registration.getCarModel());
        passengersView.setText(registration.getPassengers());
        districtView.setText(registration.getDistrictName());
        companyView.setText(registration.getCompanyId());
        referralView.setText(registration.getReferal());
        notesView.setText(registration.getNotes());
        consentBox.setChecked(registration.isCc());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensor-driven landscape is requested only on Gingerbread (API level 9) and above, where
        // this orientation constant exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Keeps the display on while the form is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.registration_form);

        // An ID in the extra means an existing registration: it is kept, and its data is fetched
        // in the background with the progress dialog shown until the result arrives.
        String id = getIntent().getStringExtra("RegistrationID");
        if (id != null) {
            registrationId = id;
            new LoadRegistrationTask().execute(new String[] {registrationId});
        } else {
            // With no extra, a fresh UUID, kept while this screen lives.
            registrationId = UUID.randomUUID().toString();
        }
    }

    /**
     * Reads the views into a fresh form. When isComplete accepts it, the form is sent in the
     * background. Otherwise an alert about missing required fields appears and nothing is sent.
     */
    public void onNext(View view) {
        readForm();
        if (registration.isComplete()) {
            new SubmitRegistrationTask().execute();
        } else {
            // The alert's button only closes it; any exception from building or showing the alert
            // is swallowed so it does not propagate out of the click.
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Registracija nebaigta")
                        .setMessage("Ne visi privalomi laukai užpildyti")
                        .setPositiveButton("Gerai", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        // A showing progress dialog is dismissed when the screen leaves the foreground. If no
        // dialog was ever shown the field is null. Any exception here is caught, printed only when
        // Flags.DEBUG is set, and logged and recorded through Crashlytics.
        super.onPause();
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
                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 38");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not just once. The views are looked up again, but the adapter
        // is set only on the first resume.
        nameView = (TextView) findViewById(R.id.name);
        surnameView = (TextView) findViewById(R.id.surname);
        personalNumberView = (TextView) findViewById(R.id.personalNumber);
        addressView = (TextView) findViewById(R.id.address);
        emailView = (TextView) findViewById(R.id.email);
        phoneView = (TextView) findViewById(R.id.phone);
        carNoView = (TextView) findViewById(R.id.carNo);
        carDateView = (TextView) findViewById(R.id.carDate);
        docNoView = (TextView) findViewById(R.id.docNo);
        doc1NoView = (TextView) findViewById(R.id.doc1No);
        carColorSpinner = (Spinner) findViewById(R.id.carColor);
        carMarkView = (TextView) findViewById(R.id.carMark);
        carModelView = (TextView) findViewById(R.id.carModel);
        passengersView = (TextView) findViewById(R.id.passengers);
        districtView = (TextView) findViewById(R.id.district);
        companyView = (TextView) findViewById(R.id.company);
        referralView = (TextView) findViewById(R.id.referral);
        notesView = (TextView) findViewById(R.id.notes);
        consentBox = (CheckBox) findViewById(R.id.cc);

        // Same view as carColorSpinner, looked up again for the adapter setup.
        Spinner spinner = (Spinner) findViewById(R.id.carColor);

        // Spinner Drop down elements
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.colors));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Attaching only when no adapter exists keeps the current colour selection on later
        // resumes; the adapter built on those later runs is not used.
        if (spinner.getAdapter() == null) {
            spinner.setAdapter(adapter);
        }
    }

    /**
     * Fetches the registration named by registrationId off the main thread, then on the main
     * thread either fills the form or reports the failure.
     */
    protected class LoadRegistrationTask extends AsyncTask<String, Void, RegistrationForm> {

        @Override
        protected RegistrationForm doInBackground(String... strings) {
            // getRegistration is called with the registrationId field; a null return is treated as
            // failure in onPostExecute.
            return new ApiClient2().getRegistration(registrationId);
        }

        @Override
        protected void onPostExecute(final RegistrationForm registration) {
            // Dismisses and clears the dialog from onPreExecute before acting on the result; the
            // catch covers a null or unshowable dialog and reports it with its own log message.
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
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 41");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // On success the loaded form replaces the activity's form. The parameter shadows the
            // field, hence the explicit FormActivity.this.
            if (registration != null) {
                FormActivity.this.registration = registration;
                populateForm();
            } else {
                // Show error to user
                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);
                AlertDialog alertDialog = alert.create();
                alertDialog.setTitle("Klaida");
                alertDialog.setMessage("Nepavyko gauti registracijos informacijos. Pamėginkite dar kartą.");
                alertDialog.setCancelMessage(null);
                // The only button dismisses the alert and then finishes this activity, so a failed
                // load closes the form rather than leaving it empty.
                alertDialog.setButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (((AlertDialog) dialog).isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    if (Flags.DEBUG) {
                                        e.printStackTrace();
                                    }
                                    if (Flags.TRUE) {
                                        FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 42");
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                FormActivity.this.finish();
                            }
                        });
                // Any exception from show is swallowed.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // No dialog is shown while the activity is finishing, and progressDialog then keeps
            // its earlier value.
            if (!FormActivity.this.isFinishing()) {
                progressDialog = ProgressDialog.show(FormActivity.this, "",
                        getResources().getString(R.string.progress_message), true);
            }
        }
    }

    /**
     * Sends the form built by readForm. On a status of 0 it records the ID and moves on to the
     * camera step. Any other status shows an error and leaves the form open for another try.
     */
    protected class SubmitRegistrationTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // toQueryString serializes the form for register, whose integer result becomes the
            // status handled in onPostExecute.
            return new ApiClient2().register(registration.toQueryString());
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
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
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 39");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // 0 is the only status treated as success. The ID is committed synchronously to
            // default shared preferences under "RegistrationID", the same key the intent extra
            // uses, before CustomCameraActivity starts with it.
            if (statusCode == 0) {
                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(FormActivity.this).edit();
                editor.putString("RegistrationID", registrationId);
                editor.commit();

                // This activity is not finished here, so going back from the camera screen returns
                // to the filled form.
                Intent intent = new Intent(getBaseContext(), CustomCameraActivity.class);
                intent.putExtra("RegistrationID", registrationId);
                startActivity(intent);
            } else {
                // Show error to user
                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);
                AlertDialog alertDialog = alert.create();
                alertDialog.setTitle("Klaida");
                alertDialog.setMessage("Registracija nepavyko. Pamėginkite dar kartą.");
                alertDialog.setCancelMessage(null);
                // Unlike the load failure, this button only dismisses the alert and keeps the
                // activity open, so onNext can be pressed again.
                alertDialog.setButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (((AlertDialog) dialog).isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    if (Flags.DEBUG) {
                                        e.printStackTrace();
                                    }
                                    if (Flags.TRUE) {
                                        FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 40");
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                        });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }
        @Override
        protected void onPreExecute() {
            // Same guard as in LoadRegistrationTask; both tasks write the one shared
            // progressDialog field.
            if (!FormActivity.this.isFinishing()) {
                progressDialog = ProgressDialog.show(FormActivity.this, "",
                        getResources().getString(R.string.progress_message), true);
            }
        }
    }
}
