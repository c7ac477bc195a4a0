/*
 * Item decoration that separates list rows with one-pixel lines. Each row gets one extra pixel of
 * space below it, and onDraw fills that strip across the list's padded width.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.fensazo.android.R;

public final class LineDecor extends RecyclerView.ItemDecoration {
	public Paint paint;

	public LineDecor(Context context) {
		paint = new Paint();
		try {
			// If the color lookup fails, the paint keeps its default color and the error is only
			// logged.
			paint.setColor(ContextCompat.getColor(context, R.color.brighter));
		} catch (Exception e) {
			Log.d("LineDecor", e.toString());
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = 1;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The line starts just below the child's bottom margin, inside the pixel reserved by
			// getItemOffsets.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + 1;
			c.drawRect(left, top, right, bottom, paint);
		}
	}
}
