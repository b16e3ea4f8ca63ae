/*
 * Lists ContactDetails entries in a RecyclerView. Each row puts the email in the pickup row, the
 * city in the destination row, the phone value split into date and time fields, the country in the
 * phone row and the zip in the comments row. onBindViewHolder passes each entry to the holder's
 * bind method, which fills or hides each row. The holder keeps the entry, so a tap on the phone
 * row can dial its country value through PhoneDialer.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.PhoneDialer;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.objects.ContactDetails;

import java.util.List;

public class ReservedOrderAdapter extends RecyclerView.Adapter<ReservedOrderAdapter.ReservedOrderViewHolder> {

    private final List<ContactDetails> orders;

    public ReservedOrderAdapter(List<ContactDetails> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(ReservedOrderViewHolder holder, int position) {
        // Every bind is logged, but only when Flags.DEBUG is set.
        if (Flags.DEBUG) Log.e("ROLAdapter", "onBindViewHolder() pos=" + position);
        holder.bind(orders.get(position));
    }

    @Override
    public ReservedOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_reserved_order, parent, false);
        return new ReservedOrderViewHolder(v);
    }

    public static class ReservedOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Replaced on each bind, so onClick dials the value of the entry currently shown, not that
         * of an entry the holder showed before it was recycled.
         */
        private ContactDetails order;
        private final RelativeLayout pickupLayout;
        private final TextView pickupText;
        private final RelativeLayout destinationLayout;
        private final TextView destinationText;
        private final LinearLayout timeLayout;
        private final TextView timeDateText;
        private final TextView timeTimeText;
        private final LinearLayout phoneLayout;
        private final TextView phoneText;
        private final LinearLayout commentsLayout;
        private final TextView commentsText;

        public ReservedOrderViewHolder(View itemView) {
            super(itemView);
            this.pickupLayout = (RelativeLayout) itemView.findViewById(R.id.rl_r_ro_pickup);
            this.pickupText = (TextView) itemView.findViewById(R.id.tv_r_ro_pickup_address);

            this.destinationLayout = (RelativeLayout) itemView.findViewById(R.id.rl_r_ro_destination);
            this.destinationText = (TextView) itemView.findViewById(R.id.tv_r_ro_destination_address);

            this.timeLayout = (LinearLayout) itemView.findViewById(R.id.ll_r_ro_time);
            this.timeDateText = (TextView) itemView.findViewById(R.id.tv_r_ro_time_date);
            this.timeTimeText = (TextView) itemView.findViewById(R.id.tv_r_ro_time_time);

            this.phoneLayout = (LinearLayout) itemView.findViewById(R.id.ll_r_ro_phone);
            this.phoneText = (TextView) itemView.findViewById(R.id.tv_r_ro_phone);

            this.commentsLayout = (LinearLayout) itemView.findViewById(R.id.ll_r_ro_comments);
            this.commentsText = (TextView) itemView.findViewById(R.id.tv_r_ro_comments);
        }

        public void bind(ContactDetails order) {

            this.order = order;

            // The click listener is attached only when there is a country value to dial. It is
            // removed otherwise, so a recycled row does not keep an earlier listener.
            if (order.getCountry() != null && order.getCountry().length() > 0) {
                phoneLayout.setOnClickListener(this);
            } else {
                phoneLayout.setOnClickListener(null);
            }

            // Each non-empty value is shown and its row made visible. A null or empty value resets
            // the text to a dash and hides the row, so no text from a recycled row remains.
            if (order.getEmail() != null && order.getEmail().length() > 0) {
                pickupText.setText(order.getEmail());
                pickupLayout.setVisibility(View.VISIBLE);
            } else {
                pickupText.setText("-");
                pickupLayout.setVisibility(View.GONE);
            }

            if (order.getCity() != null && order.getCity().length() > 0) {
                destinationText.setText(order.getCity());
                destinationLayout.setVisibility(View.VISIBLE);
            } else {
                destinationText.setText("-");
                destinationLayout.setVisibility(View.GONE);
            }

            if (order.getPhone() != null && order.getPhone().length() > 0) {
                try {
                    // The value needs at least two space-separated parts. For "A B", A goes to the
                    // date field and B to the time field, and any further parts are ignored. A
                    // value without a space makes parts[1] throw, and the catch then writes dashes
                    // and hides the row.
                    String[] parts = order.getPhone().split(" ");
                    timeDateText.setText(parts[0]);
                    timeTimeText.setText(parts[1]);
                    timeLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    timeDateText.setText("-");
                    timeTimeText.setText("-");
                    timeLayout.setVisibility(View.GONE);
                }
            } else {
                timeDateText.setText("-");
                timeTimeText.setText("-");
                timeLayout.setVisibility(View.GONE);
            }

            if (order.getCountry() != null && order.getCountry().length() > 0) {
                phoneText.setText(order.getCountry());
                phoneLayout.setVisibility(View.VISIBLE);
            } else {
                phoneText.setText("-");
                phoneLayout.setVisibility(View.GONE);
            }

            // The zip value fills the comments row under the same present-or-dash rule as the
            // fields above.
            if (order.getZip() != null && order.getZip().length() > 0) {
                commentsText.setText(order.getZip());
                commentsLayout.setVisibility(View.VISIBLE);
            } else {
                commentsText.setText("-");
                commentsLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();

            // Only the phone row is handled here. It dials the country value of the entry from the
            // last bind; any exception is printed when Flags.DEBUG is set and otherwise dropped.
            if (id == R.id.ll_r_ro_phone) {
                try {
                    (new PhoneDialer(v.getContext())).dial(order.getCountry());
                } catch (Exception e) {
                    if (Flags.DEBUG) e.printStackTrace();
                }
            }
        }
    }
}
