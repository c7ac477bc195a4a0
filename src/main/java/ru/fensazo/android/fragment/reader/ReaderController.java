/*
 * Runs a page-image and article reader for one issue. It loads the issue, builds the page, preview
 * and table-of-contents adapters for the host fragment, keeps bookmark and favourite state, and
 * reports reading time per page to a statistics session. loadIssue must run first, because its
 * download callback creates readerAdapter, tocAdapter, previewsAdapter and bookmarks, which later
 * methods read. A pager change goes through onPageSelected to recordPageStatistic and showPage,
 * which update currentPage, the icons and the preview highlight. Two flags decide how pager
 * positions map to page indexes: twoPageMode (set in onStart) pairs pages into spreads after the
 * cover, and articleMode turns each article into one pager item listed in pagerPositions.
 */
package ru.fensazo.android.fragment.reader;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.reader.ReaderFragment.PreviewHolder;
import ru.fensazo.android.fragment.reader.ReaderFragment.TocHolder;
import ru.fensazo.android.fragment.reader.ReaderFragment.VariableScrollSpeedLinearLayoutManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

public final class ReaderController {
	/**
	 * The constructor points host and fragment at the same ReaderFragment; view fields are read
	 * through fragment and progress and setup calls go through host.
	 */
	public final ReaderFragment host;
	public final ReaderFragment fragment;
	public ReaderAdapter readerAdapter;
	public boolean articleMode;
	public TocAdapter tocAdapter;
	public PreviewsAdapter previewsAdapter;
	/**
	 * The method reference is evaluated when the field is initialised, so the app's analytics
	 * strategy must be available when the controller is constructed. loadIssue calls
	 * loadingStarted, and the bookmark-loading branches call loadingFinished.
	 */
	public final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::readerIssueLoaded);
	public IssueObject issue;
	public boolean twoPageMode;
	public boolean bookmarked;
	public boolean articleFavourite;
	public MagazineObject magazine;
	/**
	 * Holds a page index, not a pager index. In two-page mode it is the left page of the spread,
	 * so pager item 2 gives page 3.
	 */
	public int currentPage;
	/**
	 * -1 means no article download is pending. openArticle sets it and the success callback resets
	 * it, and getItem shows the page image for the pending article.
	 */
	public int pendingArticleId = -1;
	/**
	 * Raw set of Integer page indexes, filled in loadIssue's download callback; it stays null
	 * until then, which is why readers check for null.
	 */
	public Set bookmarks;
	public String sessionId;
	/**
	 * New entries collect here. savedEntries holds the batch from the last upload until the server
	 * confirms it.
	 */
	public List<String> statisticEntries = new ArrayList<>();
	public List<String> savedEntries = new ArrayList<>();
	/**
	 * Zero means no page is being timed yet, so the first recordPageStatistic call only starts the
	 * timer.
	 */
	public long pageStartTime = 0;
	public long pageCounter = 0;
	/**
	 * Static, so it is shared by every controller. While it is still zero the five-minute rule
	 * passes at once, and the first run after a session opens uploads even an empty batch.
	 */
	public static long lastStatisticSync;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the controller, so
	 * statisticRunnable and its reposts run on that thread.
	 */
	public Handler handler = new Handler();

	// Sends the collected page statistic every 30 seconds while there is something to send
	// or at least once in 5 minutes.
	public Runnable statisticRunnable = new Runnable() {
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();

			// Reschedules without sending when there is no session yet, or when nothing is new and
			// the last sync was under 300000 ms (five minutes) ago. Every path reposts after 30000
			// ms, so the loop keeps running until onStop removes it.
			if (sessionId == null || statisticEntries == null || (statisticEntries.isEmpty() && (curTime - lastStatisticSync) < 300000)) {
				handler.postDelayed(statisticRunnable, 30000);
				return;
			}
			// Merges the unconfirmed batch back in, then moves everything into savedEntries. For
			// example, saved [a] and new [b, c] give a sent batch [a, b, c] and an empty
			// statisticEntries for new pages.
			statisticEntries.addAll(savedEntries);
			savedEntries.clear();
			savedEntries.addAll(statisticEntries);
			statisticEntries.clear();
			// The request gets its own copy of the list, so entries moved into savedEntries later
			// do not change the body already queued.
			FensazoApi.getApi()
					.statisticIssueUpdate(sessionId, new ArrayList<>(savedEntries), FensazoTokenObject.getCurToken())
					.enqueue(new ResponseCallback<StatisticIssueResponse>() {
						@Override
						public void onSuccess(StatisticIssueResponse response) {
							Debug.info("Update statistic success");
							savedEntries.clear();
							lastStatisticSync = System.currentTimeMillis();
							handler.postDelayed(statisticRunnable, 30000);
						}
						@Override
						public void onError(int errorCode, String message) {
							// On error savedEntries is kept, and the next run merges it with new
							// entries and sends it again.
							Debug.error("Error on update statistic");
							handler.postDelayed(statisticRunnable, 30000);
						}
					});
		}
	};

	public ReaderController(ReaderFragment fragment) {
		this.host = this.fragment = fragment;
	}

	/**
	 * Arrays.toString gives "[3, 4]", and stripping the brackets leaves "3, 4"; an empty array
	 * gives an empty string.
	 */
	public final String joinIds(int[] ids) {
		return Arrays.toString(ids).replace("[", "").replace("]", "");
	}

	public final AnalyticsStrategy getAnalyticsStrategy() {
		return BaseFensazoApp.getAnalyticsStrategy();
	}

	/**
	 * Returns null when the fragment has no arguments or the key is absent. A value of another
	 * type makes the cast throw ClassCastException.
	 */
	public final Integer getArgumentInteger(String argumentName) {
		Bundle args = getFragmentArguments();
		return args != null? (Integer) args.get(argumentName) : null;
	}

	public final Bundle getFragmentArguments() {
		return this.fragment.getArguments();
	}

	public final void hideProgress() {
		this.host.hideProgress();
	}

	/**
	 * Linear scan of the table of contents; an id that is not listed counts as not favourite.
	 * tocAdapter must already exist.
	 */
	public final boolean isArticleFavourite(int articleId) {
		for (ArticleObject article : tocAdapter.items)
			if (article.id == articleId)
				return (article.in_favorite == 1);
		return false;
	}

	/**
	 * The issue arrives as JSON in the "issue" argument. The first updateIcons runs before
	 * readerAdapter and bookmarks exist, so it finds no article and no bookmark.
	 */
	public void loadIssue() {
		issue = new Gson().fromJson(getFragmentArguments().getString("issue"), IssueObject.class);
		updateIcons();
		loadHandler.loadingStarted();
		showProgress();
		Debug.info("reader load content");
		// Opens a statistics session with fixed client arguments. On success the session id is
		// stored and the 30-second upload loop starts.
		FensazoApi.getApi()
				.statisticIssueOpen(
						issue.id,
						FensazoTokenObject.getCurToken(),
						"2",
						"com.magplus.android.att",
						"4.6",
						406
				)
				.enqueue(new ResponseCallback<StatisticIssueOpenResponse>() {
					@Override
					public void onSuccess(StatisticIssueOpenResponse response) {
						Debug.info("Reader session id: " + response.session);
						sessionId = response.session;
						// Removing any pending run before posting keeps a single copy of
						// statisticRunnable queued.
						handler.removeCallbacks(statisticRunnable);
						handler.postDelayed(statisticRunnable, 30000);
					}
					@Override
					public void onError(int errorCode, String message) {
						Debug.error("Start reader session error: " + message);
					}
				});
		// The callback parameter named issue is a FullIssue and hides the field, so the code below
		// reaches the IssueObject through ReaderController.this.issue.
		DownloadManager.enqueueIssueDownload(issue.id, fragment, new DownloadManager.Callback<FullIssue>() {
			@Override
			public void onSuccess(FullIssue issue) {
				System.out.println(new Gson().toJson(issue).toString());
				magazine = issue.issue.magazine;
				// With an empty table of contents the host receives a null TOC adapter. An empty
				// TocAdapter is created only after setup, so that later lookups such as
				// findArticleById have a list to scan.
				if (issue.toc.items.size() != 0) {
					tocAdapter = new TocAdapter(issue.toc);
				}
				host.setupToc(tocAdapter);
				// The ReaderAdapter constructor reads twoPageMode, so onStart must already have
				// set it when the download finishes.
				readerAdapter = new ReaderAdapter(fragment.getFragmentManager(), issue);
				host.setupPages(readerAdapter);
				previewsAdapter = new PreviewsAdapter(fragment.previews, issue.issue.getThumbs());
				host.setupPreviews(previewsAdapter);
				if (tocAdapter == null) tocAdapter = new TocAdapter();
				hideProgress();
				try {
					// Bookmarks are stored per issue under "bookmarks" plus the id. A malformed
					// stored value is logged, and finally replaces a missing or unreadable set
					// with an empty one.
					bookmarks = (Set) SharedPreferencesAPI.getObjectApi( // get saved bookmarks from local storage
							"bookmarks" + ReaderController.this.issue.id,
							SetOfInts.setType);
				} catch (JsonSyntaxException ex) {
					ex.printStackTrace();
				} finally {
					if (bookmarks == null) bookmarks = new HashSet<>();
				}
				// Online and signed in, bookmarks from the server are merged into the local set
				// before the icons and previews refresh. In skip-auth or offline mode only the
				// local set is used.
				if (Connectivity.isConnected()) {
					if (FensazoProfileObject.skipAuth) {
						updateIcons();
						previewsAdapter.notifyDataSetChanged();
						loadHandler.loadingFinished();
					} else if (FensazoTokenObject.getInstance() != null) {
						FensazoApi.getApi()
								.getBookmarkedPages(ReaderController.this.issue.id, FensazoTokenObject.getInstance().getToken())
								.enqueue(new FragmentResponseCallback<Set<Integer>>(fragment) {
									@Override
									public void onSuccess(Set<Integer> response) {
										bookmarks.addAll(response); // add saved bookmarks from server to local storage
										updateIcons();
										previewsAdapter.notifyDataSetChanged();
										loadHandler.loadingFinished();
									}

									@Override
									public void onError(int errorCode, String errorMessage) {
										updateIcons();
										previewsAdapter.notifyDataSetChanged();
										loadHandler.loadingFinished();
									}
								});
					}
					getAnalyticsStrategy().readerOpenOnline(ReaderController.this.issue.id);
				} else {
					updateIcons();
					getAnalyticsStrategy().readerOpenOffline(ReaderController.this.issue.id);
					loadHandler.loadingFinished();
				}
				// Opening with an articleId argument jumps to that article's first page and
				// switches to article mode. Otherwise the last saved page is restored.
				Integer articleId = getArgumentInteger("articleId");
				if (articleId != null && tocAdapter.findArticleById(articleId) != null) {
					int page0 = tocAdapter.findArticleById(articleId).pages[0];
					android.util.Log.e("page0", Integer.toString(page0));
					android.util.Log.e("articleId", Integer.toString(articleId));
					// The page is converted to a pager index while the pager is still in page
					// mode; toggleArticleMode then maps that pager item to the article's position.
					fragment.pager.setCurrentItem(toPagerIndex(page0));
					android.util.Log.e("count", Integer.toString(fragment.pager.getAdapter().getCount()));
					toggleArticleMode();
					// Replaces the argument with null, so getArgumentInteger returns null
					// afterwards and a recreated reader does not jump to the article again.
					getFragmentArguments().putParcelable("articleId", null);
				} else {
					// The stored value is a page index and defaults to the cover.
					int page0 = SharedPreferencesAPI.getInt("issue" + ReaderController.this.issue.id + "page", 0);
					page0 = toPagerIndex(page0);
					fragment.pager.setCurrentItem(page0);
					android.util.Log.e("wtf", Integer.toString(page0));
					// Calls onPageSelected directly, so currentPage, the indicator and the page
					// timer are set for the restored page.
					onPageSelected(page0);
					// The position and visible range are captured now, and the scroll runs 500 ms
					// later. With position 10 and items 4 to 9 fully visible, the target is 10 +
					// (9 - 4) / 2 = 12.
					int position = currentPage;
					LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.previews.getLayoutManager();
					int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
					int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
					fragment.previews.postDelayed(() -> scrollPreviewsTo(position, lastItemPosition, firstItemPosition), 500);
				}
			}

			public final void scrollPreviewsTo(int position, int lastItemPosition, int firstItemPosition) {
				fragment.previews.scrollToPosition(position + (lastItemPosition - firstItemPosition) / 2);
			}

			@Override
			public void onError(Throwable error) {
				hideProgress();
				// A 403 carried as the cause of an ExecutionException closes the activity and sets
				// the subscription-dialog flag. Other errors go to the shared failure handler.
				if (error instanceof ExecutionException && "403".equals(error.getCause().getMessage())) {
					fragment.getActivity().finish();
					BaseFensazoApp.showSubscriptionDialog = true;
				} else {
					FragmentResponseCallback.fail(new Exception(), fragment);
				}
			}
		});
	}

	// In two-page mode the cover is shown alone and the other pages in spreads of two.
	public final int toPagerIndex(int pageIndex) {
		// Pages 1 and 2 share spread 1, and pages 3 and 4 share spread 2: (3 + 1) / 2 = 2 and (4 +
		// 1) / 2 = 2.
		if (twoPageMode) {
			if (pageIndex == 0) {
				return 0;
			} else {
				return (pageIndex + 1) / 2;
			}
		} else {
			return pageIndex;
		}
	}

	/**
	 * The denominator is readerAdapter.getCount(), the number of pager items in the current mode,
	 * so readerAdapter must exist before this is called.
	 */
	public final void showPage(int pageIndex) {
		currentPage = pageIndex;
		updateIcons();
		fragment.indicator.setText(String.format(Locale.getDefault(), "%d / %d", pageIndex + 1, readerAdapter.getCount()));
		if (previewsAdapter != null) {
			previewsAdapter.highlightPage(pageIndex);
		}
	}

	public void onStart() {
		// Set on every start from the landscape-tablet check. It must be set before loadIssue's
		// callback builds the ReaderAdapter, which picks single pages or spreads from it.
		twoPageMode = AndroidUtils.isLandTablet();
	}

	public void onPageSelected(int pagerIndex) {
		// The time for the page on screen is recorded before showPage overwrites currentPage; the
		// other order would credit the time to the new page.
		int pageIndex = toPageIndex(pagerIndex);
		recordPageStatistic();
		Debug.info("Reader go to page: " + pageIndex);
		showPage(pageIndex);
	}

	/**
	 * Gives the left page of a spread: pager 1 maps to page 1, pager 2 to page 3, and pager 3 to
	 * page 5.
	 */
	public final int toPageIndex(int pagerPosition) {
		if (twoPageMode) {
			if (pagerPosition == 0) {
				return 0;
			} else {
				return pagerPosition * 2 - 1;
			}
		} else {
			return pagerPosition;
		}
	}

	// Adds an entry "r<counter>,<page>,<seconds>,<articleId>,<articleMode>" for the page that was shown
	// (and for the second page of a spread) and starts timing the next one.
	public final void recordPageStatistic() {
		// Before the adapter exists nothing is recorded and the timer does not start.
		if (readerAdapter == null)
			return;
		if (pageStartTime > 0) {
			long currentTime = System.currentTimeMillis();
			ReaderAdapter.Page p = readerAdapter.getPage(currentPage);
			// With counter 4, page 7, 12.5 s and article 31 in article mode the entry is
			// "r4,7,12.5,31,1". A page without an article gives "r4,7,12.5,,0".
			String curIssuePage = "r" + pageCounter + "," + currentPage + "," + ((currentTime - pageStartTime) / 1000.0f) + ",";
			if (p != null) {
				if (p.articleId > 0) {
					curIssuePage += p.articleId + "," + (articleMode ? 1 : 0);
				} else {
					curIssuePage += "," + 0;
				}
				statisticEntries.add(curIssuePage);
				// The right page of a spread gets its own entry with the same counter and
				// duration, but only in page mode, never for the cover, and not when currentPage
				// is the last page index.
				if (!articleMode && twoPageMode && currentPage != 0 && currentPage < readerAdapter.getCount() - 1) {
					ReaderAdapter.Page p0 = readerAdapter.getPage(currentPage + 1);
					if (p0 != null) {
						curIssuePage = "r" + pageCounter + "," + (currentPage + 1) + "," + ((currentTime - pageStartTime) / 1000.0f) + ",";
						if (p0.articleId > 0) {
							curIssuePage += p0.articleId + "," + (articleMode ? 1 : 0);
						} else {
							curIssuePage += "," + 0;
						}
						statisticEntries.add(curIssuePage);
					}
				}
			}
		}
		// The counter and start time advance even when nothing was recorded, so each call starts
		// timing the page that is now current.
		pageCounter++;
		pageStartTime = System.currentTimeMillis();
	}

	public void onStop() {
		// The page is saved and the upload loop stopped before the final page time is recorded, so
		// no periodic upload can send part of the closing batch.
		saveCurrentPage();
		handler.removeCallbacks(statisticRunnable);
		recordPageStatistic();
		// Entries of an update the server has not confirmed go with the close.
		statisticEntries.addAll(savedEntries);
		// Without a session nothing is sent, and the entries stay in memory.
		if (sessionId != null) {
			FensazoApi.getApi()
					.statisticIssueClose(sessionId, statisticEntries, FensazoTokenObject.getCurToken())
					.enqueue(new ResponseCallback<StatisticIssueResponse>() {
						@Override
						public void onSuccess(StatisticIssueResponse response) {
							Debug.info("Update statistic close success");
							savedEntries.clear();
						}
						@Override
						public void onError(int errorCode, String message) {
							Debug.error("Error on update close statistic");
						}
					});
		}
	}

	public final void saveCurrentPage() {
		if (issue != null) {
			// A page index is stored, not a pager index, so the saved position survives a change
			// between one- and two-page layouts. loadIssue converts it back with toPagerIndex.
			SharedPreferencesAPI.saveInt("issue" + issue.id + "page", currentPage);
		}
	}

	/**
	 * Only saves the page to preferences; outState is not used.
	 */
	public void onSaveInstanceState(Bundle outState) {
		saveCurrentPage();
	}

	/**
	 * Updates the in-memory table-of-contents entry right away, then reloads the full issue and
	 * saves it with the edited list. An article id that is not in the list changes nothing.
	 */
	public final void setArticleFavourite(int articleId, boolean favoured) {
		ArticleObject article = null;
		for (ArticleObject a : tocAdapter.items) {
			if (a.id == articleId) {
				article = a;
				break;
			}
		}

		if (article == null) return;

		article.in_favorite = favoured ? 1 : 0;

		DownloadManager.enqueueIssueDownload(issue.id, fragment, new DownloadManager.Callback<FullIssue>() {
			@Override
			public void onSuccess(FullIssue issue) {
				// Swaps in the in-memory list so the changed in_favorite value is what gets saved;
				// if saveIssue throws, updateIssue is tried instead.
				issue.toc.items = tocAdapter.items;
				try {
					DownloadManager.saveIssue(issue.issue, issue.toc);
				} catch (Exception e) {
					e.printStackTrace();
					DownloadManager.updateIssue(issue.issue, issue.toc);
				}
			}
			@Override
			public void onError(Throwable error) {
			}
		});
	}

	public final void showProgress() { this.host.showProgress(); }

	/**
	 * Example: pages 0 (no article), 1 to 3 (article 31) and 4 (no article) give pagerPositions
	 * [0, 1, 4]. Entering from pager item 2 selects item 1, and leaving from item 1 returns to
	 * page 1.
	 */
	public void toggleArticleMode() {
		try {
			if (readerAdapter == null) return;
			articleMode = !articleMode;
			if (articleMode) {
				int currentItem = fragment.pager.getCurrentItem();
				readerAdapter.openArticleOfPage(currentItem);
				// notifyDataSetChanged makes getCount switch to pagerPositions.size() before the
				// new item is selected.
				readerAdapter.notifyDataSetChanged();
				fragment.pager.setCurrentItem(readerAdapter.
						pagerPositions.indexOf(readerAdapter.firstPageOfSameArticle(currentItem)));
				getAnalyticsStrategy().readerModeArticle(issue.id);
			} else {
				readerAdapter.notifyDataSetChanged();
				// In article mode the pager item is an index into pagerPositions, so get() turns
				// it back into a page or spread index.
				fragment.pager.setCurrentItem(readerAdapter.pagerPositions.get(fragment.pager.getCurrentItem()));
				fragment.toolbar.setTranslationY(0);
				getAnalyticsStrategy().readerModeIssue(issue.id);
			}
			updateIcons();
			host.updateToolbars();
		} catch (Exception e) {
			android.util.Log.d("Error", e.toString());
		}
	}

	public boolean hasArticle() {
		if (readerAdapter == null)
			return false;
		// Asks the adapter's getItem for the current position instead of reading the fragment on
		// screen. A non-article item is cast to ReaderPageFragment.
		Fragment currentFragment = readerAdapter.getItem(toPagerIndex(currentPage));
		return currentFragment instanceof ReaderArticleFragment ||
				((ReaderPageFragment) currentFragment).hasArticle();
	}

	public void updateIcons() {
		boolean hasArticle = hasArticle();
		try {
			// In article mode the bookmark key is the page index of the article's pager item. In
			// page mode both halves of a spread count, so currentPage 3 in two-page mode checks
			// pages 3 and 4.
			if (articleMode && hasArticle) {
				bookmarked = bookmarks != null &&
						bookmarks.contains(readerAdapter.pagerPositions.get(toPagerIndex(currentPage)));
			} else {
				bookmarked = bookmarks != null && bookmarks.contains(currentPage);
				if (twoPageMode && currentPage != 0) {
					bookmarked |= bookmarks != null && bookmarks.contains(currentPage + 1);
				}
			}

			if (articleMode && hasArticle) {
				int articleId = readerAdapter.pages[readerAdapter.pagerPositions.get(toPagerIndex(currentPage))].articleId;
				articleFavourite = isArticleFavourite(articleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The bookmark and favourite icons show as on only while connected, whatever the
			// stored state.
			fragment.bookmark.setIcon(bookmarked && Connectivity.isConnected()? R.drawable.bookmark_on : R.drawable.bookmark);
			fragment.articleMode.setVisibility(fragment.toolbarsVisible && (articleMode || hasArticle)? View.VISIBLE : View.GONE);
			fragment.articleMode.setSelected(articleMode);
			fragment.ttsMode.setVisibility(fragment.toolbarsVisible && articleMode && hasArticle? View.VISIBLE : View.GONE);
			Drawable articleModeIcon = fragment.articleMode.getDrawable();
			// mutate gives the drawable its own state, so the green tint does not spread to other
			// users of the same image resource.
			articleModeIcon.mutate();
			articleModeIcon.setColorFilter(fragment.getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
			Drawable ttsModeIcon = fragment.ttsMode.getDrawable();
			ttsModeIcon.mutate();
			ttsModeIcon.setColorFilter(fragment.getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
			fragment.favourite.setVisible(articleMode && hasArticle);
			fragment.favourite.setIcon(articleFavourite && Connectivity.isConnected()? R.drawable.fav_white_reader : R.drawable.unfav_white_reader);
		} catch (Exception e) {
			android.util.Log.d("Error", e.toString());
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case R.id.bookmark: {
					ApiInterface api = FensazoApi.getApi();
					if (FensazoProfileObject.skipAuth) {
						MainActivity.openLoginDialog(fragment.getActivity());
					} else if (!Connectivity.isConnected()) {
						IssueFragment.openNoConnectionDialog(host); // open dialog if not connection
						updateIcons();
					} else {
						// The local set changes before the request is sent, based on the
						// bookmarked value before the tap. The bookmarked flag itself flips only
						// in the success callback.
						if (bookmarked) {
							if (articleMode) {
								if (readerAdapter != null && readerAdapter.pagerPositions != null) {
									int articleIndex = readerAdapter.pagerPositions.get(toPagerIndex(currentPage));
									bookmarks.remove(articleIndex);
								}
							} else {
								bookmarks.remove(currentPage);
								if (twoPageMode && currentPage != 0) {
									bookmarks.remove(currentPage + 1);
								}
							}
						} else {
							if (articleMode) {
								if (readerAdapter != null && readerAdapter.pagerPositions != null) {
									int articleIndex = readerAdapter.pagerPositions.get(toPagerIndex(currentPage));
									bookmarks.add(articleIndex);
								}
							} else {
								bookmarks.add(currentPage);
								if (twoPageMode && currentPage != 0) {
									bookmarks.add(currentPage + 1);
								}
							}
						}

						FragmentResponseCallback callback = new FragmentResponseCallback<Object>(fragment) {
							@Override
							public void onSuccess(Object response) {
								// The flag flips and the views refresh only while the fragment is
								// still attached.
								if (fragment.isAdded()) {
									bookmarked = !bookmarked;
									updateIcons();
									if (previewsAdapter != null) {
										previewsAdapter.notifyDataSetChanged();
									}
								}
							}
						};
						String token = FensazoTokenObject.getInstance().getToken();
						// The ids sent match the local change: one article page in article mode,
						// both pages of a spread (for example "3, 4") in two-page mode, otherwise
						// the single page.
						if (bookmarked) {
							if (articleMode) {
								if (readerAdapter != null && readerAdapter.pagerPositions != null) {
									int[] pages = new int[]{ readerAdapter.pagerPositions.get(toPagerIndex(currentPage)) };
									api.removeBookmark(issue.id, joinIds(pages), token).enqueue(callback);
								}
							} else if (twoPageMode && currentPage != 0) {
								api.removeBookmark(issue.id, joinIds(new int[]{ currentPage, currentPage + 1 }), token).enqueue(callback);
							} else {
								api.removeBookmark(issue.id, joinIds(new int[]{ currentPage }), token).enqueue(callback);
							}
						} else {
							if (articleMode) {
								if (readerAdapter != null && readerAdapter.pagerPositions != null) {
									int[] pages = new int[]{ readerAdapter.pagerPositions.get(toPagerIndex(currentPage)) };
									api.addBookmark(issue.id, joinIds(pages), token).enqueue(callback);
								}
							} else if (twoPageMode && currentPage != 0) {
								api.addBookmark(issue.id, joinIds(new int[]{ currentPage, currentPage + 1 }), token).enqueue(callback);
							} else {
								api.addBookmark(issue.id, joinIds(new int[]{ currentPage }), token).enqueue(callback);
							}
						}
					}
					return true;
				}
				case R.id.favourite: {
					if (FensazoProfileObject.skipAuth) {
						MainActivity.openLoginDialog(fragment.getActivity());
					} else if (!Connectivity.isConnected()) {
						IssueFragment.openNoConnectionDialog(host); // open dialog if not connection
						updateIcons();
					} else {
						ApiInterface api = FensazoApi.getApi();
						FragmentResponseCallback callback = new FragmentResponseCallback<Integer>(fragment) {
							@Override
							public void onSuccess(Integer response) {
								articleFavourite = !articleFavourite;
								updateIcons();
							}
						};
						if (FensazoTokenObject.getInstance() != null) {
							String token = FensazoTokenObject.getInstance().getToken();
							// Needs a token and the pager mapping. The article id is read from the
							// page at pagerPositions for the current pager index.
							if (token != null && readerAdapter != null && readerAdapter.pagerPositions != null) {
								int articleId = readerAdapter.pages[readerAdapter.pagerPositions.get(toPagerIndex(currentPage))].articleId;
								if (articleFavourite) {
									api.unfavorArticle(articleId, token).enqueue(callback);
									setArticleFavourite(articleId, false);
								} else {
									api.favorArticle(articleId, token).enqueue(callback);
									setArticleFavourite(articleId, true);
								}
							}
						}
					}
					return true;
				}
			}
		} catch (Exception e) {
			// Exceptions are logged with a fallback text, and the method then returns false as if
			// the item was not handled.
			String msg = e.getMessage() == null ? "no message" : e.getMessage();
			android.util.Log.d("Error", msg);
		}

		return false;
	}

	/**
	 * One thumbnail per page, taken from the issue's thumbnail images. selectedPosition and the
	 * shared bookmarks set decide how each item is drawn.
	 */
	public class PreviewsAdapter extends ClickableRecyclerAdapter<PreviewHolder> {
		public final RecyclerView recyclerView;
		public final String[] urls;
		public int selectedPosition;

		public PreviewsAdapter(RecyclerView recyclerView, List<ImageObject> images) {
			urls = new String[images.size()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = images.get(i).url;
			}
			this.recyclerView = recyclerView;
		}

		@Override
		public int getItemCount() {
			return urls.length;
		}

		@Override
		public void onBindViewHolder(PreviewHolder holder, int position) {
			// Positions are page indexes, so a bookmarked page shows its marker whatever the pager
			// mode.
			holder.bindPreview(urls[position], bookmarks != null && bookmarks.contains(position));
			if (position == selectedPosition) holder.setActive(true);
		}

		@Override
		public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Returns null instead of inflating when the fragment is detached.
			if (fragment == null || !fragment.isAdded()) {
				return null;
			}
			View view = fragment.getLayoutInflater(null)
					.inflate(R.layout.item_preview, parent, false);
			return fragment.new PreviewHolder(this, view);
		}

		@Override
		public void onItemClick(PreviewHolder holder) {
			// Child positions are page indexes and are converted to the pager index of the current
			// layout.
			fragment.pager.setCurrentItem(toPagerIndex(recyclerView.getChildLayoutPosition(holder.itemView)));
		}

		@Override
		public boolean onLongItemClick(PreviewHolder holder) {
			// A long press acts like a click and returns false.
			onItemClick(holder);
			return false;
		}

		@Override
		public void onViewRecycled(PreviewHolder holder) {
			holder.unbind();
		}

		public void highlightPage(int position) {
			// Only holders that are currently bound can be toggled. Storing selectedPosition lets
			// onBindViewHolder highlight the page when it is bound later.
			PreviewHolder oldHolder = (PreviewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
			if (oldHolder != null) {
				oldHolder.setActive(false);
			}
			PreviewHolder newHolder = (PreviewHolder) recyclerView.findViewHolderForAdapterPosition(position);
			if (newHolder != null) {
				newHolder.setActive(true);
			}
			selectedPosition = position;
			// The visible range is read before the list is reset to the first item.
			VariableScrollSpeedLinearLayoutManager layoutManager = (VariableScrollSpeedLinearLayoutManager) fragment.previews.getLayoutManager();
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
			layoutManager.scrollToPositionWithOffset(0, 0);
			try {
				// Steps half the visible span past the target, toward the side it lies on, capped
				// at the item count. With items 0 to 5 visible and position 8 the target is 8 + 5
				// / 2 = 10. For position 1 the step is -1 * 1 / 2, which is 0 in integer math.
				recyclerView.smoothScrollToPosition(
								Math.min(
										position + (
												(position < (lastItemPosition + firstItemPosition) / 2? -1 : 1) *
												Math.min(position, lastItemPosition - firstItemPosition) / 2
										),
										fragment.previews.getAdapter().getItemCount()
								)
				);
			} catch (Exception e) {
				e.printStackTrace();
				// Falls back to scrolling straight to the page if the computed scroll throws.
				recyclerView.smoothScrollToPosition(position);
			}
		}
	}

	/**
	 * The subclass keeps the generic type Set<Integer> at runtime despite erasure, so Gson can
	 * read stored bookmarks as integers.
	 */
	public static class SetOfInts extends TypeToken<Set<Integer>> {
		public static Type setType = new SetOfInts().getType();
	}

	public boolean isInArticleMode() {
		return articleMode;
	}

	public void setInArticleMode(boolean isArticleMode) {
		articleMode = isArticleMode;
	}

	public class ReaderAdapter extends FragmentStatePagerAdapter {
		// In article mode the pager shows one item per entry of pagerPositions, otherwise one item
		// per page (a spread in two-page mode).
		public final ReaderController.ReaderAdapter.Page[] pages; // pages, or spreads in two-page mode
		public Handler handler = new Handler();
		/**
		 * Polls every 400 ms until no article download is in progress, then refreshes the pager
		 * and hides progress. It stops without refreshing once the fragment has no activity.
		 */
		public Runnable reloadRunnable = new Runnable() {
			@Override
			public void run() {
				if (fragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
					notifyDataSetChanged();
					hideProgress();
				} else if (fragment.getActivity() == null) {
					hideProgress();
				} else {
					handler.postDelayed(reloadRunnable, 400);
				}

			}
		};
		/**
		 * Only article fragments are cached, keyed by article id; page fragments are obtained
		 * fresh on every getItem.
		 */
		public HashMap<Integer, Fragment> fragmentCache;
		public ArrayList<Integer> pagerPositions; // every page without an article and the first page of each article

		public ReaderAdapter(FragmentManager fm, FullIssue data) {
			super(fm);
			// The page and thumbnail lists provide URLs, and the hi-res list is used only for
			// aspect ratios in single-page mode.
			List<ImageObject> pdf_pages = data.issue.getImages(true);
			List<ImageObject> pdf_hires = data.issue.getImages(false);
			List<ImageObject> pdf_thumbs = data.issue.getThumbs();
			ArticlesResponse toc = data.toc;

			android.util.Log.d("ReaderAdapter", new Gson().toJson(data).toString());

			fragmentCache = new HashMap<>();
			pages = twoPageMode?
					buildTwoPages(pdf_pages, pdf_thumbs, toc) :
					buildPages(pdf_pages, pdf_thumbs, pdf_hires, toc);
			pagerPositions = new ArrayList<>();
			// A page without an article always differs from lastArticle, which never becomes 0, so
			// it is always added; an article is added only at its first page. Pages [0, 31, 31,
			// 31, 0, 0] give [0, 1, 4, 5].
			int lastArticle = -1;
			for (int i = 0; i < pages.length; i++) {
				int articleId = pages[i].articleId;
				if (articleId != lastArticle) {
					if (articleId != 0) lastArticle = articleId;
					pagerPositions.add(i);
				}
			}
		}


		@Override
		public Fragment getItem(int position) {
			String imageUrl, nextImageUrl, thumbUrl;
			boolean current;
			int articleId = -1;

			// In article mode the pager position is mapped through pagerPositions to a page or
			// spread index before any lookup.
			if (articleMode) {
				try {
					position = pagerPositions.get(position);
					articleId = pages[position].articleId;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				ArticleObject article = DownloadManager.getArticleIfCached(articleId); // cached means ready
				// A cached article reuses its cached fragment, or creates one from the cached
				// article.
				if (article != null) {
					Fragment f = fragmentCache.get(articleId);
					if (f == null) {
						f = ReaderArticleFragment.obtain(article, issue, magazine);
						fragmentCache.put(articleId, f);
					}
					return f;
				}

				// The page image stays on screen while the article is still downloading or when
				// the position has no article.
				if (pendingArticleId == articleId || articleId <= 0) {
					Page page = pages[position];
					imageUrl = page.imageUrl;
					articleId = page.articleId;
					nextImageUrl = page instanceof TwoPages? ((TwoPages) page).nextImageUrl : null;
					current = true;
					thumbUrl = page.thumbUrl;
					return ReaderPageFragment.obtain(imageUrl, articleId, nextImageUrl, current,
							thumbUrl, page.aspectRatio);
				} else {
					Fragment f = fragmentCache.get(articleId);
					if (f == null) {
						// The first argument is true when the article's first page index equals
						// the pager's current item.
						f = ReaderArticleFragment.obtain(
								indexOfArticle(articleId) == fragment.pager.getCurrentItem(),
								articleId, issue, magazine
						);
						fragmentCache.put(articleId, f);
					}
					return f;
				}
			} else {
				Page page = pages[position];
				// Outside article mode every item is a page fragment, and the two branches differ
				// only in the current flag.
				if (position == fragment.pager.getCurrentItem()) {
					imageUrl = page.imageUrl;
					articleId = page.articleId;
					nextImageUrl = page instanceof TwoPages? ((TwoPages) page).nextImageUrl : null;
					current = true;
					thumbUrl = page.thumbUrl;
					return ReaderPageFragment.obtain(imageUrl, articleId, nextImageUrl, current, thumbUrl, page.aspectRatio);
				} else {
					imageUrl = page.imageUrl;
					articleId = page.articleId;
					nextImageUrl = page instanceof TwoPages? ((TwoPages) page).nextImageUrl : null;
					current = false;
					thumbUrl = page.thumbUrl;
					return ReaderPageFragment.obtain(imageUrl, articleId, nextImageUrl, current, thumbUrl, page.aspectRatio);
				}
			}
		}

		@Override
		public int getCount() {
			return articleMode? pagerPositions.size() : pages.length;
		}

		/**
		 * Takes an index into pages, which holds spreads in two-page mode.
		 */
		public void openArticleOfPage(int pageIndex) {
			openArticle(pages[pageIndex].articleId);
		}

		public void openArticle(int articleId) {
			// Returns at once when DownloadManager already reports the article, so no download or
			// progress is started.
			if (DownloadManager.hasArticle(articleId))
				return;
			showProgress();
			pendingArticleId = articleId;
			DownloadManager.loadArticle(articleId);
			DownloadManager.enqueueArticleDownload(indexOfArticle(articleId) == fragment.pager.getCurrentItem(),
					articleId, fragment,
					new DownloadManager.Callback<ArticleObject>() {
						@Override
						public void onSuccess(ArticleObject articleObject) {
							// Puts the content into the cached article fragment's arguments when
							// one exists. If none is cached the exception is caught and the
							// content arrives through the later refresh.
							try {
								((ReaderArticleFragment) fragmentCache.get(articleObject.id)).getArguments()
										.putString("content", articleObject.content);
							} catch (Exception e) {
								e.printStackTrace();
							}
							articleMode = true;
							updateIcons();
							DownloadManager.loadArticleComplete(articleId);
							android.util.Log.d("ApiRequest", "end openArticleById " + articleId);
							// Refreshes only when no other article load is running; otherwise
							// reloadRunnable keeps polling until all have finished.
							if(fragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
								notifyDataSetChanged();
								hideProgress();
							} else {
								handler.postDelayed(reloadRunnable, 400);
							}
							FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
							pendingArticleId = -1;
							if (fragment.getActivity() == null) {
								hideProgress();
							}
						}
						@Override
						public void onError(Throwable error) {
							DownloadManager.loadArticleComplete(articleId);
							android.util.Log.d("ApiRequest", "error openArticleById " + articleId);
							if(fragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
								notifyDataSetChanged();
								hideProgress();
							}
							if (fragment.getActivity() == null) {
								hideProgress();
							}
							FragmentResponseCallback.fail(new Exception(), fragment);
						}
					});
		}

		// Number of spreads for the given number of pages: the cover alone, then pairs of pages.
		public final int toSpreadIndex(int pageIndex) {
			// Nine pages (0 to 8) give 8 / 2 + 1 = 5 spreads: the cover, then 1-2, 3-4, 5-6 and
			// 7-8. Ten pages give 10 / 2 + 1 = 6, with page 9 alone in the last spread.
			int previousPage = pageIndex - 1;
			return (previousPage % 2 != 1? previousPage : pageIndex) / 2 + 1;
		}

		public final Page[] buildTwoPages(List<ImageObject> pdf_pages, List<ImageObject> pdf_thumbs,
		                             ArticlesResponse toc) {
			// Spread i holds pages 2i - 1 and 2i. A last spread with no right page keeps
			// nextImageUrl null, and the cover gets only an image URL.
			int spreads = toSpreadIndex(pdf_pages.size());
			Page[] p = new Page[spreads];
			p[0] = new Page();
			p[0].imageUrl = pdf_pages.get(0).url;
			for (int i = 1; i < spreads; i++) {
				Page p1 = new TwoPages();
				p1.imageUrl = pdf_pages.get(i * 2 - 1).url;
				p1.thumbUrl = pdf_thumbs.get(i * 2 - 1).url;
				if (i * 2 < pdf_pages.size()) {
					((TwoPages) p1).nextImageUrl = pdf_pages.get(i * 2).url;
					((TwoPages) p1).nextThumbUrl = pdf_thumbs.get(i * 2).url;
				}

				p[i] = p1;
			}

			for (ArticleObject a : toc.items) {
				for (int i : a.pages) {
					// Article pages are mapped to their spread, so a spread shared by two articles
					// ends up with the later one's id.
					p[toPagerIndex(i)].articleId = a.id;
				}
			}
			return p;
		}

		public final Page[] buildPages(List<ImageObject> images, List<ImageObject> thumbs, List<ImageObject> hires, ArticlesResponse toc) {
			Page[] bigArray = new Page[images.size()];
			for (int j = 0; j < bigArray.length; j++) {
				Page p = new Page();
				p.imageUrl = images.get(j).url;
				p.thumbUrl = thumbs.get(j).url;
				// The cast applies to the height before dividing, so 1500 and 1000 give 1.5 and
				// not 1. A value that is not an integer throws NumberFormatException.
				p.aspectRatio = (float) Integer.parseInt(hires.get(j).height) /
						Integer.parseInt(hires.get(j).width);
				bigArray[j] = p;
			}

			for (ArticleObject a : toc.items) {
				for (int i : a.pages) {
					// Page numbers from the table of contents index straight into the array, and
					// the later article wins when two claim a page.
					bigArray[i].articleId = a.id;
				}
			}
			return bigArray;
		}

		@Override
		public int getItemPosition(Object o) {
			// Returning POSITION_NONE makes each notifyDataSetChanged rebuild every item, which is
			// needed because a mode change remaps every position.
			return POSITION_NONE;
		}

		/**
		 * Returns the first page carrying the article, or 0 when none does.
		 */
		public int indexOfArticle(int articleId) {
			for (int j = 0; j < pages.length; j++) {
				if (pages[j].articleId == articleId) {
					return j;
				}
			}
			return 0;
		}

		public int firstPageOfSameArticle(int currentPanePage) {
			int j, articleId;
			// A page without an article (id 0) is its own first page.
			if ((articleId = pages[currentPanePage].articleId) == 0) return currentPanePage;
			for (j = 0; j < pages.length; j++) {
				if (pages[j].articleId == articleId) return j;
			}
			return currentPanePage;
		}

		public Page getPage(int index) {
			// Returns null out of range, which recordPageStatistic checks for the right page of
			// the last spread.
			return index < 0 || index >= pages.length ? null : pages[index];
		}

		public class Page {
			public String imageUrl;
			public String thumbUrl;
			public float aspectRatio;
			public boolean loaded = false;
			/**
			 * 0 means the page belongs to no article.
			 */
			public int articleId = 0;
		}

		public class TwoPages extends Page {
			/**
			 * Right-hand page of a spread; these stay null when the last spread has a single page.
			 */
			public String nextImageUrl;
			public String nextThumbUrl;
			public boolean nextLoaded = false;
		}
	}

	public class TocAdapter extends ClickableRecyclerAdapter<TocHolder> {
		/**
		 * The no-argument constructor starts an empty list, and the other one keeps the
		 * ArticlesResponse's own list, so setArticleFavourite edits the list that will be saved.
		 */
		public final ArrayList<ArticleObject> items;

		public TocAdapter() {
			items = new ArrayList<>();
		}

		public TocAdapter(ArticlesResponse toc) {
			items = toc.items;
		}

		public ArticleObject findArticleById(int articleId) {
			for (ArticleObject a : items) {
				if (a.id == articleId) {
					return a;
				}
			}
			return null;
		}

		@Override
		public TocHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TocHolder(this, fragment.getLayoutInflater(null)
					.inflate(R.layout.item_toc, parent, false));
		}

		@Override
		public void onBindViewHolder(TocHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onItemClick(TocHolder holder) {
			// Ignores taps while offline unless the issue is saved for offline use.
			if (!Connectivity.isConnected() && !DownloadManager.isIssueSaved(issue.id, true)) return;
			int childPosition = fragment.tocList.getChildAdapterPosition(holder.itemView);
			ArticleObject toc = items.get(childPosition);
			if (toc.pages.length == 0) {
				android.util.Log.wtf("ReaderController", "TocAdapter: no pages in TOC item " + childPosition);
				return;
			}

			if (!articleMode) {
				// Article mode is switched on before the lookup, because indexes into
				// pagerPositions are article-mode pager items.
				articleMode = true;
				readerAdapter.notifyDataSetChanged();
			}
			updateIcons();
			host.updateToolbars();
			// The pages array holds spreads in two-page mode, so the article's first page becomes
			// a spread index first; page 5 becomes spread 3.
			int pageIndex = toPagerIndex(toc.pages[0]);
			fragment.pager.setCurrentItem(readerAdapter.pagerPositions.indexOf(pageIndex));
			readerAdapter.openArticleOfPage(pageIndex);

			fragment.leftDrawer.closeDrawer(GravityCompat.START);
		}

		@Override
		public boolean onLongItemClick(TocHolder holder) {
			onItemClick(holder);
			return false;
		}
	}

	public void startTTS() {
		// Reaches the shown article because getItem returns the cached ReaderArticleFragment for
		// that article; page fragments do not support speech.
		Fragment currentFragment = readerAdapter.getItem(toPagerIndex(currentPage));
		if (currentFragment instanceof ReaderArticleFragment) {
			((ReaderArticleFragment) currentFragment).startTextToSpeach();
		}
	}

	public boolean isTTSSpeaking() {
		// Reports false whenever the current item is a page image, not an article.
		Fragment currentFragment = readerAdapter.getItem(toPagerIndex(currentPage));
		if (currentFragment instanceof ReaderArticleFragment) {
			return ((ReaderArticleFragment) currentFragment).isTTSSpeaking();
		}
		return false;
	}

	public void stopTTS() {
		Fragment currentFragment = readerAdapter.getItem(toPagerIndex(currentPage));
		if (currentFragment instanceof ReaderArticleFragment) {
			ReaderArticleFragment articleFragment = (ReaderArticleFragment) currentFragment;
			articleFragment.stopTextToSpeach();
			// Also clears the paragraph highlight left by speech.
			articleFragment.removeHighlightParagraph();
		}
	}
}
