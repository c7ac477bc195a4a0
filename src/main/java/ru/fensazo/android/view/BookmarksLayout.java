/*
 * Shows the bookmarked issues and, for the current issue, a horizontal strip of thumbnails of its
 * bookmarked pages. loadBookmarkedPages is registered as the issues list's bookmarks-mode
 * callback. It fetches the page numbers, downloads the full issue through DownloadManager, and
 * lets BookmarkAdapter keep only the thumbnails whose index is bookmarked. The issue and
 * bookmarkedPages fields are shared state, and late replies for an issue that is no longer current
 * are dropped by reference comparison. Tapping a thumbnail opens the reader at that page, and the
 * delete link sends every bookmarked page of the current issue for removal after confirmation.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.reader.BookmarkedImageView;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;

public class BookmarksLayout extends FrameLayout implements SelfVisibilityChecker {
    @BindView(R.id.bookmarked_issues_layout)
    IssuesListLayout issuesListLayout;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.delete_bookmarks_text_view)
    CustomTextView deleteBookmarks;

    public BookmarkAdapter adapter;

    public BaseFragment hostFragment;
    public MyShelfFragment.LoadingInterface loadCallback;
    public IssueObject issue;
    public Set<Integer> bookmarkedPages;

    public AlertDialog deleteDialog;

    /**
     * This constructor does not call init, so the bound views and adapter stay null until init
     * runs.
     */
    public BookmarksLayout(Context context) {
        super(context);
    }

    public BookmarksLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookmarksLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public BookmarksLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setHostFragment(BaseFragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    @Override
    public void checkVisibility() {
        // Visibility follows the issues list alone; the thumbnail strip does not count toward it.
        setVisibility(issuesListLayout.isEmpty() ? GONE : VISIBLE);
    }

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void init() {
        // inflate attaches layout_bookmarks to this view and returns this view, so ButterKnife
        // finds the bound views among its children; every step below uses them.
        ButterKnife.bind(this, inflate(getContext(), R.layout.layout_bookmarks, this));

        // Registers loadBookmarkedPages as the list's bookmarks-mode callback and hides the list's
        // own title.
        issuesListLayout.setInBookmarksMode(this::loadBookmarkedPages);
        issuesListLayout.setTitleVisibility(GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Adds a 15 dp gap after each thumbnail except the last; see
        // HorizontalSpaceItemDecoration.
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(AndroidUtils.dpToPx(15)));
        adapter = new BookmarkAdapter(recyclerView);
        recyclerView.setAdapter(adapter);

        deleteBookmarks.setPaintFlags(deleteBookmarks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        deleteBookmarks.setOnClickListener(this::onDeleteClicked);
    }

    public final void showDeleteDialog() {
        // Returns while a dialog is still up, so repeated taps on the link do not stack dialogs.
        if (deleteDialog != null && deleteDialog.isShowing()) return;

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setMessage(getContext().getResources().getString(R.string.bookmarks_deletion_alert_message))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getContext().getResources().getString(R.string.delete), this::onDeleteConfirmed)
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), BookmarksLayout::cancelDialog);

        deleteDialog = alertDialog.create();

        deleteDialog.show();
    }

    public static void cancelDialog( final DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    public final void onDeleteConfirmed(final DialogInterface dialog, int which) {
        // Needs both an issue and its page set; otherwise nothing is sent and the dialog just
        // closes.
        if (this.bookmarkedPages != null && this.issue != null) {
            String pages = "";
            // Builds a comma list with a trailing comma in set iteration order, e.g. {3, 7} gives
            // "3,7,"; an empty set sends an empty string.
            for (Integer page : bookmarkedPages) {
                pages += page + ",";
            }

            // Offline, the removal is not queued: the no-connection dialog is shown and the
            // bookmarks stay.
            if (Connectivity.isConnected()) {
                FensazoApi.getApi()
                        .removeBookmark(issue.id, pages, FensazoTokenObject.getInstance().getToken())
                        .enqueue(new RemoveBookmarkCallback(this));
            } else {
                IssueFragment.openNoConnectionDialog(getContext());
            }

        }
        // Runs in every branch so the dialog closes even when nothing was sent.
        dialog.cancel();
    }

    public final void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void update() {
        // Offline, the list is left untouched and no load starts, so loadCallback is not notified.
        if (Connectivity.isConnected()) {
            issuesListLayout.clear();
            issuesListLayout.loadBookmarked(this::onBookmarksLoaded);
        }
    }

    public final void onBookmarksLoaded(boolean success) {
        // The success flag is ignored: loadCallback hears about every finished load and must be
        // set before update is called.
        loadCallback.finishedLoading(this);
    }

    public final void loadBookmarkedPages(final IssueObject issue) {
        // Set before the request so the response handlers can tell whether this issue is still the
        // current one.
        this.issue = issue;

        FensazoApi.getApi()
                .getBookmarkedPages(issue.id, FensazoTokenObject.getInstance().getToken())
                .enqueue(new Callback<Set<Integer>>() {
                    @Override
                    public void onResponse(Call<Set<Integer>> call, Response<Set<Integer>> response) {
                        // Reference check: if issue A is loaded and then issue B, A's late reply
                        // is dropped and cannot overwrite B's pages.
                        if (BookmarksLayout.this.issue != issue) return;
                        // For a non-successful response Retrofit gives a null body, which later
                        // makes setThumbs clear the strip.
                        BookmarksLayout.this.bookmarkedPages = response.body();

                        // Without a host fragment no download is queued and the adapter keeps the
                        // thumbnails it showed before.
                        if (hostFragment != null) {
                            DownloadManager.enqueueIssueDownload(issue.id, hostFragment, new DownloadManager.Callback<FullIssue>() {
                                @Override
                                public void onSuccess(FullIssue fullIssue) {
                                    if (BookmarksLayout.this.issue == issue) adapter.setThumbs(fullIssue);
                                }

                                @Override
                                public void onError(Throwable error) {
                                    if (BookmarksLayout.this.issue == issue) adapter.clearThumbs();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<Set<Integer>> call, Throwable t) {
                        if (BookmarksLayout.this.issue == issue) {
                            // Null pages make a later delete confirmation do nothing and setThumbs
                            // clear the strip.
                            BookmarksLayout.this.bookmarkedPages = null;
                            adapter.clearThumbs();
                        }
                    }
                });
    }

    public class BookmarkAdapter extends ClickableRecyclerAdapter {
        /**
         * Parallel arrays indexed by adapter position: imageUrls[k] is displayed and
         * pageNumbers[k] is the thumbnail index opened on tap.
         */
        public String[] imageUrls;
        public int[] pageNumbers;
        public int selectedPosition;
        public final RecyclerView recyclerView;

        public BookmarkAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public void clearThumbs() {
            imageUrls = null;
            notifyDataSetChanged();
        }

        public void bindItem(BookmarkViewHolder holder, int position) {
            holder.bind(imageUrls[position]);
            // Activated only at selectedPosition. selectedPosition starts at 0, so the first
            // thumbnail is marked.
            holder.setActivatedState(position == selectedPosition);
        }

        @Override
        public int getItemCount() {
            // Row count comes from imageUrls alone; clearThumbs leaves pageNumbers set, but with
            // zero rows nothing reads it.
            return imageUrls == null ? 0 : imageUrls.length;
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bookmark, parent, false);

            return new BookmarkViewHolder(v, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BookmarkViewHolder) holder, position);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            openBookmark((BookmarkViewHolder) viewHolder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder viewHolder) {
            return onBookmarkLongPressed((BookmarkViewHolder) viewHolder);
        }

        public void openBookmark(BookmarkViewHolder viewHolder) {
            // Uses the layout's current issue, not one stored per row. E.g. issue 42 at position 1
            // with pageNumbers {2, 5} saves 5 under "issue42page", then passes the issue to
            // ReaderActivity as JSON in the "issue" extra.
            SharedPreferencesAPI.saveInt("issue" + issue.id + "page", pageNumbers[viewHolder.getAdapterPosition()]);
            Intent readerIntent = new Intent(getContext(), ReaderActivity.class);
            readerIntent.putExtra("issue", new Gson().toJson(issue));
            getContext().startActivity(readerIntent);
        }

        public boolean onBookmarkLongPressed(BookmarkViewHolder bookmarkViewHolder) {
            openBookmark(bookmarkViewHolder);

            return false;
        }

        /**
         * Keeps thumbnails in page order by walking every thumbnail index and taking those in the
         * set. E.g. pages {5, 2} over 8 thumbs give the URLs of thumbs 2 and 5 and pageNumbers {2,
         * 5}; page numbers are zero-based thumbnail indices.
         */
        public void setThumbs(FullIssue fullIssue) {
            if (bookmarkedPages == null) {
                clearThumbs();
                return;
            }
            // Sized from the set, so each bookmarked index that has a thumbnail gets its own slot.
            imageUrls = new String[bookmarkedPages.size()];
            pageNumbers = new int[bookmarkedPages.size()];

            List<ImageObject> allThumbs = fullIssue.issue.getThumbs();

            int counter = 0;
            for (int i = 0, allThumbsSize = allThumbs.size(); i < allThumbsSize; i++) {
                if (bookmarkedPages.contains(i)) {
                    imageUrls[counter] = allThumbs.get(i).url;
                    pageNumbers[counter] = i;
                    counter++;
                }
            }
            notifyDataSetChanged();
        }
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public BookmarkedImageView imageView;

        public BookmarkViewHolder(View itemView, ClickableRecyclerAdapter adapter) {
            super(itemView);
            imageView = (BookmarkedImageView) itemView.findViewById(R.id.bookmark_image_view);
            // Taps reach the adapter's onItemClick with this holder, which opens the bookmark at
            // getAdapterPosition.
            itemView.setOnClickListener(view -> onItemClicked(adapter, view));
        }

        private void onItemClicked(ClickableRecyclerAdapter adapter, View view) {
            adapter.onItemClick(this);
        }

        public void setActivatedState(boolean state) {
            itemView.setActivated(state);
        }

        public void bind(String imageUrl) {
            imageView.setImageURI(imageUrl);
        }
    }

    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        public final int spacing;

        public HorizontalSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With 15 dp spacing and three items, positions 0 and 1 get a 15 dp right offset and
            // position 2 gets none; only the right edge is ever set.
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();

            // Disable spacing for last item
            if (position != itemCount - 1) {
                outRect.right = spacing;
            }
        }
    }

    /**
     * Runs on a successful response: it clears the thumbnails, drops the issue from
     * the list, and may hide the layout if the list is now empty.
     */
    public static class RemoveBookmarkCallback extends EmptyCallback {

        public final BookmarksLayout bookmarksLayout;

        public RemoveBookmarkCallback(BookmarksLayout bookmarksLayout) {
            this.bookmarksLayout = bookmarksLayout;
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Non-2xx replies leave the thumbnails, the list and the visibility as they were.
            if (!response.isSuccessful()) return;
            bookmarksLayout.adapter.clearThumbs();
            bookmarksLayout.issuesListLayout.removeItem(bookmarksLayout.issue);
            bookmarksLayout.checkVisibility();
        }
    }
}
