/*
 * Concrete search dialog whose suggestions are strings from the Fensazo autocomplete API. Choosing
 * a suggestion or submitting the typed query opens SearchResultsFragment with the chosen text as
 * its "query" argument. Only the first request of a search yields a call, because later pages
 * receive a non-zero offset from SearchDialog. Its adapter appends one extra shadow row after the
 * suggestions, built by ShadowViewHolder and never filled with data.
 */
package ru.fensazo.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Collection;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.SearchResultsFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomTextView;

public class FensazoSearchDialog extends SearchDialog<Set<String>, String, FensazoSearchDialog.ViewHolder> {

    {
        // This is registered for every instance, so both suggestion taps and keyboard submits in
        // SearchDialog end up in openResults.
        setOnSuggestionChooseListener((item, query) -> {
            openResults(item, query);
        });
    }

    /**
     * Static helper for a fragment's menu handling: the search item opens a new dialog over the
     * fragment's activity and reports the item as handled, and any other item returns false.
     */
    public static boolean onOptionsItemSelected(Fragment fragment, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                FensazoSearchDialog searchDialog = new FensazoSearchDialog();
                searchDialog.show(fragment.getActivity());
                return true;
        }

        return false;
    }

    public final void openResults(String item, String query) {
        Bundle bundle = new Bundle();

        // A null item means the raw typed query was submitted from the keyboard; otherwise the
        // tapped suggestion replaces the query, e.g. typing "ca" and tapping "cat" searches for
        // "cat".
        if (item == null)
            bundle.putString("query", query);
        else
            bundle.putString("query", item);

        Fragment siteFragment = new SearchResultsFragment();
        siteFragment.setArguments(bundle);

        AndroidUtils.openFragment(getActivity(), siteFragment, false);
    }

    @Override
    public SearchDialog<Set<String>, String, ViewHolder>.SuggestionsAdapter createAdapter() {
        return new SuggestionsAdapter();
    }

    @Override
    public FensazoSearchDialog.ViewHolder createSuggestionViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public Call<Set<String>> getCall(String query, int page) {
        // The second argument receives the item offset from fetchResults, which is 0 only for a
        // new search; any later page gets null, and fetchResults then stops without a request.
        if (page != 0)
            return null;

        return FensazoApi.getApi().searchAutocomplete(query, COUNT, FensazoTokenObject.getCurToken());
    }

    @Override
    public Call<Set<String>> getCall(String filter, String query, int page) {
        if (page != 0)
            return null;

        return FensazoApi.getApi().searchAutocomplete(query, COUNT, FensazoTokenObject.getCurToken());
    }

    @Override
    public Collection<String> getItems(Set<String> response) {

        // The response set becomes the page's items directly, in the set's own iteration order.
        return response;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_search_content;
    }

    public abstract class ViewHolder extends SearchDialog<Set<String>, String, FensazoSearchDialog.ViewHolder>.SuggestionViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Regular suggestion row: it inflates item_search_content and shows the string in its
     * test_text_view.
     */
    public class SuggestionViewHolder extends ViewHolder {

        public SuggestionViewHolder(ViewGroup container) {
            super(LayoutInflater.from(getContext()).inflate(R.layout.item_search_content, container, false));
        }

        @Override
        public void bind(String model) {
            CustomTextView textView = itemView.findViewById(R.id.test_text_view);
            textView.setText(model);
        }
    }

    /**
     * Trailing row after the suggestions; its bind does nothing, and the base adapter never binds
     * it because its position equals items.size().
     */
    public class ShadowViewHolder extends ViewHolder {

        public ShadowViewHolder(ViewGroup container) {
            super(LayoutInflater.from(getContext()).inflate(R.layout.item_search_shadow, container, false));
        }

        @Override
        public void bind(String model) {

        }
    }

    public class SuggestionsAdapter extends SearchDialog<Set<String>, String, FensazoSearchDialog.ViewHolder>.SuggestionsAdapter {

        public SuggestionsAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            // One row more than the suggestion list, e.g. 20 suggestions give 21 rows with the
            // shadow last; SearchDialog's scroll check compares against this larger count.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last suggestion (20 in that example) gets type 1; an
            // empty list yields just the shadow row at position 0.
            if (position == super.getItemCount())
                return 1;
            else
                return 0;
        }

        @Override
        public FensazoSearchDialog.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new SuggestionViewHolder(parent);
            else
                return new ShadowViewHolder(parent);
        }
    }
}
