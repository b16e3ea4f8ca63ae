/*
 * Full-screen list of the reserved orders that ReservedOrderDatabase returns for the "callID"
 * stored in default shared preferences, with a "no data" text shown when the list is empty.
 */
package com.gardezo.taxiplex.drivers.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.adapters.ReservedOrderAdapter;
import com.gardezo.taxiplex.drivers.custom.CustomDividerItemDecoration;
import com.gardezo.taxiplex.drivers.objects.ContactDetails;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;

import java.util.List;

public class ReservedOrdersActivity extends Activity {

    private RecyclerView ordersList;
    private TextView emptyView;

    private void bindViews() {
        ordersList = findViewById(R.id.rv_a_reserved_orders);
        emptyView = findViewById(R.id.tv_a_reserved_orders_no_data);

    }

    private void loadOrders() {
        // An empty string is used as the key when no "callID" is stored. The database is queried
        // once, at creation.
        List<ContactDetails> contactDetailsList = new ReservedOrderDatabase(this).getReservedOrders(this, PreferenceManager.getDefaultSharedPreferences(this).getString("callID", ""));

        ReservedOrderAdapter adapter = new ReservedOrderAdapter(contactDetailsList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        ordersList.setLayoutManager(linearLayoutManager);
        ordersList.addItemDecoration(new CustomDividerItemDecoration(this, R.drawable.custom_item_decoration, true, true));

        ordersList.setAdapter(adapter);

        // The empty-state text is the only sign that there are no orders; the RecyclerView is set
        // up either way.
        if (contactDetailsList.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and fullscreen flags must be set before setContentView, or the title
        // request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reserved_orders);

        bindViews();
        loadOrders();
    }
}
