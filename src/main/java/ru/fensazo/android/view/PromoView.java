/*
 * Shows a rotating carousel of promo banners: a centered progress bar, a ViewPager, and a row of
 * page-indicator circles laid out below the pager. setPromos hides the progress bar. It then
 * either hides the whole view for an empty list or installs a PromoPagerAdapter. The adapter picks
 * a layout per promo type, fills it in, and routes clicks to article, category, issue or browser
 * screens after sending an analytics event. While the view is attached, run reposts itself on the
 * shared handler every 5000 ms and advances the pager one page, wrapping to the first. Pages only
 * start to move once setPromos has supplied an adapter.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.BrowserFragment;
import ru.fensazo.android.util.AndroidUtils;

public class PromoView extends RelativeLayout implements Runnable {

	public ViewPager pager;
	public PromoPagerAdapter adapter;
	public CustomProgressBar progressBar;
	public CirclesLayout circles;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the view.
	 */
	public Handler handler = new Handler();

	public PromoView(Context context) {
		super(context);

		init();
	}

	public PromoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PromoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public void init() {

		setGravity(CENTER_IN_PARENT);

		progressBar = new CustomProgressBar(getContext());
		LayoutParams lp = new LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
		// The -1 is RelativeLayout.TRUE, which switches the centering rule on.
		lp.addRule(CENTER_IN_PARENT, -1);
		progressBar.setLayoutParams(lp);
		addView(progressBar);

		pager = new ViewPager(getContext());
		// The pager needs an id so that the BELOW rule given to the circles can refer to it.
		pager.setId(R.id.pager);
		addView(pager);

		int margin = AndroidUtils.dpToPx(2);
		circles = new CirclesLayout(getContext());
		LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clp.addRule(CENTER_HORIZONTAL);
		clp.addRule(BELOW, R.id.pager);
		clp.topMargin = margin;
		circles.setLayoutParams(clp);

		circles.setPadding(margin, margin, margin, margin);
		addView(circles);

		// Registering the circles as a page listener lets them follow every page change, whether
		// it comes from a swipe or from run.
		pager.addOnPageChangeListener(circles);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Starts the rotation loop; the first advance happens 5000 ms after attaching.
		handler.postDelayed(this, 5000);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Removes every pending post of this runnable, so the loop stops while detached; attaching
		// again restarts it.
		handler.removeCallbacks(this);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// super.onMeasure measures the children first, then the view's own size is set to the spec
		// sizes with 20 dp added to the height, so a height spec size of 0 yields 20 dp.
		// Exceptions are printed and swallowed.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			setMeasuredDimension(
					MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec) + AndroidUtils.dpToPx(20)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {

		try {
			if (adapter == null) {
				// Reposts before returning, so rotation starts once setPromos provides an adapter.
				handler.postDelayed(this, 5000);
				return;
			}

			// With several promos the next index wraps modulo the count: with 3 promos and page 2
			// current, (2 + 1) % 3 = 0 scrolls smoothly back to the first page.
			if (adapter.getActualCount() > 1) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getActualCount(), true);
			} else if (adapter.getActualCount() == 1) {
				if (pager.getCurrentItem() != 0) {
					pager.setCurrentItem(0, true);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Reposting after the try keeps the loop running even when a NullPointerException
		// interrupts the step.
		handler.postDelayed(this, 5000);
	}

	public void setProgress(boolean shown) {
		progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setPromos(List<ApiPromoObject> promos) {

		// The progress bar is hidden even for an empty result, so loading ends either way.
		setProgress(false);

		if (promos == null || promos.size() == 0) {
			// A null or empty list hides the whole carousel and leaves any earlier adapter in
			// place.
			setVisibility(View.GONE);
			return;
		}

		adapter = new PromoPagerAdapter(promos);
		pager.setAdapter(adapter);
		// Replaces the pager's layout parameters with full width and content height. The circles
		// stay below it because their BELOW rule is keyed by the pager id.
		pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The circles get the adapter so the indicator follows the new promo list.
		circles.setSource(adapter);
	}

	/**
	 * Adapter over a raw list whose elements must all be ApiPromoObject, since every access casts
	 * them.
	 */
	public class PromoPagerAdapter extends InfinitePagerAdapter {

		public final List promos;

		public PromoPagerAdapter(List promos) {
			this.promos = promos;
		}

		@Override
		public int getLayout(int position) {
			// "magazine" and "issue" share one layout. An unknown type returns 0, and the switch
			// in bind skips it too.
			switch (((ApiPromoObject) promos.get(position)).type) {
				case "magazine":
				case "issue":
					return R.layout.item_promo_issue;
				case "article":
					return R.layout.item_promo_article;
				case "category":
					return R.layout.item_promo_category;
				case "url":
					return R.layout.item_promo_image;
				default:
					return 0;
			}
		}

		@Override
		public int getActualCount() {
			// The real number of promos, which run uses for wrapping.
			return promos.size();
		}

		@Override
		public void bind(View view, int position) {

			final ApiPromoObject promo = (ApiPromoObject) promos.get(position);

			final View promoBackgroundImageView = view.findViewById(R.id.promo_background_image_view);

			ImageProgressView imageView = view.findViewById(R.id.promo_image_view);
			// Loads the banner image. On success a LightingColorFilter multiplies each color
			// channel by 0xF7 / 0xFF and adds nothing, so a channel at 255 becomes about 247 and
			// the image dims slightly. Load errors are ignored.
			imageView.setImageURI(promo.getImageUrl(), 0, 0, new DownloadManager.Callback() {
				public void applyColorFilter(Drawable drawable) {
					drawable.setColorFilter(new LightingColorFilter(0xF7F7F7, 0x00000000));
				}

				@Override
				public void onSuccess(Object result) {
					applyColorFilter((Drawable) result);
				}

				@Override
				public void onError(Throwable error) {
				}
			});

			// A banner-visible event is sent on every bind, so a page the pager binds again
			// reports again.
			BaseFensazoApp.getAnalyticsStrategy().sendBannerVisible(
					String.valueOf(FensazoTokenObject.getCurUserId()),
					promo.placeTag,
					promo.bannerName
			);

			// The flag passed to bindIssue is false for "magazine" promos and true for "issue"
			// promos. bindIssue and openIssue choose the title, the number line and the target id
			// by that flag.
			switch (promo.type) {
				case "magazine":
					bindIssue(view, promo, false);
					break;
				case "issue":
					bindIssue(view, promo, true);
					break;
				case "article":
					bindArticle(view, promo);
					break;
				case "category":
					bindCategory(view, promo);
					break;
				case "url":
					bindUrl(view, promo);
					break;
			}

			// These visibility steps run after the type-specific binder and override it. For
			// example, bindUrl hides an empty title, but show_title == 1 makes it visible again;
			// any other value hides it.
			try {

				if (promo.show_title == 1) {
					if (view.findViewById(R.id.title_text_view) != null) {
						view.findViewById(R.id.title_text_view).setVisibility(View.VISIBLE);
					}
				} else {
					if (view.findViewById(R.id.title_text_view) != null) {
						view.findViewById(R.id.title_text_view).setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			// Only a hidden description also hides the divider; a shown description leaves the
			// divider as the layout sets it.
			if (promo.show_description == 1) {
				try {
					if (view.findViewById(R.id.description_text_view) != null) {
						view.findViewById(R.id.description_text_view).setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (view.findViewById(R.id.description_text_view) != null) {
						view.findViewById(R.id.description_text_view).setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (view.findViewById(R.id.promo_divider_view) != null) {
						view.findViewById(R.id.promo_divider_view).setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Fills an article promo with its description and magazine name, plus the name of the
		 * category found from the first id in magazineCategoryId. The category field is hidden
		 * when that list is null or empty or no category is found.
		 */
		public final void bindArticle(View view, final ApiPromoObject promo) {

			TextView descriptionTextView = view.findViewById(R.id.description_text_view);
			descriptionTextView.setText(promo.bannerDescription);

			CategoryObject category = promo.magazineCategoryId != null && promo.magazineCategoryId.size() > 0 ? CategoryObject.findById(promo.magazineCategoryId.get(0)) : null;
			if (category != null) {
				TextView categoryTextView = view.findViewById(R.id.category_text_view);
				categoryTextView.setText(category.name);
			} else {
				view.findViewById(R.id.category_text_view).setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openArticle(promo, view);
				}
			});

			String number = IssueObject.getNumAndDate("", promo.issueDate, null, 0);
			TextView numberTextView = view.findViewById(R.id.date_and_number_text_view);
			numberTextView.setText(promo.magazineName);
			TextView dateTextView = view.findViewById(R.id.date);
			// A non-empty result is prefixed with " | ", so "X" shows as " | X" after the magazine
			// name; an empty result leaves the field blank.
			dateTextView.setText(number.isEmpty() ? "" : " | " + number);
		}

		public final void bindCategory(View view, final ApiPromoObject promo) {
			TextView descriptionTextView = view.findViewById(R.id.description_text_view);
			descriptionTextView.setText(promo.bannerDescription);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openCategory(promo, view);
				}
			});
		}

		/**
		 * With the flag true, the title is the magazine name and the number line shows issueNumber
		 * + " | " + the formatted date; it is hidden when issueDate or issueNumber is null. With
		 * the flag false, the title is promo.name and the number line is always hidden.
		 */
		public final void bindIssue(View view, final ApiPromoObject promo, final boolean isMagazine) {

			TextView titleTextView = view.findViewById(R.id.title_text_view);
			titleTextView.setText(isMagazine ? promo.magazineName : promo.name);

			TextView descriptionTextView = view.findViewById(R.id.description_text_view);

			descriptionTextView.setText(promo.bannerDescription);

			String number = "";
			if (promo.issueDate != null && promo.issueNumber != null) {
				number = promo.issueNumber + " | " + IssueObject.getNumAndDate("", promo.issueDate, null, 0);
			}

			if (isMagazine) {
				if (number.isEmpty()) {
					view.findViewById(R.id.date_and_number_text_view).setVisibility(View.GONE);
				} else {
					TextView numberTextView = view.findViewById(R.id.date_and_number_text_view);
					numberTextView.setText(number);
				}

			} else {
				view.findViewById(R.id.date_and_number_text_view).setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openIssue(promo, isMagazine, view);
				}
			});
		}

		/**
		 * Title and description are hidden when the banner text is null or empty. The show_title
		 * and show_description checks in bind can then change those visibilities again.
		 */
		public final void bindUrl(View view, final ApiPromoObject promo) {
			if (promo.bannerName == null || promo.bannerName.equals("")) {
				view.findViewById(R.id.title_text_view).setVisibility(View.GONE);
			} else {
				TextView titleTextView = view.findViewById(R.id.title_text_view);
				titleTextView.setText(promo.bannerName);
			}

			if (promo.bannerDescription == null || promo.bannerDescription.equals("")) {
				view.findViewById(R.id.description_text_view).setVisibility(View.GONE);
			} else {
				TextView descriptionTextView = view.findViewById(R.id.description_text_view);
				descriptionTextView.setText(promo.bannerDescription);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openBanner(promo, view);
				}
			});
		}

		/**
		 * Each open method first sends a banner-clicked event with the current user id, place tag
		 * and banner name, then navigates.
		 */
		public final void openArticle(ApiPromoObject promo, View view) {

			BaseFensazoApp.getAnalyticsStrategy().sendBannerClicked(
					String.valueOf(FensazoTokenObject.getCurUserId()),
					promo.placeTag,
					promo.bannerName
			);

			// The cast requires the view's context to be a BaseActivity; any other context throws
			// ClassCastException.
			BaseActivity activity = (BaseActivity) PromoView.this.getContext();
			// Progress is shown before the article is requested, and nothing in this class hides
			// it.
			activity.showProgress();
			MainActivity.showArticle(promo.id, promo.issueId, activity);
		}

		public final void openCategory(ApiPromoObject promo, View view) {

			BaseFensazoApp.getAnalyticsStrategy().sendBannerClicked(
					String.valueOf(FensazoTokenObject.getCurUserId()),
					promo.placeTag,
					promo.bannerName
			);

			BaseActivity activity = (BaseActivity) PromoView.this.getContext();
			MainActivity.showCategory(String.valueOf(promo.id), activity);
		}

		public final void openIssue(ApiPromoObject promo, boolean isMagazine, View view) {

			BaseFensazoApp.getAnalyticsStrategy().sendBannerClicked(
					String.valueOf(FensazoTokenObject.getCurUserId()),
					promo.placeTag,
					promo.bannerName
			);

			BaseActivity activity = (BaseActivity) PromoView.this.getContext();

			if (isMagazine) {
				// With the flag true the promo's own id is opened as the issue, otherwise its
				// issueId.
				MainActivity.showIssue(promo.id, activity);
			} else {
				MainActivity.showIssue(promo.issueId, activity);
			}
		}

		/**
		 * Unlike the other open methods, this one uses the currently active activity instead of
		 * this view's context. It opens the fragment even when setArgs throws, only logging the
		 * message, or "no message" when the exception has none.
		 */
		public static void openBanner(ApiPromoObject promo, View view) {

			BaseFensazoApp.getAnalyticsStrategy().sendBannerClicked(
					String.valueOf(FensazoTokenObject.getCurUserId()),
					promo.placeTag,
					promo.bannerName
			);

			BrowserFragment f = new BrowserFragment();
			try {
				f.setArgs(promo.bannerName, promo.url);
			} catch (Exception e) {
				Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
			}
			AndroidUtils.openFragment(BaseActivity.getCurrentActiveActivity(), f);
		}
	}
}
