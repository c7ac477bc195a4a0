/*
 * Shows the partners fetched from the API as an alphabetically sorted, searchable list.
 * onViewCreated clears the stored token, reports the screen and shows progress, then enqueues
 * getPartners. On success it sorts a copy of the partners, installs the adapter and a divider
 * decoration, and connects the search field to the adapter's filter. Progress is hidden both at
 * the end of onSuccess and in releaseUi. onError only logs, so a failed load leaves the list
 * empty.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.adapters.PartnerAdapter;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.api.object.PartnersResponse;

public class ParceiroSelectFragment extends BaseFragment {

    /**
     * These four fields are filled by ParceiroSelectFragment$$ViewBinder.bind and set back to null
     * by its unbind.
     */
    @BindView(R.id.partnersLayout)
    LinearLayout partnersLayout;

    @BindView(R.id.back_image_view)
    ImageView back_image_view;

    @BindView(R.id.searchPartners)
    TextInputEditText searchPartners;

    @BindView(R.id.partnersList)
    RecyclerView partnersList;

    /**
     * Analytics screen id sent once from onViewCreated; it is protected, so a subclass can assign
     * a different id.
     */
    protected int screenNameId = R.string.analytic_screen_authorizationscreen_select_partner;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only delegates, so the view comes from BaseFragment together with the layout named by
        // getFragmentLayout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The token object is cleared each time this screen's view is created, before the partner
        // request is sent.
        FensazoTokenObject.clear();

        BaseFensazoApp.getAnalyticsStrategy().sendScreen(screenNameId);

        showProgress();

        enqueue(FensazoApi.getApi().getPartners(), new FragmentResponseCallback<PartnersResponse>(this) {

            @Override
            public void onSuccess(PartnersResponse response) {

                // Copies into a new list sized to the response, so sorting does not reorder
                // response.partners itself.
                ArrayList<PartnerObject> partnerList = new ArrayList<>(response.partners.size());
                partnerList.addAll(response.partners);

                Collections.sort(partnerList, new Comparator<PartnerObject>() {
                    @Override
                    public int compare(PartnerObject p1, PartnerObject p2) {

                        // Case is ignored, so names "beta", "Alpha", "gamma" sort as Alpha, beta,
                        // gamma.
                        return p1.name.compareToIgnoreCase(p2.name);
                    }
                });

                // Declared final so the text watcher below can hand every edit to the same
                // adapter's filter.
                final PartnerAdapter adapter = new PartnerAdapter(BaseActivity.getCurrentActiveActivity(), partnerList);
                partnersList.setAdapter(adapter);
                // Caps the recycled pool for view type 0 at 10 spare item views.
                partnersList.getRecycledViewPool().setMaxRecycledViews(0, 10);
                partnersList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                        super.onDraw(c, parent, state);
                        // For each visible child the divider is drawn from the child's bottom edge
                        // plus its bottom margin, with the drawable's intrinsic height, across the
                        // list's width minus its side padding. Example: width 1080, paddings 16,
                        // child bottom 200, margin 0, intrinsic height 2 give bounds 16,200 to
                        // 1064,202.
                        Drawable divider = ContextCompat.getDrawable(getContext(),R.drawable.line_divider);
                        int left = parent.getPaddingLeft();
                        int right = parent.getWidth() - parent.getPaddingRight();

                        int childCount = parent.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = parent.getChildAt(i);

                            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                            int top = child.getBottom() + params.bottomMargin;
                            int bottom = top + divider.getIntrinsicHeight();

                            divider.setBounds(left, top, right, bottom);
                            divider.draw(c);
                        }
                    }
                });

                searchPartners.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // nothing
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The whole current text is passed to the adapter's Filter after each
                        // change, so every keystroke refilters the list.
                        adapter.getFilter().filter(editable);
                    }
                });


                searchPartners.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                        // The search key only closes the keyboard, because the watcher has already
                        // filtered the list. Returning true consumes the action, and any other
                        // action returns false so the default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchPartners.getWindowToken(), 0);

                            return true;
                        }
                        return false;
                    }
                });

                // Progress is hidden here after the list is ready, and also in releaseUi.
                hideProgress();
            }

            @Override
            public void onError(int code, String message) {

                // Errors are only logged. No message is shown and the list stays empty.
                Log.d("onError", "Code: " + code + " Message: " + message);

            }

            @Override
            public void releaseUi() {

                hideProgress();

            }
        });

    }

    @OnClick(R.id.back_image_view)
    public void backImageView() {
        // The back image acts like the system back button of the hosting activity.
        getActivity().onBackPressed();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.parceiro_select_category_fragment;
    }

}
