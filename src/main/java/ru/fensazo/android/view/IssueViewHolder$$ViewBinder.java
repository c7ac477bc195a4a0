/*
 * Wires an IssueViewHolder to its item layout. bind looks up each required child view by id in the
 * source, casts it to the field's type and stores it on the holder. It also attaches click and
 * long-click listeners to the cover view that forward to the holder's click and longClick methods.
 * The returned InnerUnbinder keeps the cover view and the holder so that unbind can later detach
 * those listeners and null every bound field. Unbinding works once; a second call finds the holder
 * cleared and throws.
 */
package ru.fensazo.android.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class IssueViewHolder$$ViewBinder<T extends ru.fensazo.android.view.IssueViewHolder> implements ViewBinder<T>
{
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source)
    {
        // The unbinder is created before any lookup so it can record the cover view that carries
        // the listeners.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View             view;
        // The description names all three members that use this view, the field and both handlers,
        // and the finder receives it along with the id.
        view = (View) finder.findRequiredView(source, R.id.issue_cover_view,
                                       "field 'issueCoverView', method 'click', and method 'longClick'");
        target.issueCoverView = (ImageProgressView) finder.castView(view, R.id.issue_cover_view, "field 'issueCoverView'");
        // Recorded so unbind can remove the two listeners set just below from this same view.
        unbinder.view = view;
        // A debouncing listener, so a burst of taps on the cover reaches target.click() once
        // rather than repeatedly.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View view)
            {
                target.click();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // The holder decides whether the long press is consumed.
                return target.longClick();
            }
        });
        target.favorite = (CheckBox) finder.castView((View) finder.findRequiredView(source, R.id.favourite_check_box,
                                                                  "field 'favorite'"), R.id.favourite_check_box, "field 'favorite'");
        target.magazineName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.magazin_name_text_view,
                                                                      "field 'magazineName'"), R.id.magazin_name_text_view, "field 'magazineName'");
        target.dateText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.date_and_number_text_view,
                                                                  "field 'dateText'"), R.id.date_and_number_text_view, "field 'dateText'");
        target.articles = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.have_articles_icon,
                                                                  "field 'articles'"), R.id.have_articles_icon, "field 'articles'");
        // These three fields are plain View, so the found view is assigned without a cast step.
        target.readLaterLayout = (View) finder.findRequiredView(source, R.id.read_later_layout,
                                                         "field 'readLaterLayout'");
        target.comingSoonLayout = (View) finder.findRequiredView(source, R.id.coming_soon_layout,
                                                          "field 'comingSoonLayout'");
        target.dimLayout = (View) finder.findRequiredView(source, R.id.dim_picture_layout, "field 'dimLayout'");
        target.freeImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.free_image_view,
                                                                       "field 'freeImageView'"), R.id.free_image_view, "field 'freeImageView'");
        target.progressBar = (CustomProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.issue_download_progress,
                                                                     "field 'progressBar'"), R.id.issue_download_progress, "field 'progressBar'");
        return unbinder;
    }

    public InnerUnbinder<T> createUnbinder(T target)
    {
        return new InnerUnbinder<>(target);
    }

    /**
     * holder stays non-null until the first unbind, and view must have been set by bind before
     * unbind runs, since the listeners are cleared through it.
     */
    public static class InnerUnbinder<T extends ru.fensazo.android.view.IssueViewHolder>
            implements Unbinder
    {
        public View            view;
        public IssueViewHolder holder;

        public InnerUnbinder(T target)
        {
            this.holder = target;
        }

        /**
         * Final, so the already-cleared check always runs; per-target cleanup goes in the overload
         * below.
         */
        @Override
        public final void unbind()
        {
            IssueViewHolder target = holder;
            if (target == null)
            {
                throw new IllegalStateException("Bindings already cleared.");
            }
            // holder is cleared only after the fields are reset, and that is what makes any later
            // call throw IllegalStateException.
            unbind((T) target);
            holder = null;
        }

        /**
         * Removes both listeners from the cover view and nulls every field that bind assigned, so
         * the holder keeps no references to the views.
         */
        public void unbind(T target)
        {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            target.issueCoverView = null;
            target.favorite = null;
            target.magazineName = null;
            target.dateText = null;
            target.articles = null;
            target.readLaterLayout = null;
            target.comingSoonLayout = null;
            target.dimLayout = null;
            target.freeImageView = null;
            target.progressBar = null;
        }
    }
}
