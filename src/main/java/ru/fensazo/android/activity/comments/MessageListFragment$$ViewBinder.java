/*
 * Fills the four view fields of a MessageListFragment from a source view. It returns an unbinder
 * that sets the same four fields back to null. Every lookup uses findRequiredView, so a layout
 * that lacks any of these ids fails at bind time instead of leaving a field null.
 */
package ru.fensazo.android.activity.comments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class MessageListFragment$$ViewBinder<T extends ru.fensazo.android.activity.comments.MessageListFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    Unbinder innerUnbinder = createUnbinder(target);
    View view;
    // The description string names the field, so a failed required lookup reports which field
    // could not be filled.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.edittext_chatbox, "field 'commentTextView'");
    target.commentTextView = finder.castView(view, R.id.edittext_chatbox, "field 'commentTextView'");
    view = finder.findRequiredView(source, R.id.button_chatbox_send, "field 'sendButton'");
    target.sendButton = finder.castView(view, R.id.button_chatbox_send, "field 'sendButton'");
    view = finder.findRequiredView(source, R.id.reyclerview_message_list, "field 'mMessageRecycler'");
    target.mMessageRecycler = finder.castView(view, R.id.reyclerview_message_list, "field 'mMessageRecycler'");
    return innerUnbinder;
  }

  /**
   * Kept as a separate method so the returned unbinder holds the same target that bind filled.
   */
  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends ru.fensazo.android.activity.comments.MessageListFragment> implements Unbinder {
    public MessageListFragment target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Unbinding works only once: target is nulled just below, so a second call hits this check
      // and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind((T) target);
      target = null;
    }

    /**
     * Must clear exactly the fields that bind assigns, or stale views would outlive the fragment's
     * layout.
     */
    public void unbind(T target) {
      target.toolbar = null;
      target.commentTextView = null;
      target.sendButton = null;
      target.mMessageRecycler = null;
    }
  }
}
