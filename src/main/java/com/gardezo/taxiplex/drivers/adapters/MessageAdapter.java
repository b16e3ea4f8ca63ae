/*
 * Binds a list of ApiMessage items into RecyclerView rows, each showing a title, a body and a
 * badge for unread items, and reports row taps to a MessageClickListener. onCreateViewHolder
 * inflates a row, and onBindViewHolder fills it and stores the row's position as the root view's
 * tag. The holder's click handler reads that tag back and passes it to the listener. The listener
 * sits in a static field, so every adapter instance and every holder shares it.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.objects.ApiMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<ApiMessage> messages;
    /**
     * The field is static so the static nested holder can reach it. Each new adapter overwrites
     * it, so taps in rows of any instance go to the listener that was passed most recently.
     */
    private static MessageClickListener listener;

    public MessageAdapter(final Context context, final List<ApiMessage> messages, final MessageClickListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ApiMessage message = messages.get(position);
        final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        // Storing the position as a tag lets onClick report which row was tapped without the
        // holder keeping the message. The tag is rewritten on every bind, so a recycled row
        // reports its current position.
        messageViewHolder.root.setTag(position);

        // A null title and an empty title both fall back to the dash string resource, so a
        // recycled row never keeps the previous message's title. The body below follows the same
        // rule.
        if (message.getTitle() != null && message.getTitle().length() > 0) {
            messageViewHolder.title.setText(message.getTitle());
        } else {
            messageViewHolder.title.setText(context.getString(R.string.dash));
        }

        if (message.getBody() != null && message.getBody().length() > 0) {
            messageViewHolder.body.setText(message.getBody());
        } else {
            messageViewHolder.body.setText(context.getString(R.string.dash));
        }

        final boolean isRead = message.isRead();

        // Both states are set explicitly, because a recycled holder may still show the badge from
        // an earlier unread message.
        messageViewHolder.newBadge.setVisibility(isRead ? View.GONE : View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message, parent, false)
        );
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout root;
        private TextView title;
        private TextView body;
        private TextView newBadge;

        public MessageViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.rl_r_message_root);
            root.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.tv_r_message_title);
            body = (TextView) itemView.findViewById(R.id.tv_r_message_body);
            newBadge = (TextView) itemView.findViewById(R.id.tv_r_message_new);
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.rl_r_message_root) {
                if (listener != null) {
                    try {
                        // Any exception from the listener or from the Integer cast of the tag is
                        // swallowed, and it is printed only when Flags.DEBUG is on.
                        listener.onItemClick((Integer) v.getTag());
                    } catch (Exception e) {
                        if (Flags.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                } else if (Flags.DEBUG) {
                    Log.e("MLAdapter", "mClient==null");
                }
            }
        }
    }

    public interface MessageClickListener {
        void onItemClick(final int position);
    }
}
