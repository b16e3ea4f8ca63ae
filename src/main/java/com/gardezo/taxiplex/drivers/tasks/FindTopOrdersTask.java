/*
 * Ranks the orders in a shared map by fare per hour of summed seconds and reports the ids of the
 * three best to a weakly held listener. The constructor decides up front whether ranking will run.
 * Ranking needs a listener, a map with more than one entry (or runWithOne), and a nonzero
 * reference location. That location comes from the app's last location or from the current order's
 * destination. doInBackground scans the map under its lock, and onPostExecute hands the id array
 * to the listener unless the task was cancelled or the listener was collected.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class FindTopOrdersTask extends AsyncTask<Void, Void, String[]> {

    private final Double latitude;
    private final Double longitude;
    private final Map<String, OrderHolder> orders;
    /**
     * Held weakly so the task does not keep the listener reachable; it is null when the
     * constructor rejects its inputs, which suppresses delivery entirely.
     */
    private final WeakReference<TopOrdersListener> listener;

    public FindTopOrdersTask(TopOrdersListener listener,
                             Map<String, OrderHolder> orders,
                             boolean runWithOne) {
        log("FindTopOrdersTask()");
        // A single order needs no ranking, so runWithOne must be set to rank it; when this check
        // fails every field stays null.
        if (listener != null && orders != null &&
                (orders.size() > 1 || runWithOne)) {
            this.listener = new WeakReference<>(listener);
            this.orders = orders;

            Location loc;
            // While no trip is active the last known location is the reference; during a trip the
            // current order's destination is used when both of its values are nonzero.
            if (MyApplication.getInstance().getCurrentOrderState() == TripStatus.Empty) {
                log("FindTopOrdersTask() state=Empty, using lastKnownLocation as current location");
                loc = MyApplication.getInstance().lastLocation;
            } else {
                OrderHolder currentActiveOrder = MyApplication.getInstance().getCurrentOrder();
                if (currentActiveOrder != null &&
                        currentActiveOrder.getDestinationAddress() != null &&
                        currentActiveOrder.getDestinationAddress().getPrice() != 0 &&
                        currentActiveOrder.getDestinationAddress().getDistance() != 0) {
                    log("FindTopOrdersTask() state!=Empty, using currentActiveOrder destination location as current location");
                    loc = new Location("currentOrderDestinationLocation");
                    // The destination's getPrice() and getDistance() values serve as latitude and
                    // longitude here.
                    loc.setLatitude(currentActiveOrder.getDestinationAddress().getPrice());
                    loc.setLongitude(currentActiveOrder.getDestinationAddress().getDistance());
                } else {
                    log("FindTopOrdersTask() state!=Empty, but currentActiveOrder destination location is bad, using lastKnownLocation as current location");
                    loc = MyApplication.getInstance().lastLocation;
                }
            }
            // A zero coordinate counts as no fix. Returning early skips the null assignments
            // below, which both other paths reach, so each final field is set exactly once.
            if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                return;
            }
        } else {
            this.listener = null;
            this.orders = null;
        }
        latitude = null;
        longitude = null;
    }


    @Override
    protected String[] doInBackground(Void... voids) {
        String[] res = null;
        // The coordinates only gate whether ranking runs and do not enter the score; when the gate
        // fails, null is returned and a non-null listener receives null.
        if (latitude != null && latitude != 0 && longitude != 0) {

            OrderHolder top1 = null, top2 = null, top3 = null;
            // Slots start at 0, so only orders with a positive score can rank; a zero fare scores
            // 0 and is never chosen.
            double top1v = 0, top2v = 0, top3v = 0;


            // Iteration holds the map's monitor, which only excludes writers that synchronize on
            // the same map object.
            synchronized (orders) {
                Iterator<Map.Entry<String, OrderHolder>> it = orders.entrySet().iterator();
                Map.Entry<String, OrderHolder> en;
                while (it.hasNext()) {
                    // On cancellation the loop stops and a partial top three is still built, but
                    // onPostExecute discards it.
                    if (isCancelled()) {
                        if (Flags.DEBUG) {
                            Log.e("FindTopOrdersTask", "Cancelled");
                        }
                        break;
                    }
                    en = it.next();
                    if (en != null && en.getValue() != null) {
                        OrderHolder o = en.getValue();
                        // Orders with a nonzero reservation lead time, with a from address lacking
                        // nonzero values, or with a negative fare, rating or wait are left out of
                        // ranking.
                        if (o.getReservationLeadMillis() == 0 && o.getFromAddress() != null &&
                                o.getFromAddress().getPrice() != 0 && o.getFromAddress().getDistance() != 0 &&
                                o.getPrice() > -1 && o.getRating() > -1 && o.getWaitSeconds() > -1) {

                            if (Flags.DEBUG) {
                                Log.e("FindTopOrdersTask", "Calculations for key=" + o.getOrderId() + "; fare=" + o.getPrice() + "; etts=" + o.getRating() + "; distp=" + o.getWaitSeconds() + "; koef=" + (o.getPrice() / ((o.getRating() + o.getWaitSeconds()) / 60d / 60d)));
                            }

                            // score: fare divided by the summed seconds expressed in hours
                            double ov = o.getPrice() / ((o.getRating() + o.getWaitSeconds()) / 60d / 60d);
                            // A sorted top three is kept: a new best shifts the old first and
                            // second down one slot. Strict comparisons keep the earlier order
                            // ahead on a tie. Example: fare 300 with 600 + 300 seconds is 0.25 h
                            // and scores 1200. Scores arriving as 1200, 900, 1500 end as 1500,
                            // 1200, 900. If both seconds are 0, a positive fare scores infinity
                            // and takes first place.
                            if (ov > top1v) {
                                top3 = top2;
                                top3v = top2v;

                                top2 = top1;
                                top2v = top1v;

                                top1 = o;
                                top1v = ov;
                            } else if (ov > top2v) {
                                top3 = top2;
                                top3v = top2v;

                                top2 = o;
                                top2v = ov;
                            } else if (ov > top3v) {
                                top3 = o;
                                top3v = ov;
                            }
                        } else {
                            if (Flags.DEBUG) {
                                Log.e("FindTopOrdersTask", "Calculations for key (NOT)=" + o.getOrderId() + "; fare=" + o.getPrice() + "; etts=" + o.getRating() + "; distp=" + o.getWaitSeconds() + "; koef=null");
                            }
                        }
                    }
                }
            }


            // The array always has three slots, best first; a slot is null when fewer orders
            // qualified.
            res = new String[]{top1 != null ? top1.getOrderId() : null, top2 != null ? top2.getOrderId() : null, top3 != null ? top3.getOrderId() : null};
            log("doInBackground() topOrders: 1=" + (top1 != null ? top1.getOrderId() : "null") + "; koef=" + top1v + " 2=" + (top2 != null ? top2.getOrderId() : "null") + "; koef=" + top2v + " 3=" + (top3 != null ? top3.getOrderId() : "null") + "; koef=" + top3v);

        } else {
            log("doInBackground() topOrders not running");
        }
        return res;
    }

    @Override
    protected void onPostExecute(String[] topOrderIds) {
        log("onPostExecute() topOrderIds!=null=" + (topOrderIds != null) + "; canceled=" + isCancelled());
        // listener is null only when the constructor rejected its inputs; get() returns null once
        // the referent has been collected.
        if (!isCancelled() && listener != null) {
            TopOrdersListener ll = listener.get();
            if (ll != null) {
                ll.onTopOrders(topOrderIds);
            }
        }
    }

    private void log(String msg) {
        if (Flags.DEBUG && msg != null) {
            Log.e("FindTopOrdersTask", msg);
        }
    }
}
