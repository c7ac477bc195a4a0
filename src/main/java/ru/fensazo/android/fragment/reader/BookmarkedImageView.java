/*
 * Image view that draws a green bookmark badge in its top-right corner when marked, and dims
 * itself while activated. Every constructor rebuilds the shared static badge bitmap, a circle with
 * a tinted bookmark drawn over it. onDraw reuses that bitmap for each bookmarked instance.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;

public final class BookmarkedImageView extends ImageProgressView {

	/**
	 * Shared by all instances and replaced each time any instance is constructed.
	 */
	public static Bitmap bookmarkBitmap;
	public static final int bookmarkMargin = AndroidUtils.dpToPx(4);
	public boolean bookmarked;

	public BookmarkedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmap(context);
	}

	public BookmarkedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmap(context);
	}

	public BookmarkedImageView(Context context) {
		super(context);
		loadBitmap(context);
	}

	public static void loadBitmap(Context c) {
		bookmarkBitmap = composeBitmap(c, R.drawable.ic_bookmark_green, R.drawable.circle_bookmark);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bookmarked) {
			// The badge is inset bookmarkMargin (4 dp) from the right edge and the top.
			canvas.drawBitmap(bookmarkBitmap, getWidth() - bookmarkBitmap.getWidth() - bookmarkMargin, bookmarkMargin, null);
		}
	}

	public void setBookmarked(boolean bookmarked) {
		// Redraws only when the flag actually changes.
		if (this.bookmarked != bookmarked) {
			this.bookmarked = bookmarked;
			invalidate();
		}
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		setAlpha(activated ? 0.6f : 1.0f);
	}

	public static Bitmap composeBitmap(Context c, int bookmarkResId, int circleResId) {
		Drawable bookmark = c.getResources().getDrawable(bookmarkResId);
		// mutate keeps the green tint from reaching other users of the same drawable, and SRC_ATOP
		// colors only the pixels the bookmark already covers.
		bookmark.mutate().setColorFilter(c.getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
		Drawable circle = c.getResources().getDrawable(circleResId);

		Canvas canvas = new Canvas();
		// The bitmap takes the bookmark's intrinsic size and the circle is stretched to match. The
		// circle is drawn first so the bookmark lands on top.
		Bitmap bitmap = Bitmap.createBitmap(bookmark.getIntrinsicWidth(), bookmark.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);

		bookmark.setBounds(0, 0, bookmark.getIntrinsicWidth(), bookmark.getIntrinsicHeight());
		circle.setBounds(0, 0, bookmark.getIntrinsicWidth(), bookmark.getIntrinsicHeight());

		circle.draw(canvas);
		bookmark.draw(canvas);

		return bitmap;
	}
}
