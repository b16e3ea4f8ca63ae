/*
 * Listens for GPS provider changes, connectivity and Wi-Fi state broadcasts and a
 * "Connection_status" broadcast, and forwards the resulting status to TGPService and
 * TaxometerService, each only while it reports itself running. When the GPS provider is found
 * disabled, it first sets shared MyApplication flags, updates ConnectionStatusNotifier and sends a
 * "Connection_status" broadcast, whether or not any service runs. The per-action handling then
 * only happens if at least one of the two services is running. Network state is re-read from
 * ConnectivityManager rather than taken from the broadcast, and the connection status comes from
 * default shared preferences.
 */
package com.gardezo.taxiplex.drivers.taximetergp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;
import com.gardezo.taxiplex.drivers.notifications.ConnectionStatusNotifier;

/**
 * For tracking gps provider or connectivity state
 * */
public class TGPPhoneStateTracker extends BroadcastReceiver {

    /**
     * For notifying if network status are changed
     * to current Taximeter service implementation
     *
     * @param type 1 for the GPS provider, 3 for the network
     *
     * @param status whether the GPS provider is enabled or the network is connected
     */
    private void dispatchStatusChange(int type, boolean status){
        // Only type codes 1 (GPS) and 3 (network) are handled; any other value does nothing. Each
        // running service is told on its own, so when both run, both receive the same change.
        switch (type) {
            // GPS provider
            case 1:
                if(TGPService.isRunning()){
                    TGPService.onGpsProviderToggled(status);
                }
                if(TaxometerService.isRunning()){
                    TaxometerService.onGpsProviderToggled(status);
                }
                break;

            // network
            case 3:
                if(TGPService.isRunning()){
                    TGPService.onNetworkToggled(status);
                }
                if(TaxometerService.isRunning()){
                    TaxometerService.onNetworkToggled(status);
                }
                break;
        }
    }

    /**
     * For initial check if network status
     * are connected or not
     * */
    private void notifyNetworkConnected(){
        // The connected state is queried at call time instead of being read from the triggering
        // broadcast. A missing manager or no active network both report false (disconnected).
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;

        if(connectivityManager != null){
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        dispatchStatusChange(3, activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * For notifying the stored connection status
     * to the running services
     *
     * @param type only 2 is handled
     *
     * @param status the stored connection status
     */
    private void notifyConnectionStatus(int type, int status){
        // Any type other than 2 is ignored, and the status int is passed through unchanged with no
        // range check.
        if(type == 2){
            if(TGPService.isRunning()){
                TGPService.onRabbitConnectionToggled(status);
            }
            if (TaxometerService.isRunning()) {
                TaxometerService.onRabbitConnectionToggled(status);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is dropped, since the action is compared by equals below.
        if(intent == null || intent.getAction() == null) return;

        // This block runs before the running-services check. For example, if GPS is switched off
        // with no service running, the flags are set, the notifier gets status 3 and the broadcast
        // is sent, and then the method returns at the check below.
        if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            if(locationManager != null &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                MyApplication myApplication = MyApplication.getInstance();
                myApplication.mapCentered = true;
                myApplication.notificationsMuted = false;

                ConnectionStatusNotifier.setStatus(3, context);

                Intent notification = new Intent("Connection_status");
                notification.putExtra("isGPSStatus", true);
                context.sendBroadcast(notification);
            }
        }

        if( !TGPService.isRunning() && !TaxometerService.isRunning()) return;

        switch (intent.getAction()){
            // pass the stored connection status on to the services
            case "Connection_status":
                SharedPreferences settings
                        = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
                // When the key has never been stored, 0 is forwarded.
                int rabbitMessage = settings.getInt("connectionStatus", 0);

                notifyConnectionStatus(2, rabbitMessage);
                break;

            // check gps status for current connection service of TGPService class
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                // This case handles both enabling and disabling, because the provider state is
                // queried fresh and passed as is.
                LocationManager lm = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);

                if(lm != null){
                    boolean gpsStatus = lm
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);

                    dispatchStatusChange(1, gpsStatus);
                }
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                try {
                    // The broadcast's NetworkInfo is used only for its type. Whether the device is
                    // connected comes from the active network, so a Wi-Fi or mobile change reports
                    // overall connectivity. A null extra returns straight from onReceive.
                    NetworkInfo  ni = intent.getParcelableExtra( ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (ni == null) return;

                    if (ni.getType() == ConnectivityManager.TYPE_WIFI ||
                            ni.getType() == ConnectivityManager.TYPE_MOBILE) {

                        notifyNetworkConnected();
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;

            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // Only the settled DISABLED and ENABLED states trigger a re-check. The
                // transitional ENABLING and DISABLING states, and UNKNOWN (the default when the
                // extra is missing), are ignored.
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (extra) {
                    case WifiManager.WIFI_STATE_DISABLED:
                    case WifiManager.WIFI_STATE_ENABLED:
                        notifyNetworkConnected();
                        break;
                }
                break;
        }
    }
}
