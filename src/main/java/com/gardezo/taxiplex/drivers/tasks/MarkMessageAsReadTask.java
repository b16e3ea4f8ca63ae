/*
 * Marks one message as read on the server in the background, using the id given at construction.
 * The background step returns the API result, or 1 when basic auth is null or empty or when the
 * call throws. onPostExecute only logs whether the result was 0, and no caller is told the
 * outcome.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;

public class MarkMessageAsReadTask extends AsyncTask <Void, Void, Integer> {

    /**
     * Passed unchanged to markMessageAsRead.
     */
    private final long messageId;

    public MarkMessageAsReadTask(long messageId) {
        super();
        logDebug("MarkMessageAsReadTask() messageID=(" + messageId + ")");
        this.messageId = messageId;
    }

    /**
     * Logs at error level, and only when Flags.DEBUG is set. Null messages are dropped.
     */
    private void logDebug(String s) {
        if (Flags.DEBUG) {
            if (s != null) {
                Log.e("MarkMessageAsReadTask", s);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        logDebug("MarkMessageAsReadTask() doInBackground()");

        // Returns 1 without a request when basic auth is null or empty, or when anything throws.
        // Otherwise it returns whatever markMessageAsRead gives.
        try {
            if (MyApplication.getInstance().getBasicAuth() != null &&
                    MyApplication.getInstance().getBasicAuth().length() > 0) {
                logDebug("MarkMessageAsReadTask() doInBackground() driverKey OK");
                return new ApiClient2(MyApplication.getInstance()).markMessageAsRead(messageId);
            } else {
                logDebug("MarkMessageAsReadTask() doInBackground() driverKey not ok");
            }
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }

        // Failed to mark message as read
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        logDebug("MarkMessageAsReadTask() onPostExecute() result=" + result);

        // 0 counts as success, while null or any other code is logged as failure, with no retry.
        if (result != null && result == 0) {
            logDebug("MarkMessageAsReadTask() onPostExecute() response ok");
        } else {
            logDebug("MarkMessageAsReadTask() onPostExecute() response not ok");
        }

    }

}
