/*
 * Feeds CodedTimestamp entries to a ListView, one row per entry with the sender name, a formatted
 * timestamp and the code text. The given LinkedList is wrapped in a synchronized list, and every
 * read locks on that wrapper.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.containers.CodedTimestamp;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private List<CodedTimestamp> orders;

    public MessageListAdapter(LinkedList<CodedTimestamp> orders, Context context) {
        // The synchronized wrapper is a view over the caller's list, so entries the caller adds to
        // that list later are seen through it.
        this.orders = Collections.synchronizedList(orders);
        this.context = context;
    }

    public int getCount() {
        synchronized (orders){
            return orders.size();
        }
    }

    public Object getItem(int i) {
        synchronized (orders){
            return orders.get(i);
        }
    }

    public long getItemId(int i) {
        synchronized (orders){
            return i;
        }
    }

    public View getView(int i, View view, ViewGroup viewgroup) {

        CodedTimestamp order;

        // Only the lookup is done under the lock. The row is then filled outside the lock from the
        // entry already fetched.
        synchronized (orders){
            order = orders.get(i);
        }

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated with no parent only when the ListView offers no recycled
            // view; otherwise the offered view is reused as it is.
            view = inflater.inflate(R.layout.message_item, null);
        }

        TextView senderName = (TextView)view.findViewById(R.id.senderName);
        senderName.setText(context.getResources().getString(R.string.message_sender_caption).toString()+" "+order.getName());

        TextView messageDate = (TextView)view.findViewById(R.id.messageDate);

        // The "kk" pattern gives hours from 1 to 24 rather than from 0 to 23.
        messageDate.setText(android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss",order.getTimestamp()));

        TextView messageBody = (TextView)view.findViewById(R.id.messageBody);
        messageBody.setText(context.getResources().getString(R.string.message_text_caption).toString()+" "+order.getCode());

        // The tag holds the sender name, so code holding the row view can read it back from the
        // view.
        view.setTag(order.getName());

        return view;
    }
}
