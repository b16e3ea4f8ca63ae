/*
 * A state step that completes as soon as it starts; its UI hides the pickup, arrived and
 * destination tables.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

public class RideTablesView extends StateController {

    public RideTablesView(Context context, MyApplication app) {
        super(context, app);
    }

    @Override
    public void start() {
        markDone();
    }

    /**
     * The context must be an Activity, since the tables are looked up through it.
     */
    @Override
    public void showUi() {
        ((TableLayout)(((Activity)context).findViewById(R.id.pickupTable))).setVisibility(View.GONE);
        ((TableLayout)(((Activity)context).findViewById(R.id.arrivedTable))).setVisibility(View.GONE);
        ((TableLayout)(((Activity)context).findViewById(R.id.destinationTable))).setVisibility(View.GONE);
    }
}
