/*
 * Runs an incremental search as the user types. Text changes are debounced, each settled query
 * starts a request from the subclass's getCall, and the parsed items fill a RecyclerView through
 * SuggestionsAdapter. Scrolling near the end bumps page and requests the next batch with the
 * current item count as offset, until a response comes back empty. Tapping a row or submitting
 * from the keyboard hides the dialog and reports the item and query to the
 * OnSuggestionChooseListener.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;
import butterknife.Optional;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;

/**
 * Fullscreen search dialog that loads suggestions page by page as the query is typed.
 */
public abstract class SearchDialog<Response, Item, VH extends SearchDialog<Response, Item, VH>.SuggestionViewHolder> extends BaseFullscreenDialog {
    /**
     * Page size constant, which subclasses use when building their requests.
     */
    public static final int COUNT = 20;
    /**
     * Minimum query length needed to submit the query from the keyboard
     */
    protected final int minimumQueryLength = 2;
    @BindView(R.id.search_edit_text)
    EditText mSearchEditText;
    @BindView(R.id.progress)
    View progressBar;
    @BindView(R.id.search_recycler_view)
    RecyclerView recyclerView;
    protected final View.OnClickListener onSuggestionClickListener = this::onSuggestionClick;
    protected OnSuggestionChooseListener<Item> mOnSuggestionChooseListener;
    /**
     * The request in flight; fetchResults cancels it before starting another.
     */
    public Call currentCall;
    public SuggestionsAdapter adapter;
    /**
     * True between a text change and the debounced check; any edit in that window makes the
     * pending update skip.
     */
    public boolean printed = false;
    public boolean loading = false;
    public boolean noMoreResults = false;
    /**
     * 1 means a fresh search whose results replace the list; higher values append.
     */
    public int page = 1;
    public String query;
    public ArrayList<Item> items = new ArrayList<>();
    public Unbinder unbinder;
    public String mHintText;

    @OnEditorAction(R.id.search_edit_text)
    public boolean amountAction(int action) {
        // The text is read anew instead of using query, which lags behind typing by the debounce
        // delay.
        query = mSearchEditText.getText().toString();
        if (query.length() < minimumQueryLength) {
            return false;
        }

        // Only these action codes submit; any other returns false and leaves the editor's default
        // handling in place.
        if (action == 666 || action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_DONE) {
            hide();

            if (mOnSuggestionChooseListener != null)
                mOnSuggestionChooseListener.onChoose(null, query);

            return true;
        }


        return false;
    }

    @OnClick(R.id.clear_button)
    public void clearQuery() {
        if (mSearchEditText.getText().length() != 0) mSearchEditText.setText("");
    }

    public SuggestionsAdapter createAdapter() {
        return new SuggestionsAdapter();
    }

    public LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    @OnClick(R.id.back_button)
    @Optional
    public void hide() {
        super.hide();
    }

    public final void restartSearch() {
        // Resetting page makes fetchResults request offset 0 and clear the old list on success.
        page = 1;
        fetchResults();
    }

    public final void onSuggestionClick(View view) {
        // The dialog is hidden before the listener runs; the position comes from the clicked row,
        // and rows past the item list, such as a footer, report nothing.
        hide();
        if (mOnSuggestionChooseListener != null && recyclerView != null) {
            int position = recyclerView.getChildLayoutPosition(view);
            if (position < items.size())
                mOnSuggestionChooseListener.onChoose(items.get(position), query);
        }
    }

    public final void updateQueryFromInput() {
        // Searches only if no edit arrived since scheduleQueryUpdate cleared printed. Example: an
        // edit at 0 ms clears printed at 200 ms and checks at 300 ms; another edit at 250 ms sets
        // printed again, so the 300 ms check skips and that edit's own check at 550 ms runs
        // instead.
        if (!printed && mSearchEditText != null && mSearchEditText.getText() != null) {
            query = mSearchEditText.getText().toString();
            loading = true;
            noMoreResults = false;
            restartSearch();
        }
    }

    public final void scheduleQueryUpdate() {
        printed = false;

        if (mSearchEditText != null)
            mSearchEditText.postDelayed(this::updateQueryFromInput, 100);
    }

    public final void fetchResults() {
        // A blank query, such as whitespace only, clears the loading state and spinner without a
        // request, and the list keeps its previous items.
        if (query.trim().isEmpty()) {
            loading = false;
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            return;
        }

        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }

        // The offset is the number of items already held, e.g. 40 after two full pages of COUNT,
        // and 0 for a fresh search.
        int count = page == 1 ? 0 : items.size();
        currentCall = getCall(query, count);

