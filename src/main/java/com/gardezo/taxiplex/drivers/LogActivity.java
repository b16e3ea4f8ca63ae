/*
 * Shows GPS updates as they arrive and also appends them to a file. A receiver registered for
 * "ACTION_GPS_UPDATE" broadcasts formats each intent's accuracy, direction, coordinates, speed and
 * source, plus the current time, into one line. It appends that line to a log file in external
 * storage and adds it as a new TextView to logLayout. The activity marks itself as the app's
 * current main activity class in onCreate, and onPause clears that marker.
 */
package com.gardezo.taxiplex.drivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class LogActivity extends MainActivity {

	@Override
	public void onCreate( final Bundle it ) {
		super.onCreate( it );
		super.setCurrentActivity(this);
		setContentView(R.layout.log);
        getApp().mainActivityClass = this.getClass();

		// The receiver is registered as not exported and listens only for "ACTION_GPS_UPDATE".
		ContextCompat.registerReceiver(this, new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context c, Intent intent) {
				// Missing numeric extras read as 0, and a missing source prints as "null".
				if ( intent.getAction().equals( "ACTION_GPS_UPDATE" ) ) {
					// Each update adds one more TextView, so the list keeps growing while the
					// screen is open.
					TextView t = new TextView( getBaseContext() );
					Date now = new Date();
                       // Time parts are not zero-padded; for example, 9 h 5 min 3 s prints as "9:5
                       // : 3".
                       t.setText ( "Accuracy: " + intent.getFloatExtra( "Accuracy", 0.0f )
                             + " Direction: " + intent.getFloatExtra( "Direction", 0.0f )
                             + " Latitude: " + intent.getDoubleExtra( "Latitude", 0.0 )
                             + " Longtitude: " + intent.getDoubleExtra( "Longtitude", 0.0 )
                             + " Speed: " + intent.getFloatExtra( "Speed", 0.0f )
                             + " Source: " + intent.getStringExtra( "Source" )
                             + " Time: " + now.getHours() + ":" + now.getMinutes() + " : " + now.getSeconds()
                          );
                    try {
                        // The file is opened in append mode and closed again for every update. An
                        // IOException is printed, and the line is still shown on screen.
                        PrintWriter out = new PrintWriter(new FileWriter( Environment.getExternalStorageDirectory() + "/gpsLogTaksi.log", true ) );
                        out.println( "Accuracy: " + intent.getFloatExtra( "Accuracy", 0.0f )
                                + " Direction: " + intent.getFloatExtra( "Direction", 0.0f )
                                + " Latitude: " + intent.getDoubleExtra( "Latitude", 0.0 )
                                + " Longtitude: " + intent.getDoubleExtra( "Longtitude", 0.0 )
                                + " Speed: " + intent.getFloatExtra( "Speed", 0.0f )
                                + " Source: " + intent.getStringExtra( "Source" )
                                + " Time: " + now.getHours() + ":" + now.getMinutes() + " : " + now.getSeconds()
                        );
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ( (LinearLayout)findViewById( R.id.logLayout )).addView( t );
				}
			}
		}, new IntentFilter( "ACTION_GPS_UPDATE" ), ContextCompat.RECEIVER_NOT_EXPORTED) ;
	}

    @Override
    public void onPause() {
        super.onPause();
        getApp().mainActivityClass = null;
    }

}
