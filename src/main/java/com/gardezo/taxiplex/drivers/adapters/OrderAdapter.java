/*
 * Shows a list of orders in a RecyclerView, one row per ObjectOrder with pickup and destination
 * addresses, price, commission, and creation and completion times. onBindViewHolder hands each
 * order to the holder's bind method, which fills every field and hides those whose values are
 * missing. formatDate turns timestamps counted in seconds into local date-time text.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.objects.ObjectOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private final List<ObjectOrder> orders;

    public OrderAdapter(List<ObjectOrder> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        // Every bind is logged, but only when Flags.DEBUG is set.
        if (Flags.DEBUG) Log.e("MOLAdapter", "onBindViewHolder() pos=" + position);
        holder.bind(orders.get(position), position);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_my_order, parent, false);
        return new OrderViewHolder(v);
    }

    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout pickupLayout;
        private RelativeLayout destinationLayout;
        private TextView pickupText;
        private TextView destinationText;
        private TextView priceText;
        private TextView commissionText;
        private TextView createdText;
        private TextView completedText;

        public OrderViewHolder(View itemView) {
            super(itemView);
            pickupLayout = (RelativeLayout) itemView.findViewById(R.id.rl_r_mo_pickup);
            pickupText = (TextView) itemView.findViewById(R.id.tv_r_mo_pickup_address);

            destinationLayout = (RelativeLayout) itemView.findViewById(R.id.rl_r_mo_destination);
            destinationText = (TextView) itemView.findViewById(R.id.tv_r_mo_destination_address);

            priceText = (TextView) itemView.findViewById(R.id.tv_r_mo_price);
            commissionText = (TextView) itemView.findViewById(R.id.tv_r_mo_commission);

            createdText = (TextView) itemView.findViewById(R.id.tv_r_mo_created);
            completedText = (TextView) itemView.findViewById(R.id.tv_r_mo_completed);
        }

        /**
         * Every field is written in both branches, so a recycled holder never shows values left
         * over from the order it held before.
         */
        public void bind(ObjectOrder order, int position) {

            // An address counts as present only when it is non-null and non-empty. Otherwise its
            // whole row is hidden and its text is reset to a dash.
            if (order.getPickupAddress() != null && order.getPickupAddress().length() > 0) {
                pickupText.setText(order.getPickupAddress());
                pickupLayout.setVisibility(View.VISIBLE);
            } else {
                pickupText.setText("-");
                pickupLayout.setVisibility(View.GONE);
            }

            if (order.getDestinationAddress() != null && order.getDestinationAddress().length() > 0) {
                destinationText.setText(order.getDestinationAddress());
                destinationLayout.setVisibility(View.VISIBLE);
            } else {
                destinationText.setText("-");
                destinationLayout.setVisibility(View.GONE);
            }

            // The amount is formatted with two decimals and the default locale's separator, so
            // 12.5 becomes "12.50" or "12,50" before it is inserted into the price_caption string.
            // Commission below is handled the same way.
            if (order.getPrice() != null) {
                priceText.setText(itemView.getContext().getString(R.string.price_caption,
                        String.format(Locale.getDefault(),"%.2f",order.getPrice())));
                priceText.setVisibility(View.VISIBLE);
            } else {
                priceText.setText("-");
                priceText.setVisibility(View.GONE);
            }

            if (order.getCommission() != null) {
                commissionText.setText(itemView.getContext().getString(R.string.commission_caption,
                        String.format(Locale.getDefault(),"%.2f",order.getCommission())));
                commissionText.setVisibility(View.VISIBLE);
            } else {
                commissionText.setText("-");
                commissionText.setVisibility(View.GONE);
            }

            // A timestamp of zero or below is treated as missing, so the line is hidden instead of
            // showing the start of the epoch. The completion time below follows the same rule.
            if (order.getCreated() != null && order.getCreated() > 0) {
                createdText.setText(itemView.getContext().getString(R.string.created_caption,
                        formatDate(order.getCreated())));
                createdText.setVisibility(View.VISIBLE);
            } else {
                createdText.setText("-");
                createdText.setVisibility(View.GONE);
            }

            if (order.getCompleted() != null && order.getCompleted() > 0) {
                completedText.setText(itemView.getContext().getString(R.string.completed_caption,
                        formatDate(order.getCompleted())));
                completedText.setVisibility(View.VISIBLE);
            } else {
                completedText.setText("-");
                completedText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects seconds since the epoch: multiplying by 1000 gives the milliseconds Date needs, so
     * 90 becomes 90000. Each call builds its own SimpleDateFormat with 0 to 23 hours, so no
     * formatter instance is shared between calls. Any exception is turned into a dash.
     */
    private static String formatDate(Long timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date(timestamp * 1000L); // convert seconds to millis
            return sdf.format(date);
        } catch (Exception e) {
            return "-";
        }
    }
}
