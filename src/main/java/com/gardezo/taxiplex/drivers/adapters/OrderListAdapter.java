/*
 * Shows orders in a ListView from a LinkedHashMap keyed by string, with the most recently inserted
 * key first. The constructor and notifyDataSetChanged copy the map's keys into an array in reverse
 * insertion order, and getCount rebuilds that array whenever its length no longer matches the map.
 * getItem and getView turn a list position into a key and look up the order. getView styles each
 * row by whether the order is enabled and whether its reservation is active. It shows a
 * voice-order title for some auto-accepted orders; for the rest it builds a bracketed line of
 * distance, arrival time and tariff, plus a passenger-limit icon.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Same object the caller passed in, since the cast copies nothing. Changes made to the map
     * elsewhere appear here once keys is rebuilt.
     */
    public LinkedHashMap<String, OrderHolder> orders;

    private LayoutInflater inflater;
    /**
     * Maps list positions to keys, and keys[0] is the last key inserted into the map. For example,
     * inserting a, b and c gives {c, b, a}.
     */
    private String[] keys;

    /**
     * Per-row cache of views, stored as the row view's tag, so the view lookups run only when a
     * row is first inflated. orderKey records the id of the order last bound to the row.
     */
    public static class OrderItemHolder {

        public String orderKey;
        TextView addressText;
        TextView additionalText;
        TextView timeText;
        ImageView clockIcon;
        ImageView topIcon;
        LinearLayout additionalLayout;
    }

    public OrderListAdapter(Context context, Map<String, OrderHolder> orders, MyApplication app) {

        this.context = context;
        // The cast requires a LinkedHashMap at runtime; any other Map type makes the constructor
        // throw ClassCastException.
        this.orders = (LinkedHashMap) orders;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int i = 0;
        this.keys = new String[orders.size()];

        // The iterator starts past the last key and walks back with previous, which fills keys
        // with the newest key first.
        ListIterator<String> iter = new ArrayList(orders.keySet()).listIterator(orders.size());
        while (iter.hasPrevious()) {
            final String key = iter.previous();
            this.keys[i++] = key;
        }
    }

    @Override
    public int getCount() {
        // When the map size no longer matches keys, keys is rebuilt here in reverse insertion
        // order, as in the constructor and notifyDataSetChanged.
        if (this.orders.size() != this.keys.length) {
            this.keys = orders.keySet().toArray(new String[orders.size()]);
            Collections.reverse(Arrays.asList(this.keys));
        }
        // Only a change in size triggers the rebuild here; notifyDataSetChanged rebuilds keys
        // every time it is called.
        return this.orders.size();
    }

    @Override
    public Object getItem(int arg0) {
        try {
            // Returns null when the key at that position maps to no order.
            return this.orders.get(this.keys[arg0]);
        } catch (Error er) {
            return null;
        }
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        OrderItemHolder holder;
        View view = arg1;

        if (view == null) {
            holder = new OrderItemHolder();

            view = this.inflater.inflate(R.layout.order_item_merge, null);

            holder.clockIcon = (ImageView) view.findViewById(R.id.iv_oi_clock);
            holder.timeText = (TextView) view.findViewById(R.id.tv_oi_time);
            holder.addressText = (TextView) view.findViewById(R.id.tv_oi_address);
            holder.additionalText = (TextView) view.findViewById(R.id.tv_oi_additional);
            holder.additionalLayout = (LinearLayout) view.findViewById(R.id.ll_oi_top_additional);
            holder.topIcon = (ImageView) view.findViewById(R.id.iv_oi_top);

            // The clock image is loaded once per inflated row, not on every bind.
            Picasso.with(context)
                    .load(R.drawable.ic_clock_trimed)
                    .into(holder.clockIcon);

            view.setTag(holder);

        } else {
            holder = (OrderItemHolder) view.getTag();
        }

        // The key may no longer be in the map, which leaves order null. The null checks below then
        // leave the row blank.
        String key = this.keys[arg0];
        OrderHolder order = this.orders.get(key);
        if (order != null) {
            holder.orderKey = order.getOrderId();
        }

        // A note that is blank after trimming counts as absent, and the time line is then hidden.
        if (order != null && order.getExtraNote() != null && order.getExtraNote().trim().length() > 0) {
            holder.timeText.setText(order.getExtraNote());
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.timeText.setText("");
            holder.timeText.setVisibility(View.GONE);
        }

        // Enabled orders get bold text at 35, other orders normal text at 30. The one-argument
        // setTextSize measures in sp.
        if (order != null && order.isEnabled()) {
            holder.timeText.setTypeface(null, Typeface.BOLD);
            holder.timeText.setTextSize(35);
            if (holder.addressText != null) {
                holder.addressText.setTypeface(null, Typeface.BOLD);
                holder.addressText.setTextSize(35);
            }
        } else {
            holder.timeText.setTypeface(null, Typeface.NORMAL);
            holder.timeText.setTextSize(30);
            if (holder.addressText != null) {
                holder.addressText.setTypeface(null, Typeface.NORMAL);
                holder.addressText.setTextSize(30);
            }
        }

        // Orders with an active reservation are greyed out and all others are white. Both branches
        // set a colour because rows are recycled.
        if (order != null && order.isReservationActive()) {
            holder.timeText.setTextColor(Color.GRAY);
            if (holder.addressText != null) {
                holder.addressText.setTextColor(Color.GRAY);
            }
        } else {
            holder.timeText.setTextColor(Color.WHITE);
            if (holder.addressText != null) {
                holder.addressText.setTextColor(Color.WHITE);
            }
        }

        // Any non-zero reservation lead time, positive or negative, shows the clock icon.
        if (order != null && order.getReservationLeadMillis() != 0L) {
            holder.clockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.clockIcon.setVisibility(View.GONE);
        }

        boolean showAdditional = false;

        // The voice title replaces the address when the order has a voice URL, is auto-accepted,
        // and its id is not flagged in VoiceFilesManager. A null order also takes this branch,
        // which clears the row. In both cases the additional text, the icon and their layout are
        // hidden.
        if (order == null || (order.hasVoiceUrl() && order.isAutoAccepted() && !(order.isAutoAccepted() && VoiceFilesManager.Companion.getInstance().isFlagged(order.getOrderId())))) {
            if (order != null) {
                holder.addressText.setText(context.getString(R.string.voice_order_title));
                holder.addressText.setVisibility(View.VISIBLE);
            } else {
                holder.addressText.setText("");
            }
            holder.additionalText.setText("");
            holder.topIcon.setVisibility(View.GONE);
            holder.additionalLayout.setVisibility(View.GONE);
        } else {

            if (order.isEnabled()) {
                holder.additionalText.setTypeface(null, Typeface.BOLD);
                holder.additionalText.setTextSize(28);
            } else {
                holder.additionalText.setTypeface(null, Typeface.NORMAL);
                holder.additionalText.setTextSize(24);
            }

            if (order.isReservationActive()) {
                holder.additionalText.setTextColor(Color.GRAY);
            } else {
                holder.additionalText.setTextColor(Color.WHITE);
            }

            String address = order.getAddressLabel();

            if (address != null) {
                holder.addressText.setText(address);
                holder.addressText.setVisibility(View.VISIBLE);
            } else {
                holder.addressText.setText("");
                holder.addressText.setVisibility(View.GONE);
            }

            String additional = null;

            if (order.getReservationLeadMillis() == 0L) {
                // show additional info line only for non-reserved orders

                final String distanceRouteText = order.getDistanceText();
                // The estimate is divided by 1000 and labelled km below, so it is treated as
                // metres. An estimate below zero skips the distance part, and an ETA below zero
                // skips the minutes.
                final int distanceMetersText = order.getEstimatedTime();
                final int etaText = order.getEtaMinutes();

                if (distanceRouteText != null && distanceRouteText.length() > 0) {
                    // Commas become dots, so a route distance of "3,2" is shown as 3.2.
                    additional = "[r=" + distanceRouteText.replace(",", ".") + " km.]";
                }

                String leg1DistanceText = null;

                if (distanceMetersText > -1) {
                    try {
                        // Formatting with the default locale may produce a comma, and replace
                        // turns it back into a dot: 2500 gives "2.5".
                        leg1DistanceText = String.format(Locale.getDefault(), "%.1f", distanceMetersText / 1000d).replace(",", ".");
                    } catch (Exception e) {
                        leg1DistanceText = null;
                    }
                }

                // Worked example: a route distance of "3,2", an estimate of 2500 and an ETA of 7
                // give "[r=3.2 km.] [->A=2.5 km., ~7 min.]". With no estimate the same values give
                // "[r=3.2 km.] [->A ~7 min.]".
                if (leg1DistanceText != null) {
                    if (additional == null) {
                        additional = "[->A=" + leg1DistanceText + " km.";
                    } else {
                        additional = additional + " [->A=" + leg1DistanceText + " km.";
                    }

                    if (etaText > -1) {
                        additional = additional + ", ~" + etaText + " min.";
                    }

                    additional = additional + "]";
                } else {
                    if (etaText > -1) {
                        if (additional == null) {
                            additional = "[->A ~" + etaText + " min.]";
                        } else {
                            additional = additional + " [->A ~" + etaText + " min.]";
                        }
                    }
                }
            }

            // The trimmed tariff name is appended after a space, or stands alone when there is no
            // other text. With the example above and the tariff "Eco", the line ends in "] Eco".
            String tariffText = order.getTariffName() != null ? order.getTariffName().trim() : null;

            if (tariffText != null && tariffText.length() > 0) {
                if (additional != null) {
                    additional = additional + " " + tariffText;
                } else {
                    additional = "" + tariffText;
                }
            }

            // Limits 0, 1 and 2 pick ic_top_1, ic_top_2 and ic_top_3. Any other non-null value
            // hides the icon but still shows the layout. A null limit hides the icon and leaves
            // the layout to depend on the text alone.
            if (order.getPassengerLimit() != null) {
                switch (order.getPassengerLimit()) {
                    case 0: {
                        // setBackground exists only from Jelly Bean on, so older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.topIcon.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_1));
                        } else {
                            holder.topIcon.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_1));
                        }
                        holder.topIcon.setVisibility(View.VISIBLE);
                        showAdditional = true;
                    }
                    break;
                    case 1: {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.topIcon.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_2));
                        } else {
                            holder.topIcon.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_2));
                        }
                        holder.topIcon.setVisibility(View.VISIBLE);
                        showAdditional = true;
                    }
                    break;
                    case 2: {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.topIcon.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_3));
                        } else {
                            holder.topIcon.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_top_3));
                        }
                        holder.topIcon.setVisibility(View.VISIBLE);
                        showAdditional = true;
                    }
                    break;
                    default:
                        holder.topIcon.setVisibility(View.GONE);
                        showAdditional = true;
                }
            } else {
                holder.topIcon.setVisibility(View.GONE);
            }

            if (additional != null && additional.length() > 0) {
                holder.additionalText.setText(additional);
                holder.additionalText.setVisibility(View.VISIBLE);
                showAdditional = true;
            } else {
                holder.additionalText.setText("");
                holder.additionalText.setVisibility(View.GONE);
            }

            // The layout that holds the icon and the text is hidden only when neither of them was
            // shown.
            if (showAdditional) {
                holder.additionalLayout.setVisibility(View.VISIBLE);
            } else {
                holder.additionalLayout.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Rebuilds keys every time before notifying, so a key swapped for another without changing the
     * map size is picked up here, unlike in getCount.
     */
    @Override
    public void notifyDataSetChanged() {
        int i = 0;
        this.keys = new String[this.orders.size()];

        ListIterator<String> iter = new ArrayList<String>(this.orders.keySet()).listIterator(this.orders.size());
        while (iter.hasPrevious()) {
            final String key = iter.previous();
            this.keys[i++] = key;
        }
        super.notifyDataSetChanged();
    }
}
