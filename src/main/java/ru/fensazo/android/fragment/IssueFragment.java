/*
 * Shows a single issue of a publication that may be a magazine, book, newspaper, audiobook,
 * podcast or stream radio. The screen has a header, a preview pager with dot indicators, a
 * description, a rating, a comment count, recommended and other issue lists, and a read or listen
 * button whose label and action follow purchase, subscription and distribution-model state.
 * onViewCreated restores issue and magazine from the JSON arguments written by setIssue and draws
 * the header from that copy. loadIssue then fetches a fresh issue and showIssue redraws it,
 * filling the pager and side lists only while pagerInitialized is false. Download progress comes
 * from DownloadManager and an IssueProgressReceiver created in updateDownloadProgress and dropped
 * in onPause. The static helpers for reading, buying, download checks and no-connection dialogs
 * take any BaseFragment and share the static radioManager and alertDialog fields.
 */
package ru.fensazo.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.activity.comments.MessageListFragment;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.CommentsResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.RateObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.mediaplayer.AudioBookActivity;
import ru.fensazo.android.radio.player.RadioManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.IssueProgressReceiver;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SubscribeButtonLayout;

public final class IssueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	public static final String REFRESH = "Issue_REFRESH";

	@BindView(R.id.progress_view)
	CustomProgressBar progress;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.main_content_layout)
	ScrollView mainContentLayout;
	@BindView(R.id.magazine_name)
	CustomTextView magazineName;
	@BindView(R.id.have_articles_icon)
	ImageView haveArticles;
	@BindView(R.id.date_and_number_text_view)
	CustomTextView dateNumText;
	@BindView(R.id.category_name)
	CustomTextView categoryName;
	@BindView(R.id.cat_icon)
	ImageView categoryIcon;
	@BindView(R.id.pager)
	ViewPager pager;
	@BindView(R.id.circles)
	LinearLayout circlesLayout;
	@BindView(R.id.description_text_view)
	CustomTextView descTextView;
	@BindView(R.id.comments_text_view)
	CustomTextView commentsTextView;
	@BindView(R.id.commentButton)
	CustomButton commentButton;

	@BindView(R.id.other_issues_layout)
	IssuesListLayout otherLayout;
	@BindView(R.id.recommended_issues_layout)
	IssuesListLayout recommendedLayout;

	@BindView(R.id.swipe_refresh)
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Restored from the "issue" argument in onViewCreated and replaced by the server copy each
	 * time loadIssue succeeds. showIssue, refreshButtons and startReading read it without a null
	 * check.
	 */
	public IssueObject issue;
	/**
	 * Restored from the "magazine" argument in onViewCreated. Unlike issue, loadIssue never
	 * replaces it.
	 */
	public MagazineObject magazine;
	@BindView(R.id.button_read)
	Button readButton;
	@BindView(R.id.issue_download_progress)
	ViewGroup issueDownloadProgress;

	@BindView(R.id.issue_rating)
	MaterialRatingBar issueRatingBar;

	/**
	 * Last listComments result, or null until that request succeeds. openComments passes it on as
	 * JSON.
	 */
	public CommentsResponse comments;

	/**
	 * Set only when the non-audiobook menu is inflated, so code touching it checks for null.
	 */
	public MenuItem downloadMenuItem;
	/**
	 * Non-null while a receiver created by updateDownloadProgress is live. onFinish and onPause
	 * clear it, which lets the next call create a new one.
	 */
	public IssueProgressReceiver progressReceiver;

	/**
	 * Taken from issue.in_favorite in setIssue (1 means true) and flipped locally on each
	 * favourite tap before the server call is sent.
	 */
	public boolean inFavorite;

	/**
	 * False until the first showIssue has built the preview adapter and requested the side lists.
	 * onViewCreated resets it so a recreated view builds them again.
	 */
	public boolean pagerInitialized;
	// last shown no-connection dialog
	public static AlertDialog alertDialog;
	protected BroadcastReceiver notificationReceiver;
	/**
	 * Static so the static openReader can reach it. It is created in onViewCreated, bound in
	 * onResume and unbound in onDestroy.
	 */
	public static RadioManager radioManager;


	/**
	 * Each request started through it below (loadIssue, the rating and the comment list) calls
	 * loadingStarted before sending and loadingFinished only on success.
	 */
	public final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::issueLoaded);

	/**
	 * Built in the constructor as a reference to openPreviews and attached to every pager page.
	 * The page's tag tells openPreviews which image was tapped.
	 */
	public View.OnClickListener previewClickListener;

	public IssueFragment() {
		previewClickListener = this::openPreviews;
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_issue;
	}

	/**
	 * Number of pages in the current PreviewAdapter. addCircles and updateCircles rely on it, so
	 * an adapter must be built before the dots are drawn.
	 */
	public int previewCount = 0;

	/**
	 * Needs getArguments() to return an existing bundle. buyIssue later reads "article_id" and,
	 * when it is set, shows that article instead of opening the reader.
	 */
	public void setArticleId(int articleId) {
		Bundle bundle = getArguments();
		bundle.putInt("article_id", articleId);
		setArguments(bundle);
	}

	/**
	 * Both objects are stored as JSON strings in the arguments, which Android keeps across
	 * fragment recreation. onViewCreated parses them back.
	 */
	public void setIssue(IssueObject issue, MagazineObject magazine) {
		setArgument("issue", new Gson().toJson(issue));
		setArgument("magazine", new Gson().toJson(magazine));
		inFavorite = issue.in_favorite == 1 ? true : false;
	}

	public MagazineObject getMagazine() {
		return magazine;
	}

	@Override
	public void internetRefresh() {
		// Runs the same request as a pull-to-refresh.
		loadIssue();
	}

	/**
	 * Audiobooks get their own menu without the download item. Any other type, including a failed
	 * type lookup, gets the issue menu and its download item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			int type;
			try {
				// If magazine is still null, the resulting exception falls back to the magazine
				// type.
				type = getMagazine().getType();
			} catch (Exception e) {
				Debug.error(e.getMessage());
				type = MagazineObject.CONTENT_TYPE_MAGAZINE;
			}

			if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK) {
				inflater.inflate(R.menu.audiobook_fragment, menu);
			} else {

				inflater.inflate(R.menu.issue_fragment, menu);
				downloadMenuItem = menu.findItem(R.id.download);
			}
			MenuItem favoriteItem = menu.findItem(R.id.favourite);
			// The favourite item is looked up in whichever menu was inflated and shows the current
			// inFavorite value.
			favoriteItem.setIcon(inFavorite ? R.drawable.fav_white : R.drawable.unfav_white);
			for (int i = 0; i < menu.size(); i++) {
				Drawable drawable = menu.getItem(i).getIcon();
				if (drawable != null) {
					// mutate gives this icon its own state, so the color filter does not tint the
					// same drawable shown elsewhere.
					drawable.mutate();
					drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
				}
			}
			super.onCreateOptionsMenu(menu, inflater);
		} catch (Exception e) {
			// Any failure while building the menu is only logged, and items added before it stay.
			e.printStackTrace();
			Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
		}
	}

	/**
	 * Fetches the issue again by id with the current token. On success the fresh object replaces
	 * issue and the whole screen is redrawn from it.
	 */
	public final void loadIssue() {
		loadHandler.loadingStarted();
		enqueue(FensazoApi.getApi().issue(issue.id, FensazoTokenObject.getCurToken(), 0, 0), new FragmentResponseCallback<IssueObject>(this) {
			@Override
			public void onSuccess(IssueObject object) {
				IssueFragment.this.issue = object;
				showIssue();
				// The spinner gives way to the content only after a successful load. onError hides
				// the spinner but leaves the content as it was.
				progress.setVisibility(View.GONE);
				mainContentLayout.setVisibility(View.VISIBLE);
				loadHandler.loadingFinished();
				// Button labels and the download indicator depend on fields such as bought and
				// amount, which the fresh copy may have changed.
				IssueFragment.this.refreshButtons();
				updateDownloadProgress();
			}

			@Override
			public void onError(int httpCode, String errorMsg) {
				if (IssueFragment.this.progress != null) {
					IssueFragment.this.progress.setVisibility(View.GONE);
				}
				super.onError(httpCode, errorMsg);
			}

			@Override
			public void releaseUi() {
				// Stops the pull-to-refresh spinner. The null check covers a reply that arrives
				// after the unbinder has nulled the views.
				if (IssueFragment.this.swipeRefresh != null) {
					IssueFragment.this.swipeRefresh.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * Draws the header from the argument copy so the screen has content before loadIssue returns.
	 * It does not set pagerInitialized, so the first showIssue builds a new adapter from the fresh
	 * issue and adds a second page listener.
	 */
	public final void showIssueHeader() {
		haveArticles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);

		magazineName.setText(magazine.name);
		magazineName.setSelected(true);
		dateNumText.setText(issue.getShortNumAndDate(magazine));
		if (!pagerInitialized) {
			pager.setPageMargin(AndroidUtils.dpToPx(10));
			PreviewAdapter adapter = new PreviewAdapter();
			pager.setAdapter(adapter);
			// This listener turns pull-to-refresh off while the pager is dragged or settling and
			// back on when it is idle, so a sideways swipe does not start a refresh.
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					try {
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							swipeRefresh.setEnabled(true);
						} else {
							swipeRefresh.setEnabled(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
					}
				}

				@Override
				public void onPageSelected(int position) {
					updateCircles(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
			});
		}
		updateDescription();
		addCircles();
	}

	/**
	 * Shows the same header as showIssueHeader plus the category name. The adapter and the
	 * recommended and other issue lists are set up only on the first call, and later refreshes
	 * redraw only the header, dots and description.
	 */
	public final void showIssue() {
		haveArticles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
		magazineName.setText(magazine.name);
		magazineName.setSelected(true);
		dateNumText.setText(issue.getShortNumAndDate(magazine));
		// The icon is always hidden. Only the magazine's first category id is used, and the name
		// is left unchanged when that id is unknown.
		categoryIcon.setVisibility(View.GONE);
		if (magazine.categories.size() > 0) {
			CategoryObject category = CategoryObject.findById(magazine.categories.get(0));
			if (category != null) {
				categoryName.setText(category.name);
			}
		}
		if (!pagerInitialized) {
			pager.setPageMargin(AndroidUtils.dpToPx(10));
			PreviewAdapter adapter = new PreviewAdapter();
			pager.setAdapter(adapter);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageSelected(int position) {
					updateCircles(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
			});
		}
		// Called after any adapter creation above, since the adapter sets previewCount.
		addCircles();
		updateDescription();
		if (!pagerInitialized) {
			if (recommendedLayout != null) {
				recommendedLayout.clear();
				recommendedLayout.loadRecommendedIssues(null, issue.id, false, true);
			}
			if (otherLayout != null) {
				otherLayout.clear();
				otherLayout.loadOtherIssuesForMagazine(magazine.id, issue.id);
			}
		}
		pagerInitialized = true;
	}

	/**
	 * Decides whether the progress group shows. A saved issue, or under distribution model 2 an
	 * issue with no amount, hides it along with the download menu item. An issue still enqueued
	 * shows it and gets a progress receiver, and anything else hides it.
	 */
	public final void updateDownloadProgress() {
		if (issue == null) {
			return;
		}
		if (DownloadManager.isIssueSaved(issue.id, true)) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
				setDownloadVisible(false);
			}
		} else {
			// Matches refreshButtons, where model 2 with no amount makes the button read coming
			// soon and be disabled.
			if (FensazoProfileObject.getDistributionModel() == 2 && this.issue.amount == null) {
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
					setDownloadVisible(false);
				}
			} else {
				if (DownloadManager.isIssueEnqueued(issue.id)) {
					setDownloadVisible(true);
					// A receiver is already listening for this issue, so no second one is
					// registered.
					if (progressReceiver != null) {
						return;
					}
					progressReceiver = new IssueProgressReceiver(issue.id) {

						@Override
						public void onProgress(int progress) {
							showDownloadProgress(progress);
						}

						@Override
						public void onFinish() {
							// After the last update the indicator hides and the receiver
							// unregisters itself from LocalBroadcastManager. The field is then
							// cleared so a later download can register a new one.
							setDownloadVisible(false);
							LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
							progressReceiver = null;
						}
					};
					progressReceiver.register(getActivity());
				} else {
					setDownloadVisible(false);
				}
			}
		}
	}

	/**
	 * Expects the first child of issueDownloadProgress to be a CustomProgressBar. The bar is
	 * switched to determinate so the value passed in is drawn.
	 */
	public final void showDownloadProgress(int progress) {
		if (issueDownloadProgress != null) {
			issueDownloadProgress.setVisibility(View.VISIBLE);
		}
		if (downloadMenuItem != null) {
			downloadMenuItem.setVisible(false);
		}
		if (issueDownloadProgress != null) {
			final CustomProgressBar progressBar = (CustomProgressBar) issueDownloadProgress.getChildAt(0);
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progress);
		}
	}

	/**
	 * true shows the progress group and hides the download menu item. false only hides the group
	 * and leaves the menu item as it is.
	 */
	public final void setDownloadVisible(boolean downloadVisible) {
		if (downloadVisible) {
			if (issueDownloadProgress != null) {
				issueDownloadProgress.setVisibility(View.VISIBLE);
			}
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
		} else {
			if (issueDownloadProgress != null) {
				issueDownloadProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds one page per preview image, or a single cover page when the issue has no previews, in
	 * which case the dots are hidden. For three previews the pager gets three pages and
	 * previewCount becomes 3.
	 */
	public class PreviewAdapter extends PagerAdapter {

		public final String[] imageUrls;

		public PreviewAdapter() {
			if (issue.previews == null || issue.previews.isEmpty()) {
				imageUrls = new String[1];
				imageUrls[0] = ImageObject.getProperImage(issue.cover);
				circlesLayout.setVisibility(View.GONE);
			} else {
				imageUrls = new String[issue.previews.size()];
				for (int i = 0; i < imageUrls.length; i++) {
					imageUrls[i] = ImageObject.getProperImage(issue.previews.get(i));
				}
			}
			// Published for addCircles and updateCircles, which draw one dot per page.
			IssueFragment.this.previewCount = imageUrls.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned for this page.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page stores its position as tag so openPreviews can open the full-screen viewer
			// at that page.
			ImageProgressView view = new ImageProgressView(getContext());
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setImageURI(imageUrls[position]);
			view.setTag(position);
			view.setOnClickListener(previewClickListener);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key returned by instantiateItem, so a view matches only
			// the object it was returned as.
			return view.equals(object);
		}
	}

	/**
	 * Rebuilds the image list with the same rule as PreviewAdapter and opens PreviewsFragment at
	 * the tapped page, passing the magazine name.
	 */
	private void openPreviews(View view) {
		PreviewsFragment fragment = new PreviewsFragment();
		ArrayList<ArrayList<ImageObject>> previews = issue.previews;
		String[] imageUrls;
		if (previews != null && !previews.isEmpty()) {
			int size = issue.previews.size();
			imageUrls = new String[size];
			for (int i = 0; i < size; i++) {
				imageUrls[i] = ImageObject.getProperImage(issue.previews.get(i));
			}
		} else {
			imageUrls = new String[]{ImageObject.getProperImage(issue.cover)};
		}
		fragment.setArgs((Integer) view.getTag(), magazine.name, imageUrls);
		AndroidUtils.openFragment(getActivity(), fragment);
	}

	/**
	 * Recreates one dot per page, each with 2 dp of horizontal padding on both sides. A density of
	 * 3.0 gives 2 × 3 + 0.5 = 6.5, truncated to 6 pixels. It then marks the pager's current page,
	 * or page 0 when there is no pager.
	 */
	private void addCircles() {
		final float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (2 * scale + 0.5f);

		circlesLayout.removeAllViews();
		for (int i = 0; i < previewCount; ++i) {

			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.circle_black_empty);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(pixels, 0, pixels, 0);
			circlesLayout.addView(imageView);
		}
		if (null != pager) {
			updateCircles(pager.getCurrentItem());
		} else {
			updateCircles(0);
		}
	}

	/**
	 * Fills the dot at position and empties the rest, and ignores a position at or past
	 * previewCount. It assumes circlesLayout has at least previewCount children, which addCircles
	 * ensures.
	 */
	private void updateCircles(int position) {
		if (position < previewCount) {
			for (int i = 0; i < previewCount; ++i) {
				ImageView imageView = (ImageView) circlesLayout.getChildAt(i);
				if (i == position) {
					imageView.setImageResource(R.drawable.circle_black_solid);
				} else {
					imageView.setImageResource(R.drawable.circle_black_empty);
				}
			}
		}
	}

	/**
	 * Uses the issue description and falls back to the magazine's. Text over 200 characters is cut
	 * to its first 200 and followed by the "more" string as a GreenClickableSpan that restores the
	 * full text. A 250-character description shows 200 characters plus the link.
	 */
	public final void updateDescription() {
		String description = "";
		if (issue.description != null && !issue.description.isEmpty()) {
			description = issue.description;
		} else if (magazine.description != null && !magazine.description.isEmpty()) {
			description = magazine.description;
		}
		if (description.length() > 200) {
			// LinkMovementMethod is what routes taps to the ClickableSpan; without it the link
			// would not react.
			descTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String string = getString(R.string.more);
			SpannableString spannableString = new SpannableString(description.substring(0, 200) + string);
			spannableString.setSpan(new GreenClickableSpan(description), spannableString.length() - string.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			descTextView.setText(spannableString);
			descTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (!description.isEmpty()) {
			descTextView.setText(description);
		} else {
			// Nothing here makes the view visible again, so once hidden it stays hidden for the
			// life of this view.
			descTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Unbinds the shared static radioManager that onResume bound.
		radioManager.unbind();
		super.onDestroy();
	}

	/**
	 * Receives string events posted on the default EventBus while the fragment is between onStart
	 * and onStop. Only the playback error is acted on, with a toast.
	 */
	@Subscribe
	public void onEvent(String event) {
		switch (event) {
			case "PlaybackStatus_ERROR":
				Toast.makeText(getContext(), R.string.no_stream, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Home goes back. Favourite and share need a login and a connection, download runs
	 * startDownload, and other ids go to the base class. Every handled case returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.favourite:
				// Guests get the login dialog, and the icon is reset to the unfavourite one
				// without changing inFavorite.
				if (FensazoProfileObject.skipAuth) {
					MainActivity.openLoginDialog(getActivity());
					item.setIcon(R.drawable.unfav_white);
					break;
				}
				if (Connectivity.isConnected()) {
					// The state and icon flip at once and the matching favor or unfavor request
					// follows. Its reply is not inspected.
					inFavorite = !inFavorite;
					item.setIcon(inFavorite ? R.drawable.fav_white : R.drawable.unfav_white);
					Drawable drawable = item.getIcon();
					if (drawable != null) {
						drawable.mutate();
						drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
					}
					if (inFavorite) {
						enqueue(FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
					} else {
						enqueue(FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
					}
				} else {
					openNoConnectionDialog(IssueFragment.this);
				}
				break;
			case R.id.download:
				startDownload();
				break;
			case R.id.share:
				// Asks the server for share data, then offers a plain-text ACTION_SEND. The title
				// is the subject, and the text holds the title, description and URL on separate
				// lines.
				if (Connectivity.isConnected()) {
					showProgress();
					enqueue(FensazoApi.getApi().shareIssue(this.issue.id, FensazoTokenObject.getCurToken()), new FragmentResponseCallback<SharedObject>(this) {
						@Override
						public void onSuccess(SharedObject object) {
							IssueFragment.this.hideProgress();
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, object.title);
							sendIntent.putExtra(Intent.EXTRA_TEXT, object.title + "\n" + object.description + "\n" + object.url);
							sendIntent.setType("text/plain");
							IssueFragment.this.startActivity(sendIntent);
						}

						@Override
						public void onError(int httpCode, String errorMsg) {
							IssueFragment.this.hideProgress();
							Toast.makeText(IssueFragment.this.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					openNoConnectionDialog(IssueFragment.this);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Runs the access checks of checkDownloadIssue and starts the download only when they call
	 * back with success. Errors are ignored.
	 */
	public void startDownload() {
		checkDownloadIssue(IssueFragment.this, issue, new DownloadManager.Callback() {
			@Override
			public void onSuccess(Object result) {
				IssueFragment.downloadIssue(IssueFragment.this, issue, getMagazine());
			}

			@Override
			public void onError(Throwable t) {
			}
		});
	}

	/**
	 * On Wi-Fi the download is queued at once. On other networks the user is asked first, and only
	 * yes queues it, through the overload that takes true.
	 */
	public static void downloadIssue(BaseFragment fragment, IssueObject issue, MagazineObject magazine) {
		if (Connectivity.isConnectedWifi(fragment.getActivity())) {
			DownloadManager.enqueueFullIssueDownload(issue.id, issue.getTitle(magazine));
		} else {
			new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.issue_alert_no_wifi))
					.setIcon(R.mipmap.ic_launcher)
					.setPositiveButton(fragment.getString(R.string.yes), (dialog, which) -> {
						DownloadManager.enqueueFullIssueDownload(issue.id, true, issue.getTitle(magazine));
						dialog.cancel();
					})
					.setNegativeButton(fragment.getString(R.string.no), (dialog, which) -> dialog.cancel()).create().show();
		}
		// Runs right after the Wi-Fi check, before any answer to the mobile-data dialog.
		if (fragment instanceof IssueFragment) {
			((IssueFragment) fragment).updateDownloadProgress();
		}
	}

	@Override
	public void onPause() {
		// Unregisters the progress receiver while the fragment is paused. onResume calls
		// updateDownloadProgress, which creates a new one if the issue is still queued.
		if (progressReceiver != null) {
			progressReceiver.unregister(getActivity());
			progressReceiver = null;
		}
		super.onPause();
	}


	/**
	 * Only the magazine type offers a choice. A saved or queued issue opens straight away, and
	 * otherwise a popup asks whether to download for offline reading or read now. Every other type
	 * goes straight to startReading.
	 */
	@OnClick(R.id.button_read)
	public void onReadClick() {
		if (getMagazine().getType() == MagazineObject.CONTENT_TYPE_MAGAZINE) {
			if (DownloadManager.isIssueSaved(issue.id, true) || DownloadManager.isIssueEnqueued(issue.id)) {
				startReading();
			} else {
				// The popup is anchored to the read button found through the activity's view tree.
				View rv = getActivity().findViewById(R.id.button_read);
				PopupMenu popupMenu = new PopupMenu(getContext(), rv);
				popupMenu.getMenuInflater().inflate(R.menu.issue_read_fragment, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.download_to_read_offline:
								startDownload();
								break;
							default:
								// Any item other than the download option reads online.
								startReading();
								break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		} else {
			startReading();
		}
	}

	@Override
	public void onRefresh() {
		loadIssue();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshButtons();
		updateDownloadProgress();
		// The rating listener is set on every resume. A guest is sent to the login dialog;
		// otherwise the new value is posted for this issue.
		issueRatingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChanged(MaterialRatingBar ratingBar, float newRating) {
				if (FensazoProfileObject.skipAuth) {
					MainActivity.openLoginDialog(getContext());
					return;
				}
				enqueue(FensazoApi.getApi().addRate(1, issue.id, newRating, FensazoTokenObject.getCurToken()), new FragmentResponseCallback<RateObject>(IssueFragment.this) {
					@Override
					public void onSuccess(RateObject object) {
					}

					@Override
					public void onError(int httpCode, String errorMsg) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						super.onError(httpCode, errorMsg);
					}

					@Override
					public void releaseUi() {
						if (swipeRefresh != null) {
							swipeRefresh.setRefreshing(false);
						}
					}
				});
			}
		});

		radioManager.bind();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so events reach the fragment only while it is
		// started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Order matters here: issue and magazine must be parsed from the arguments before
	 * showIssueHeader, loadIssue and refreshButtons read them. The read button then gets a free or
	 * lock icon, and the rating and comment count are requested.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Recreated for each view. openReader and onResume use the static field.
		radioManager = RadioManager.with(getContext());

		// Reset so the new view gets its own adapter and side lists.
		pagerInitialized = false;
		BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_issuescreen);
		getBaseActivity().setSupportActionBar(toolbar);
		ActionBar supportActionBar = getBaseActivity().getSupportActionBar();
		supportActionBar.setDisplayShowHomeEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		Resources r = getResources();
		final Drawable upArrow = r.getDrawable(R.drawable.ic_back);
		upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
		supportActionBar.setHomeAsUpIndicator(upArrow);
		getBaseActivity().setToolbarTitle("");
		issue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);
		magazine = new Gson().fromJson(getArguments().getString("magazine"), MagazineObject.class);
		// A missing "issue" argument parses to null. A toast is shown and setup stops, leaving the
		// screen unpopulated.
		if (issue == null) {
			Toast.makeText(getContext(), "issue is null", Toast.LENGTH_SHORT).show();
			return;
		}
		showIssueHeader();
		this.loadIssue();
		refreshButtons();
		swipeRefresh.setOnRefreshListener(this);
		// Outside model 2, && binds tighter than ||, so the empty branch covers (!skipAuth &&
		// active subscription) || not free, and the free icon appears in every other case. Under
		// model 2 it appears only for a free issue and an inactive user.
		if (FensazoProfileObject.getDistributionModel() != 2) {
			if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()
					|| issue.free != IssueObject.FREE) {

			} else {
				Drawable freeIcon = getResources().getDrawable(R.drawable.free);
				DrawableCompat.setTint(freeIcon, ContextCompat.getColor(getContext(), R.color.button_green));
				readButton.setCompoundDrawablesWithIntrinsicBounds(freeIcon, null, null, null);
			}
		} else {
			if (issue.free == IssueObject.FREE && FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE) {
				Drawable freeIcon = getResources().getDrawable(R.drawable.free);
				DrawableCompat.setTint(freeIcon, ContextCompat.getColor(getContext(), R.color.button_green));
				readButton.setCompoundDrawablesWithIntrinsicBounds(freeIcon, null, null, null);
			}
		}
		// A premium issue for a logged-in user without premium status gets the lock icon,
		// replacing any free icon set above.
		if (issue.free == IssueObject.PREMIUM && FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM && !FensazoProfileObject.skipAuth) {
			Drawable freeIcon = getResources().getDrawable(R.drawable.lock);
			DrawableCompat.setTint(freeIcon, ContextCompat.getColor(getContext(), R.color.button_green));
			readButton.setCompoundDrawablesWithIntrinsicBounds(freeIcon, null, null, null);
		}
		loadHandler.loadingStarted();
		enqueue(FensazoApi.getApi().getRate(1, issue.id, FensazoTokenObject.getCurToken()), new FragmentResponseCallback<RateObject>(this) {
			@Override
			public void onSuccess(RateObject object) {
				// A negative rate means no rating. Otherwise the listener is detached while the
				// bar is set, so the server's value is not posted back as a new rating, and then
				// restored.
				if (object != null && object.rate > -1) {
					MaterialRatingBar.OnRatingChangeListener temp = issueRatingBar.getOnRatingChangeListener();
					issueRatingBar.setOnRatingChangeListener(null);
					issueRatingBar.setRating(object.rate);
					issueRatingBar.setOnRatingChangeListener(temp);
				}
				loadHandler.loadingFinished();
			}

			@Override
			public void onError(int httpCode, String errorMsg) {
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}

			@Override
			public void releaseUi() {
				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(false);
				}
			}
		});
		// Hidden until the comment count is known. The comment button is always shown.
		commentsTextView.setVisibility(View.GONE);
		commentsTextView.setText(Html.fromHtml(getString(R.string.view_comments)));
		commentsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		commentsTextView.setOnClickListener(this::onCommentsTextClick);
		commentButton.setVisibility(View.VISIBLE);
		commentButton.setOnClickListener(this::onCommentButtonClick);
		loadHandler.loadingStarted();
		enqueue(FensazoApi.getApi().listComments(1, this.issue.id, FensazoTokenObject.getCurToken()),
				new FragmentResponseCallback<CommentsResponse>(this) {
					@Override
					public void onSuccess(CommentsResponse object) {
						comments = object;
						if (object.items != null && object.items.size() > 0) {
							// With four comments the text becomes "4 " followed by the
							// view_comments string.
							commentsTextView.setText(Html.fromHtml(object.items.size() + " " + IssueFragment.this.getString(R.string.view_comments)));
							commentsTextView.setVisibility(View.VISIBLE);
						} else {
							commentsTextView.setVisibility(View.GONE);
						}
						loadHandler.loadingFinished();
					}

					@Override
					public void onError(int httpCode, String errorMsg) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
					}

					@Override
					public void releaseUi() {
						if (swipeRefresh != null) {
							swipeRefresh.setRefreshing(false);
						}
					}
				});
	}

	/**
	 * Sets the read button's label from ownership, access and content type. A type outside the six
	 * listed leaves the label as it was.
	 */
	public void refreshButtons() {
		if (readButton == null) return;
		readButton.setEnabled(true);
		int type;
		try {
			type = getMagazine().getType();
		} catch (Exception e) {
			Debug.error(e.getMessage());
			type = MagazineObject.CONTENT_TYPE_MAGAZINE; // fall back to the reader type
		}
		// Bought issues get the read or listen label with the pink background and the already-read
		// text color.
		if (issue.isBought()) {
			if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK || type == MagazineObject.CONTENT_TYPE_PODCAST || type == MagazineObject.CONTENT_TYPE_STREAM_RADIO) {
				readButton.setText(getResources().getString(R.string.listen));
			} else if (type == MagazineObject.CONTENT_TYPE_MAGAZINE || type == MagazineObject.CONTENT_TYPE_BOOK || type == MagazineObject.CONTENT_TYPE_NEWSPAPER) {
				readButton.setText(getResources().getString(R.string.read));
			}
			readButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_pink_button));
			readButton.setTextColor(getResources().getColor(R.color.already_read));
		} else if (!FensazoProfileObject.skipAuth
				&& FensazoProfileObject.getDistributionModel() != 2
				&& SubscriptionInfoResponse.isSubscriptionActive()
				|| issue.free != IssueObject.FREE) {
			// Reached when (!skipAuth && model != 2 && active subscription) || issue not free,
			// since && binds tighter than ||. Under model 2 only the second half can hold, so this
			// is a paid issue: no amount reads as coming soon and disables the button, otherwise
			// the label includes the amount.
			if (FensazoProfileObject.getDistributionModel() == 2) {
				if (this.issue.amount == null) {
					readButton.setText(getResources().getString(R.string.coming_soon));
					readButton.setEnabled(false);
				} else {
					if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK || type == MagazineObject.CONTENT_TYPE_PODCAST || type == MagazineObject.CONTENT_TYPE_STREAM_RADIO) {
						readButton.setText(getResources().getString(R.string.listen_and_buy, String.valueOf(this.issue.amount)));
					} else if (type == MagazineObject.CONTENT_TYPE_MAGAZINE || type == MagazineObject.CONTENT_TYPE_BOOK || type == MagazineObject.CONTENT_TYPE_NEWSPAPER) {
						readButton.setText(getResources().getString(R.string.read_and_buy, String.valueOf(this.issue.amount)));
					}
				}
			} else {
				if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK || type == MagazineObject.CONTENT_TYPE_PODCAST || type == MagazineObject.CONTENT_TYPE_STREAM_RADIO) {
					readButton.setText(getResources().getString(R.string.listen));
				} else if (type == MagazineObject.CONTENT_TYPE_MAGAZINE || type == MagazineObject.CONTENT_TYPE_BOOK || type == MagazineObject.CONTENT_TYPE_NEWSPAPER) {
					readButton.setText(getResources().getString(R.string.read));
				}
			}
		} else {
			// Left for free issues the user cannot open through a subscription: guests, model 2,
			// or no active subscription. The label says free.
			if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK || type == MagazineObject.CONTENT_TYPE_PODCAST || type == MagazineObject.CONTENT_TYPE_STREAM_RADIO) {
				readButton.setText(getResources().getString(R.string.listen_free));
			} else if (type == MagazineObject.CONTENT_TYPE_MAGAZINE || type == MagazineObject.CONTENT_TYPE_BOOK || type == MagazineObject.CONTENT_TYPE_NEWSPAPER) {
				readButton.setText(R.string.read_free);
			}
		}
	}

	/**
	 * onClickListeners
	 */

	public void startReading() {
		// Disables the read button until a decision is made, so repeated taps do not start
		// parallel requests. Guests may open free issues online and are sent to login otherwise.
		// Everyone else first refreshes the profile, then follows the same rules as
		// checkDownloadIssue but ends by opening the reader.
		if (readButton != null) {
			readButton.setEnabled(false);
		}
		if (FensazoProfileObject.skipAuth) {
			if (this.issue.isFree()) {
				if (Connectivity.isConnected()) {
					if (readButton != null) {
						readButton.setEnabled(true);
					}
					openReader(IssueFragment.this, this.issue);
				} else {
					openNoConnectionDialog(IssueFragment.this);
				}
			} else {
				readButton.setEnabled(true);
				MainActivity.openLoginDialog(getContext());
			}
			return;
		}
		showProgress();
		// The profile is reloaded so status and credit are current before access is decided, and
		// both are copied into the token singleton.
		FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(new FragmentResponseCallback<FensazoProfileObject>(this) {
			@Override
			public void onSuccess(FensazoProfileObject object) {
				readButton.setEnabled(true);
				FensazoProfileObject.save(object);
				FensazoTokenObject.getInstance().status = object.status;
				FensazoTokenObject.getInstance().credit = object.credit;
				// Under model 2, free issues still go through buyIssue once while online, and
				// inactive users get the subscribe dialog. Bought issues open, and the rest need
				// enough credit and a confirmed purchase.
				if (FensazoProfileObject.getDistributionModel() == 2) {

					if (issue.isFree()) {
						if (Connectivity.isConnected()) {
							if (issue.isBought()) {
								openReader(IssueFragment.this, issue);
							} else {
								buyIssue(IssueFragment.this, issue, null);
							}
						} else if (DownloadManager.isIssueSaved(issue.id, true)) {
							openReader(IssueFragment.this, issue);
						} else {
							openNoConnectionDialog(IssueFragment.this);
						}
					} else if (FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE) {
						SubscribeButtonLayout.openMagazineSubscribeDialog(IssueFragment.this.getContext(), issue.isPremium());
					} else if (issue.isBought()) {
						if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
							openReader(IssueFragment.this, issue);
						} else {
							openNoConnectionDialog(IssueFragment.this);
						}
					} else if (issue.amount > FensazoProfileObject.getCredit()) {
						TextView textView = new AlertDialog.Builder(IssueFragment.this.getContext(), R.style.LightAlertDialogStyle).setMessage(R
								.string.insufficient_funds).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show().findViewById(android.R.id.message);
						textView.setGravity(Gravity.CENTER);
					} else if (Connectivity.isConnected()) {
						openBuyDialog(IssueFragment.this, issue, null);
					} else {
						openNoConnectionDialog(IssueFragment.this);
					}
				} else if (issue.isFree()) {
					// Read as connected || (!skipAuth && saved): a saved copy opens offline only
					// for a logged-in user.
					if (Connectivity.isConnected() || !FensazoProfileObject.skipAuth && DownloadManager.isIssueSaved(issue.id, true)) {
						openReader(IssueFragment.this, issue);
					} else {
						openNoConnectionDialog(IssueFragment.this);
					}
				} else if (FensazoProfileObject.skipAuth) {
					MainActivity.openLoginDialog(IssueFragment.this.getActivity());
				} else if (SubscriptionInfoResponse.isSubscriptionActive()) {
					// Subscribers still need premium status for premium issues. Otherwise they
					// read online or from a saved copy.
					if (issue.free == IssueObject.PREMIUM && FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM) {
						SubscribeButtonLayout.openMagazineSubscribeDialog(IssueFragment.this.getActivity(), true);
					} else if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
						openReader(IssueFragment.this, issue);
					} else {
						openNoConnectionDialog(IssueFragment.this);
					}
				} else {
					// Without a subscription, the subscribe dialog is offered only while online.
					if (Connectivity.isConnected()) {
						SubscribeButtonLayout.openMagazineSubscribeDialog(IssueFragment.this.getActivity());
					} else {
						openNoConnectionDialog(IssueFragment.this);
					}
				}
				// Runs after every branch of the success path. Any dialog opened above stays up
				// after the progress hides.
				IssueFragment.this.hideProgress();
			}

			@Override
			public void onError(int httpCode, String errorMsg) {
				super.onError(httpCode, errorMsg);
				// On failure the button is enabled again so the user can retry.
				if (readButton != null) {
					readButton.setEnabled(true);
				}
				IssueFragment.this.hideProgress();
			}
		});
	}

	@OnClick(R.id.category_name)
	public void goToCategory() {
		// Opens the issue list for the magazine's category, passing its id as a string argument.
		// Nothing happens when the id matches no known category.
		CategoryObject category = CategoryObject.findById(magazine.categoryId());
		if (null != category) {
			IssuesFragment fragment = new IssuesFragment();
			fragment.setArgument("category", String.valueOf(category.id));
			AndroidUtils.openFragment(getActivity(), fragment);
		}
	}

	public final void onCommentsTextClick(View view) {
		openComments(false);
	}

	/**
	 * show_comments reaches MessageListFragment as commentAction: true from the comment button,
	 * false from the count link. comments is null until loaded, in which case Gson writes the
	 * string "null".
	 */
	public final void openComments(boolean show_comments) {
		Fragment fragment = new MessageListFragment();
		fragment.getArguments().putString("commentsResponse", new Gson().toJson(comments));
		fragment.getArguments().putInt("postId", this.issue.id);
		fragment.getArguments().putInt("type", 1);
		fragment.getArguments().putBoolean("commentAction", show_comments);
		fragment.getArguments().putString("title", getString(R.string.title_comment));
		AndroidUtils.openFragment(getActivity(), fragment);
	}

	public final void onCommentButtonClick(View view) {
		// Guests are sent to login instead of the comment screen.
		if (FensazoProfileObject.skipAuth) {
			MainActivity.openLoginDialog(getContext());
		} else {
			openComments(true);
		}
	}

	/**
	 * The type is read by casting fragment to IssueFragment. For any other fragment the cast
	 * throws, is caught, and the type falls back to 1, which opens ReaderActivity, as do books (2)
	 * and newspapers (3). Type 5 toggles playback on the static radioManager, and only when
	 * streamUrl is non-empty.
	 */
	public static void openReader(BaseFragment fragment, IssueObject issue) {
		int type;
		try {
			type = ((IssueFragment) fragment).getMagazine().getType();
		} catch (Exception e) {
			Debug.error(e.getMessage());
			type = MagazineObject.CONTENT_TYPE_MAGAZINE;
		}
		if (type == MagazineObject.CONTENT_TYPE_MAGAZINE || type == MagazineObject.CONTENT_TYPE_BOOK || type == MagazineObject.CONTENT_TYPE_NEWSPAPER) {
			Intent i = new Intent(fragment.getContext(), ReaderActivity.class);
			i.putExtra("issue", new Gson().toJson(issue));
			fragment.startActivity(i);
		} else if (type == MagazineObject.CONTENT_TYPE_AUDIOBOOK || type == MagazineObject.CONTENT_TYPE_PODCAST) {
			// Audiobooks and podcasts both open AudioBookActivity with the issue as JSON.
			openAudioBookActivity(fragment, issue);
		} else if (type == MagazineObject.CONTENT_TYPE_STREAM_RADIO) {
			if (issue != null && !TextUtils.isEmpty(issue.streamUrl)) radioManager.playOrPause(issue.streamUrl);
		}
	}

	public static void openAudioBookActivity(BaseFragment fragment, IssueObject issue) {
		Intent intent = new Intent(fragment.getContext(), AudioBookActivity.class);
		intent.putExtra("issue", new Gson().toJson(issue));
		fragment.startActivity(intent);
	}

	/**
	 * With a callback, the dialog speaks of downloading and its positive button reads download;
	 * without one, the button reads read. Confirming runs buyIssue with the same callback, and the
	 * message is centered after show, when the message view exists.
	 */
	public static void openBuyDialog(BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback) {
		TextView textView = new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle).setMessage
				(callback != null ? R.string.buy_dialog_text_download : R.string.buy_dialog_text).setPositiveButton(callback != null ? R.string
				.download : R.string.read, (dialog, which) -> confirmBuy(fragment, issue, callback, dialog, which)).setNegativeButton(R.string.cancel_button, (dialog, which) -> dialog.dismiss()).show()
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Adapts the dialog click signature; dialog and id are not used.
	 */
	public static void confirmBuy(BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback, DialogInterface dialog, int id) {
		IssueFragment.buyIssue(fragment, issue, callback);
	}

	/**
	 * On success the issue is marked bought locally, the buttons refresh when the fragment is an
	 * IssueFragment, and the token is saved. Control then goes to the callback if there is one,
	 * else to the article from the "article_id" argument, else to the reader.
	 */
	public static void buyIssue(BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback) {
		fragment.showProgress();
		FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken()).enqueue(new FragmentResponseCallback<FensazoResponse>(fragment) {
			@Override
			public void onSuccess(FensazoResponse object) {
				issue.bought = 1;
				if (fragment instanceof IssueFragment) {
					((IssueFragment) fragment).refreshButtons();
				}
				fragment.hideProgress();
				FensazoTokenObject.getInstance().save();
				// -1 is the default when setArticleId was never called and means no article.
				int articleId = fragment.getArguments().getInt("article_id", -1);
				if (callback != null) {
					callback.onSuccess(null);
				} else if (articleId != -1) {
					MainActivity.showArticle(articleId, issue.id, fragment.getBaseActivity());
				} else {
					openReader(fragment, issue);
				}
			}

			@Override
			public void onError(int httpCode, String errorMsg) {
				// A 299 reply takes exactly the success path.
				if (httpCode == 299) {
					issue.bought = 1;
					if (fragment instanceof IssueFragment) {
						((IssueFragment) fragment).refreshButtons();
					}
					fragment.hideProgress();
					FensazoTokenObject.getInstance().save();
					int articleId = fragment.getArguments().getInt("article_id", -1);
					if (callback != null) {
						callback.onSuccess(null);
					} else if (articleId != -1) {
						MainActivity.showArticle(articleId, issue.id, fragment.getBaseActivity());
					} else {
						openReader(fragment, issue);
					}
				} else if (httpCode == 409) {
					// A 409 reply gets the buy_error message, and any other code gets the generic
					// error.
					TextView textView = new AlertDialog.Builder(fragment.getContext(), R.style
							.LightAlertDialogStyle).setMessage(R.string.buy_error).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show().findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
				} else {
					TextView textView = new AlertDialog.Builder(fragment.getContext(), R.style
							.LightAlertDialogStyle).setMessage(R.string.unknown_error).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show().findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
				}
				fragment.hideProgress();
			}
		});
	}

	/**
	 * Applies the same access rules as startReading, but calls callback instead of opening the
	 * reader. A free, unbought issue under model 2 is bought first, and the purchase calls
	 * callback. Guests only get the login dialog, and callback is never called for them.
	 */
	public static void checkDownloadIssue(BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback) {
		if (FensazoProfileObject.skipAuth) {
			MainActivity.openLoginDialog(fragment.getActivity());
			return;
		}
		// No progress indicator is shown here, unlike startReading, and only onSuccess is
		// overridden.
		FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(new FragmentResponseCallback<FensazoProfileObject>(fragment) {
			@Override
			public void onSuccess(FensazoProfileObject object) {
				FensazoProfileObject.save(object);
				FensazoTokenObject.getInstance().status = object.status;
				FensazoTokenObject.getInstance().credit = object.credit;
				if (FensazoProfileObject.getDistributionModel() == 2) {

					if (issue.isFree()) {
						if (Connectivity.isConnected()) {
							if (issue.isBought()) {
								callback.onSuccess(null);
							} else {
								buyIssue(fragment, issue, callback);
							}
						} else if (DownloadManager.isIssueSaved(issue.id, true)) {
							callback.onSuccess(null);
						} else {
							openNoConnectionDialog(fragment);
						}
					} else if (FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE) {
						// Unlike startReading, the subscribe dialog here gets no premium flag.
						SubscribeButtonLayout.openMagazineSubscribeDialog(fragment.getActivity());
					} else if (issue.isBought()) {
						if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
							callback.onSuccess(null);
						} else {
							openNoConnectionDialog(fragment);
						}
					} else if (issue.amount > FensazoProfileObject.getCredit()) {
						TextView textView = new AlertDialog.Builder(fragment.getActivity(),
								R.style.LightAlertDialogStyle).setMessage(R
								.string.insufficient_funds).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show().findViewById(android.R.id.message);
						textView.setGravity(Gravity.CENTER);
					} else if (Connectivity.isConnected()) {
						openBuyDialog(fragment, issue, callback);
					} else {
						openNoConnectionDialog(fragment);
					}
				} else if (issue.isFree()) {
					// Outside model 2 a free issue needs a connection. A saved copy is not
					// accepted here, unlike in startReading.
					if (Connectivity.isConnected()) {
						callback.onSuccess(null);
					} else {
						openNoConnectionDialog(fragment);
					}
				} else if (SubscriptionInfoResponse.isSubscriptionActive()) {
					if (issue.free == IssueObject.PREMIUM && FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM) {
						SubscribeButtonLayout.openMagazineSubscribeDialog(fragment.getActivity());
					} else if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
						callback.onSuccess(null);
					} else {
						openNoConnectionDialog(fragment);
					}
				} else {
					if (Connectivity.isConnected()) {
						SubscribeButtonLayout.openMagazineSubscribeDialog(fragment.getActivity());
					} else {
						openNoConnectionDialog(fragment);
					}
				}
			}
		});
	}

	public static void openNoConnectionDialog(BaseFragment fragment) {
		// Stores the dialog in the static alertDialog, overwriting any earlier one, then centers
		// its message. The message view is looked up after show because it exists only then.
		alertDialog = new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle).setMessage
				(R.string.no_connection).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
		TextView textView = alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public static void openNoConnectionDialog(Context context) {
		// Same dialog for callers that have only a Context.
		alertDialog = new AlertDialog.Builder(context, R.style.LightAlertDialogStyle).setMessage
				(R.string.no_connection).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
		TextView textView = alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public static void closeNoConnectionDialog() {
		try {
			// Dismisses the last stored dialog and leaves the field set. Any exception from
			// dismiss is logged and swallowed.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		} catch (Exception e) {
			Log.d("Error", e.toString());
		}
	}

	public static void startLoginOnDismiss(Activity activity, DialogInterface dialog) {
		try {
			// Opens LoginActivity and finishes the given activity. Failures are only logged.
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		} catch (Exception e) {
			Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
			e.printStackTrace();
		}
	}

	public static void openNoConnectionDialogLogin(Activity activity) {
		// The OK button dismisses the dialog, and the dismiss listener then opens the login
		// screen, so closing the dialog by any route leads there.
		alertDialog = new AlertDialog.Builder(activity, R.style.LightAlertDialogStyle).setMessage(R.string.no_connection)
				.setPositiveButton(R.string.ok, (dialog, which) -> dismissNoConnectionLoginDialog(dialog, which))
				.setOnDismissListener(dialog -> startLoginOnDismiss(activity, dialog)).show();
		TextView textView = alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public static void dismissNoConnectionLoginDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Click target appended after a cut description. It holds the full text, and a tap replaces
	 * the whole view text with it, which also removes the link.
	 */
	public class GreenClickableSpan extends ClickableSpan {

		public String text;

		public GreenClickableSpan(String text) {
			super();

			this.text = text;
		}

		@Override
		public void onClick(View widget) {
			// The widget is the view holding the span, here descTextView, a CustomTextView.
			CustomTextView customTextView = (CustomTextView) widget;

			customTextView.setText(this.text);
		}

		@Override
		public void updateDrawState(TextPaint ds) {// override updateDrawState
			super.updateDrawState(ds);
			// Drawn in button green without an underline.
			ds.setColor(ContextCompat.getColor(getActivity(), R.color.button_green));
			ds.setUnderlineText(false);
		}


	}
}
