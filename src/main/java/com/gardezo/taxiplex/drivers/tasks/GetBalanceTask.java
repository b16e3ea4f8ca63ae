/*
 * Fetches the account balance off the UI thread and reports it to a weakly held listener. It calls
 * onLoadStarted before the request and onBalanceLoaded afterwards unless cancelled.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;

import java.lang.ref.WeakReference;

public class GetBalanceTask extends AsyncTask<Void, Void, Double> {

    private final WeakReference<BalanceListener> listener;

    public GetBalanceTask(BalanceListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected Double doInBackground(Void... voids) {
        log("doInBackground()");
        Double balance = null;


        try {
            ApiClient2 client = new ApiClient2(MyApplication.getInstance());
            balance = client.getBalance();
            // A null result from getBalance fails unboxing here and is caught, so null is
            // returned. Positive values are divided by 100, so 12345 becomes 123.45; zero and
            // negatives pass through unchanged.
            if (balance > 0) {
                balance = balance / 100d;
            }
        } catch (Exception e) {
            // on failure the balance stays as it was
        }
        return balance;
    }


    @Override
    protected void onPostExecute(Double balance) {
        log("onPostExecute() balance=" + balance);
        if (!isCancelled()) {
            BalanceListener ll = listener.get();
            if (ll != null) {
                ll.onBalanceLoaded(balance);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        log("onPreExecute()");
        BalanceListener ll = listener.get();
        if (ll != null) {
            ll.onLoadStarted();
        }
    }


    private void log(String msg) {
        if (Flags.DEBUG && msg != null) {
            Log.e("GetBalanceTask", msg);
        }
    }

}
