/*
 * Starts a phone call to a given number, directly when the call permission is held and through the
 * dialer otherwise.
 */
package com.gardezo.taxiplex.drivers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class PhoneDialer {
    Context context;

    public PhoneDialer(Context context) {
        this.context = context;
    }

    public void dial(String phoneNumber) {
        try {
            Intent intent;

            // With CALL_PHONE granted, the call is placed at once; without it, the dialer opens
            // with the number filled in and the user must confirm.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
            }
            else {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
            }

            context.startActivity(intent);
        }
        catch(Exception e) {
            // Any failure, such as no activity handling the intent, is logged and shown as a short
            // toast instead of being thrown.
            Log.e("PhoneDialer", "Unable to start call", e);
            Toast.makeText(context, R.string.unsuccsess, Toast.LENGTH_SHORT).show();
        }
    }
}
