/*
 * Turns a successful comment post into a new row in the message list. On success it builds a
 * comment from the text still in the input box, the current time and the current username, then
 * appends it, refreshes the adapter, scrolls to the end and clears the box. The box must keep its
 * text until the reply arrives, because the content is read from it here.
 */
package ru.fensazo.android.activity.comments;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.CommentObject;
import ru.fensazo.android.api.object.FensazoTokenObject;

public class CommentPostCallback extends FragmentResponseCallback {

    public final MessageListFragment messageFragment;

    public CommentPostCallback(MessageListFragment f, Fragment caller) {
        super(caller);
        messageFragment = f;
    }

    public void onCommentReceived(CommentObject commentObject) {
        unnamed.CommentData comment = new unnamed.CommentModel();
        comment.setCreatedAt(new Date().getTime());
        comment.setContent(messageFragment.commentTextView.getText().toString());
        comment.setUserId(FensazoTokenObject.getCurUsername());

        // The static accessors reach the same list the adapter was built over, so appending here
        // is enough for the adapter to see the new row.
        MessageListFragment.getMessages(messageFragment).add(comment);

        MessageListFragment.getAdapter(messageFragment).notifyDataSetChanged();
        // Scrolls to the last index: with 5 messages after the append, this targets position 4.
        messageFragment.mMessageRecycler.smoothScrollToPosition(MessageListFragment.getAdapter(messageFragment).getItemCount() - 1);
        // Clearing comes last because the content was read from this box a few lines above.
        messageFragment.commentTextView.setText("");
    }

    @Override
    public void releaseUi() {

    }

    @Override
    public void onSuccess(Object object) {
        onCommentReceived((CommentObject) object);
    }

    @Override
    public void onError(int errorCode, String error) {
        System.out.println(error);
        super.onError(errorCode, error);
    }
}