        // A subclass may return null to end the fetch here without a request.
        if (currentCall == null)
            return;

        loading = true;

        //noinspection unchecked
        currentCall.enqueue(new FragmentResponseCallback<Response>(this) {
            @Override
            public void onSuccess(Response response) {
                Collection<Item> items;

                // On a fresh search the old list is dropped only when the response arrives, so the
                // previous rows stay visible until then.
                if (page == 1) {
                    SearchDialog.this.items.clear();
                }

                items = getItems(response);

                // An empty or null page stops further scroll loading until updateQueryFromInput
                // resets noMoreResults.
                if (items == null || items.size() == 0) {
                    noMoreResults = true;
                } else {
                    SearchDialog.this.items.addAll(items);
                    // Drop duplicates
                    Set<Item> itemSet = new LinkedHashSet<>();
                    itemSet.addAll(SearchDialog.this.items);
                    SearchDialog.this.items.clear();
                    SearchDialog.this.items.addAll(itemSet);
                }

                loading = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void releaseUi() {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, String body) {
                // An error clears loading but leaves noMoreResults unchanged, so the next scroll
                // near the end tries again.
                loading = false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout comes from the subclass, and binding must come before the hint, adapter and
        // list setup because those use the bound fields.
        View view = View.inflate(getContext(), getLayoutRes(), null);

        unbinder = ButterKnife.bind(this, view);
        if (mHintText != null)
            mSearchEditText.setHint(mHintText);
        adapter = createAdapter();
        LinearLayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // Only the first creation seeds query, from the "query" argument or else the empty string;
        // a recreated view keeps the query already held.
        if (query == null) {
            Bundle extras = getArguments();

            if (extras != null)
                query = extras.getString("query");
            if (query == null)
                query = "";

            mSearchEditText.setText(query);
        }

        // Loads results for the initial query at once; with an empty query fetchResults only hides
        // the spinner.
        restartSearch();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d("", "abb is loading " + loading);
                Log.d("", "abb last visible position  " + layoutManager.findLastVisibleItemPosition());
                Log.d("", "abb item counts  " + adapter.getItemCount());

                // Loads the next batch once the last visible row is within three of the end, e.g.
                // from row 17 of 20, unless a request is running or the last page was empty.
                if (!noMoreResults && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    page++;
                    fetchResults();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulls the bound views, which is why progressBar, recyclerView and mSearchEditText are
        // null-checked in callbacks that can arrive later.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the field and asks for the keyboard each time the dialog resumes.
        if (getContext() != null && mSearchEditText != null) {
            mSearchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @OnTextChanged(R.id.search_edit_text)
    public void queryChanged(Editable editable) {
        // Marks an edit so that any pending updateQueryFromInput skips; the spinner shows at once
        // for non-empty text.
        printed = true;

        if (editable.toString().isEmpty()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // First stage of the debounce: after 200 ms scheduleQueryUpdate clears printed and posts
        // the final check 100 ms later.
        mSearchEditText.postDelayed(this::scheduleQueryUpdate, 200);
    }

    public abstract VH createSuggestionViewHolder(ViewGroup parent);

    public abstract Call<Response> getCall(String query, int count);

    public abstract Call<Response> getCall(String filter, String query, int count);

    public abstract Collection<Item> getItems(Response response);

    @LayoutRes
    public abstract int getLayoutRes();

    public void setOnSuggestionChooseListener(OnSuggestionChooseListener<Item> listener) {
        mOnSuggestionChooseListener = listener;
    }

    public interface OnSuggestionChooseListener<Item> {
        /**
         * item is null when the query was submitted from the keyboard instead of picked from the
         * list.
         */
        void onChoose(@Nullable Item item, @NonNull String query);
    }

    public abstract class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public SuggestionViewHolder(View itemView) {
            super(itemView);

            // Every row shares one click listener, which finds the tapped row's position in
            // onSuggestionClick.
            itemView.setOnClickListener(onSuggestionClickListener);
        }

        public abstract void bind(Item model);
    }

    public class SuggestionsAdapter extends RecyclerView.Adapter<VH> {
        @Override
        public int getItemCount() {
            // Rows come straight from the shared items list, so any change to items needs
            // notifyDataSetChanged.
            return SearchDialog.this.items.size();
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {

            // Guards against positions past the list, such as extra rows that a subclass adapter
            // adds.
            if (position < SearchDialog.this.items.size())
                holder.bind(SearchDialog.this.items.get(position));
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return SearchDialog.this.createSuggestionViewHolder(parent);
        }
    }
}
