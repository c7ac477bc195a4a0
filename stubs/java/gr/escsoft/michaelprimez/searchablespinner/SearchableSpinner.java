// Stands for the searchablespinner library's SearchableSpinner: a spinner whose list is filtered by typed text.
package gr.escsoft.michaelprimez.searchablespinner;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import gr.escsoft.michaelprimez.searchablespinner.interfaces.ISpinnerSelectedView;
import gr.escsoft.michaelprimez.searchablespinner.interfaces.IStatusListener;
import gr.escsoft.michaelprimez.searchablespinner.interfaces.OnItemSelectedListener;

/**
 * Closed, it shows the adapter's view for the selection. A tap opens a search box over the list;
 * the typed text goes to the adapter's filter and a tap on a row selects it and closes.
 */
public class SearchableSpinner extends LinearLayout {
    private final FrameLayout selectedFrame;
    private final EditText searchEdit;
    private final ListView listView;
    private ListAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private IStatusListener statusListener;
    private int selectedPosition;

    public SearchableSpinner(Context context) {
        this(context, null);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        selectedFrame = new FrameLayout(context);
        searchEdit = new EditText(context);
        listView = new ListView(context);
        addView(selectedFrame, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(searchEdit, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(listView, LayoutParams.MATCH_PARENT,
                Math.round(240 * getResources().getDisplayMetrics().density));
        searchEdit.setSingleLine();
        searchEdit.setVisibility(GONE);
        listView.setVisibility(GONE);

        selectedFrame.setOnClickListener(v -> {
            if (listView.getVisibility() == VISIBLE) {
                hideEdit();
            } else {
                open();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) ((Filterable) adapter).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedPosition = position;
            showSelected();
            hideEdit();
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(view, position, id);
            }
        });
    }

    /** The adapter must also be Filterable and an ISpinnerSelectedView. Selection goes back to 0. */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        selectedPosition = 0;
        showSelected();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setStatusListener(IStatusListener listener) {
        this.statusListener = listener;
    }

    /** The position in the adapter as filtered when the row was picked. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Whether the event, in screen coordinates, falls in the shown search box. */
    public boolean isInsideSearchEditText(MotionEvent event) {
        if (searchEdit.getVisibility() != VISIBLE) return false;
        int[] at = new int[2];
        searchEdit.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + searchEdit.getWidth(), at[1] + searchEdit.getHeight())
                .contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** Closes the search box and the list. */
    public void hideEdit() {
        if (listView.getVisibility() != VISIBLE) return;
        searchEdit.setVisibility(GONE);
        listView.setVisibility(GONE);
        if (statusListener != null) statusListener.spinnerIsClosing();
    }

    private void open() {
        if (statusListener != null) statusListener.spinnerIsOpening();
        searchEdit.setVisibility(VISIBLE);
        listView.setVisibility(VISIBLE);
        searchEdit.requestFocus();
    }

    private void showSelected() {
        ISpinnerSelectedView views = (ISpinnerSelectedView) adapter;
        selectedFrame.removeAllViews();
        selectedFrame.addView(selectedPosition == 0 ? views.getNoSelectionView() : views.getSelectedView(selectedPosition));
    }
}
