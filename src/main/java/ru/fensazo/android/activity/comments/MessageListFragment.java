/*
 * Shows the comments of one post and lets the user send a new one. onViewCreated sets up the
 * toolbar and decodes a JSON comments response from the arguments into CommentModel rows. It also
 * reads type, postId and commentAction, hides the input when skipAuth is set, and creates the
 * adapter over that same list. sendComment enqueues an addComment call whose CommentPostCallback
 * appends to this list and refreshes the adapter through the static accessors. messages and
 * adapter stay null until onViewCreated has run.
 */
package ru.fensazo.android.activity.comments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.CommentObject;
import ru.fensazo.android.api.object.CommentsResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.BaseFragment;

import unnamed.CommentData;
import unnamed.CommentModel;

public class MessageListFragment extends BaseFragment {

    @BindView(R.id.edittext_chatbox)
    TextView commentTextView;

    @BindView(R.id.button_chatbox_send)
    Button sendButton;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.reyclerview_message_list)
    RecyclerView mMessageRecycler;
    public MessageListAdapter adapter;
    public final LoadHandler loadHandler = new LoadHandler(this, 1, null);

    /**
     * These defaults match the fallbacks read from the arguments, so a fragment opened without
     * arguments keeps type 1, postId -1 and commentAction false.
     */
    public int type = 1;
    public int postId = -1;
    public boolean commentAction = false;

    /**
     * Static accessors give CommentPostCallback the list and adapter; both return null before
     * onViewCreated.
     */
    public static List getMessages(MessageListFragment fragment) {
        return fragment.messages;
    }

    public static MessageListAdapter getAdapter(MessageListFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Only non-empty text is sent. The box is not cleared here, because the callback reads the
     * same text again when the reply arrives.
     */
    public final void sendComment(View v) {
        if (commentTextView.getText().toString() != null &&  !commentTextView.getText().toString().equals("")) {
            enqueue(FensazoApi.getApi().addComment(type, postId, commentTextView.getText().toString(), FensazoTokenObject.getCurToken()),
                    new CommentPostCallback(this, this));
        }
    }

    /**
     * Assigned a fresh ArrayList in both branches of onViewCreated, so the adapter never receives
     * null once the view exists.
     */
    public List messages;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow is treated like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBaseActivity().setSupportActionBar(toolbar);
        getBaseActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the back icon white with SRC_ATOP, so only its drawn pixels change colour.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
        upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        getBaseActivity().getSupportActionBar().setHomeAsUpIndicator(upArrow);

        if (getArguments() != null) {
            getBaseActivity().setToolbarTitle(getArguments().getString("title"));
        }


        if (getArguments() != null) {
            // Gson returns null for a null string, so a missing "commentsResponse" key yields
            // null; the check below then leaves the list empty.
            CommentsResponse commentsResponse = new Gson().fromJson(getArguments().getString("commentsResponse"), CommentsResponse.class);
            messages = new ArrayList<>();

            if (commentsResponse != null &&  commentsResponse.items != null ) {
                // Each server CommentObject is copied into a CommentModel field by field, keeping
                // the server order.
                for (CommentObject ob : commentsResponse.items) {
                    CommentData comment = new CommentModel();
                    comment.setUserId(ob.userId);
                    comment.setContent(ob.content);
                    comment.setCreatedAt(ob.createdAt);

                    messages.add(comment);
                }
            }
            type = getArguments().getInt("type", 1);
            postId = getArguments().getInt("postId", -1);
            commentAction = getArguments().getBoolean("commentAction", false);

            // With skipAuth the input and send button are hidden, so sendComment cannot be reached
            // from the button.
            if (FensazoProfileObject.skipAuth) {
                commentTextView.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            } else {
                // When opened for commenting, the box gets focus and the soft keyboard is
                // requested; SHOW_IMPLICIT lets the system decline.
                if (commentAction == true) {
                    commentTextView.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(commentTextView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } else {
            // Without arguments the list starts empty, and type and postId keep their field
            // defaults.
            messages = new ArrayList<>();
        }


        // Create the data adapter with the given list.
        adapter = new MessageListAdapter(getContext(),  messages);

        // Attach the adapter to the recyclerview to populate items.
        mMessageRecycler.setAdapter(adapter);

        // Set the layout manager to position the items.
        mMessageRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // The listener is set after the adapter exists, because a reply to a send needs the
        // adapter to refresh.
        sendButton.setOnClickListener((v) -> sendComment(v));
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_message_list;
    }
}
