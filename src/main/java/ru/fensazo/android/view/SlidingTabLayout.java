/*
 * A horizontal tab bar for a ViewPager. setViewPager fills a SlidingTabStrip with one tab per
 * adapter page, marks the current one and registers a TabPageChangeListener. That listener scrolls
 * the bar as pages scroll, moves the strip's selection marker and forwards each event to the
 * listener set by setOnPageChangeListener, if any. A tab click sets the pager's page.
 * setCustomTabView only affects tabs built by a later setViewPager call, which rebuilds the strip
 * from scratch.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.fensazo.android.R;

import unnamed.SlidingTabStrip;

public class SlidingTabLayout extends HorizontalScrollView {

	public int titleOffset;

	public int tabTitleResId, tabLayoutResId;

	public final SlidingTabStrip tabStrip;

	public ViewPager viewPager;
	public ViewPager.OnPageChangeListener pageChangeListener;
	private TabPageChangeListener tabPageChangeListener;
	/**
	 * Loaded from assets during field initialization, using the file named by the
	 * font_name_default string; every default tab shares this Typeface.
	 */
	public Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name_default));

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);

		setFillViewport(true);

		// 24 dp in pixels, for example 48 px at density 2; scrollToTab keeps the current tab this
		// far from the left edge.
		titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabView(int layoutResId, int titleResId) {
		this.tabLayoutResId = layoutResId;
		this.tabTitleResId = titleResId;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);

		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text_color));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTypeface(typeface);

		TypedValue v = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true);
		int background = v.resourceId;
		textView.setBackgroundResource(background);

		// 16 dp in pixels, applied on all four sides.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	public final void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;

			// A custom layout is used when one is set, and its title view is found by
			// tabTitleResId. Otherwise a default TextView is built, and a TextView root serves as
			// its own title.
			if (tabLayoutResId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			final CharSequence title = adapter.getPageTitle(i);
			if (title != null) {
				tabTitleView.setText(title);
			}

			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	/**
	 * Scrolls so the tab's left edge plus positionOffset lands titleOffset from the left, except
	 * at tab 0 with no offset, which stays flush. For example, tab 2 at left 400 with offset 0 and
	 * titleOffset 48 scrolls to 352. Out-of-range indexes are ignored.
	 */
	public final void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();

		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Brings the pager's current tab back into view once the bar is attached.
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();

		// Detaching the old listener stops a replaced pager from still driving this bar.
		if (this.viewPager != null && tabPageChangeListener != null) {
			this.viewPager.removeOnPageChangeListener(tabPageChangeListener);
			tabPageChangeListener = null;
		}

		this.viewPager = viewPager;
		if (viewPager != null) {
			tabPageChangeListener = new TabPageChangeListener();
			viewPager.addOnPageChangeListener(tabPageChangeListener);
			populateTabStrip();

			tabStrip.setSelectedTab(viewPager.getCurrentItem());
		}
	}

	public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		public int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			View childAt = tabStrip.getChildAt(position);
			// The offset into the current tab in pixels: 0.5 across a 200 px tab gives 100 px, so
			// the bar scrolls in step with the drag.
			int x = (childAt != null) ? (int) (positionOffset * childAt.getWidth()) : 0;
			scrollToTab(position, x);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			this.scrollState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While dragging or settling, onPageScrolled already moves the bar, so only a
			// selection made while idle scrolls here.
			if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				scrollToTab(position, 0);
			}

			// The selected marker is moved while settling or idle.
			if (this.scrollState == ViewPager.SCROLL_STATE_SETTLING
					|| this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setSelectedTab(position);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}

	public class TabClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			int selectedIndex = -1;

			// The clicked tab's index is found by identity among the strip's children; a view not
			// in the strip changes nothing.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					selectedIndex = i;
					break;
				}
			}

			if (selectedIndex >= 0) {
				viewPager.setCurrentItem(selectedIndex);
			}
		}
	}
}
