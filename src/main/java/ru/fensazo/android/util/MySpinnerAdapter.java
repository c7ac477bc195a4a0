/*
 * Spinner adapter that pairs each image resource in imageIds with the string at the same index in
 * texts, building one icon-and-label row per position.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.fensazo.android.R;

public class MySpinnerAdapter extends BaseAdapter {
    public Context context;
    public int imageIds[];
    public String texts[];
    public LayoutInflater inflter;

    public MySpinnerAdapter(Context applicationContext, int[] imageIds, String[] texts) {
        this.context = applicationContext;
        this.imageIds = imageIds;
        this.texts = texts;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // The count comes from imageIds alone, so texts must have at least as many entries, or
        // getView throws ArrayIndexOutOfBoundsException for the extra positions.
        return imageIds.length;
    }

    @Override
    public Object getItem(int i) {
        // Items are addressed only by position; callers read the chosen entry from imageIds and
        // texts by index.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, and the passed-in view is not reused.
        view = inflter.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView names = view.findViewById(R.id.textView);
        icon.setImageResource(imageIds[i]);
        names.setText(texts[i]);
        return view;
    }
}
