/*
 * Landscape screen that asks for a numeric amount in a dialog and, when the amount lies between 10
 * and 1000, posts it together with the userid extra to a payment page shown in the WebView. The
 * dialog is built in onCreate, the keyboard Done action reuses its OK button, and onPause
 * dismisses it. An invalid amount or a missing ID shows a toast and closes the activity.
 */
package com.gardezo.taxiplex.drivers.foxbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.util.Utils;

import org.apache.http.util.EncodingUtils;

public class FoxboxActivity extends Activity {
	AlertDialog dialog;
	String userId;
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		this.setContentView(R.layout.foxbox);
		
		this.userId = this.getIntent().getStringExtra("userid");
		
		// finish does not stop onCreate, so the dialog is still built; the isFinishing check below
		// keeps it from being shown.
		if (this.userId == null || this.userId.length() < 1) {
			Utils.showToast(this, "Nenurodydas ID");
			this.finish();
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 
		alert.setTitle("CityCab s\u0105skaitos papildymas per bank-link");
		alert.setMessage("\u012eveskite sum\u0105\u2026 nuo 10 iki 1000");
 
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			   @Override
			   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // dialog is assigned as soon as the builder creates it, before the user can type,
			    // so pressing Done runs the same validation as OK.
			    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			    return true;
			   }
			});
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		  // Unparseable or overflowing input keeps 0, which fails the range check: empty input or
		  // 5 closes the screen, while 250 is posted.
		  Integer d = 0;
		  try {
			  d = Integer.valueOf(input.getText().toString());
		  } catch (NumberFormatException e) { }

		  if (d < 10 || d > 1000) {
			  Utils.showToast(FoxboxActivity.this, "Bloga suma");
			  FoxboxActivity.this.finish();
		  } else {
		  try {
		    WebView wv = (WebView) findViewById(R.id.webview);
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			wv.setPadding(0, 0, 0, 0);

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		    wv.setWebViewClient(new WebViewClient());
		    
		    
		    // Sends amount and username as a UTF-8 form body built from the raw input text; any
		    // failure here is caught and ignored.
		    wv.postUrl("https://api.taxi-operator.example/foxtransfers/",
	    			EncodingUtils.getBytes("amount=" + input.getText().toString() + "&username=" + FoxboxActivity.this.userId, "UTF-8"));
		    
		  }
		  catch (Exception e) { }
		  }
		}
		});
		
		this.dialog = alert.create();
		 
		try {
			if (!this.isFinishing()) {
				dialog.show();
			}
		}
		catch (Exception e)
		{ }
		 
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Posting runs showSoftInput on a later pass of the UI thread, after the focus
		        // change has settled.
		        input.post(new Runnable() {
		            public void run() {
		                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		            }
		        });
		    }
		});
		input.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismisses a showing dialog and clears the field; errors are reported to Crashlytics, and
		// a dialog that was not showing keeps its reference.
		if (this.dialog != null) {
			
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
					this.dialog = null;
				}
			}
			catch (Exception e) {
	    		if (Flags.DEBUG) {
					e.printStackTrace();
				}
	    		if (Flags.TRUE) {
					FirebaseCrashlytics fb = FirebaseCrashlytics.getInstance();
					fb.log("Exception during dialog dismiss, 34");
					fb.recordException(e);
				}
	    		
			}
		}
	}
}
