package ru.fensazo.android.activity.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.CommentData;
import unnamed.CommentModel;

/**
 * Adapter over a raw list; every element is cast to CommentModel when read, so the list must hold
 * only CommentModel instances.
 */
public class MessageListAdapter extends RecyclerView.Adapter {
    public Context context;
    public List messages;


    public MessageListAdapter(Context context, List<CommentData> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    // Every message is shown as a received one.
    @Override
    public int getItemViewType(int position) {
        CommentModel message = (CommentModel) messages.get(position);
        // The values 1 and 2 must match the constants in onCreateViewHolder and the case labels in
        // onBindViewHolder.
        int MSG_TYPE_LEFT = 2;
        return MSG_TYPE_LEFT;
    }


    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int MSG_TYPE_RIGHT = 1;
        int MSG_TYPE_LEFT = 2;
        if (viewType == MSG_TYPE_RIGHT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == MSG_TYPE_LEFT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        }

        // Reached only for a view type other than 1 or 2, which getItemViewType never returns.
        return null;
    }


    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentModel message = (CommentModel) messages.get(position);

        // Switches on the holder's own view type, so each cast matches the holder class created
        // for that type.
        switch (holder.getItemViewType()) {
            case 1:
                ((SentMessageHolder) holder).bind(message);
                break;

            case 2:
                ((ReceivedMessageHolder) holder).bind(message);
        }

    }


    // Classes to represent each message view.


    // Gets the layout of the message bubble for received messages.
    public class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView bodyView;
        public TextView timeView;
        public ImageView profileImageView;

        /**
         * Looks up the views once per holder, so bind does no view searches.
         */
        public ReceivedMessageHolder(View itemView) {
            super(itemView);

            bodyView = (TextView) itemView.findViewById(R.id.text_message_body);
            timeView = (TextView) itemView.findViewById(R.id.text_message_time);
            nameView = (TextView) itemView.findViewById(R.id.text_message_name);
            profileImageView = (ImageView) itemView.findViewById(R.id.image_message_profile);
        }


        public void bind(CommentModel message) {

            bodyView.setText(message.getContent());

            // Format the stored timestamp into a readable String using method.
            timeView.setText(AndroidUtils.formatDateTime(message.getCreatedAt()));


            // The user id must be non-null, since its length drives the masking below.
            String name =  message.getUserId();

            int len = name.length();

            // Create number masked string
            String maskedNumString = "****";
            // Ids of four characters or fewer always show as "****". Longer ids keep only their
            // last four characters, e.g. "user12345678" (12 chars) becomes "********5678".
            if(len - 4 > 0) {
                // A new char array is filled with '\0', so replacing each one with '*' gives
                // exactly len - 4 stars.
                maskedNumString =  new String(new char[len - 4]).replace("\0", "*") + name.substring(len - 4);
            }
            nameView.setText(maskedNumString);
        }
    }

    // Gets the layout of the message bubble for sent messages.
    public class SentMessageHolder extends RecyclerView.ViewHolder {
        public TextView bodyView;
        public TextView timeView;

        /**
         * Sent bubbles have no name or profile views, unlike received ones.
         */
        public SentMessageHolder(View itemView) {
            super(itemView);

            bodyView = (TextView) itemView.findViewById(R.id.text_message_body);
            timeView = (TextView) itemView.findViewById(R.id.text_message_time);
        }

        public void bind(CommentModel message) {
            bodyView.setText(message.getContent());

            // Format the stored timestamp into a readable String using method.
            timeView.setText(AndroidUtils.formatDateTime(message.getCreatedAt()));
        }
    }
}
