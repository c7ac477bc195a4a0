/*
 * Shows magazine issues as a horizontal strip or a grid, fetched page by page from FensazoApi,
 * with optional promo banners, download progress and a bookmarks carousel. A load method builds an
 * IssuesQuery, enqueues the first request and attaches scrollListener. The response callbacks
 * either replace the list (the category and category editor-selection callbacks) or append through
 * addIssues, then call canLoadMore and loadNextPage, which re-sends the query with its offset
 * grown by IssuesQuery.LIMIT. IssuesAdapter renders visibleItems, derived from the shared issues
 * list, plus an optional leading promo row and trailing loading row, and looks up each issue's
 * magazine in the shared magazines set. The adapter is first attached from onSizeChanged, because
 * card widths depend on viewHeight and screenWidth, and a progress receiver registered while
 * attached feeds download progress into it.
 */
package ru.fensazo.android.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.EditorSelectionResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;

/**
 * The load methods leave their mode in flags: freeMode, bookmarksMode, favouritesMode, historyMode
 * and sortByDate are set to true, and no method here sets them back to false. A later load on the
 * same instance therefore keeps the earlier mode's filtering and layout.
 */
public class IssuesListLayout extends LinearLayout {

	/**
	 * Ten dp in pixels, passed to CustomSpaceItemDecoration as the edge gap around grid cells.
	 */
	public final int spacing = AndroidUtils.dpToPx(10);

	/**
	 * Parameters of the listing now shown. loadNextPage re-sends them with the offset advanced, so
	 * each load method must fill in every field that later pages need.
	 */
	public static class IssuesQuery {

		/**
		 * Page size. Every callback treats a response with fewer items than this as the last page
		 * and sets endReached.
		 */
		public static final int LIMIT = 8;

		/**
		 * Null unless loadNewest, loadEditorSelection or loadRecommendedIssues sets it to 1 or 0.
		 * It is sent as the last request argument, on later pages too.
		 */
		@Nullable
		public Integer editorFlag;

		/**
		 * Тип отображаемых выпусков
		 */
		public String type = "issue.list";

		/**
		 * Максимальное количество выпусков для загрузки
		 */
		public int limit = LIMIT;

		/**
		 * С какого выпуска в списке начать загрузку
		 */
		public int offset = 0;

		/**
		 * Режим загрузки:
		 * 0 - по умолчанию
		 * 1 - бесплатные
		 */
		public int sortMode = 0;

		public Integer afterId = null;

		/**
		 * Set to 1 only by loadFavouriteIssues. loadNextPage forwards it, so later pages stay
		 * restricted in the same way.
		 */
		public Integer favouriteFlag;

		/**
		 * Read by loadNextPage in category mode to request the same category id again.
		 */
		public CategoryObject category;

		/**
		 * Every load method sets 1, and the request sends it twice, in two adjacent argument
		 * slots.
		 */
		public int page = 0;

		/**
		 * Forwarded on every page. loadHistoryIssues leaves it at 0 and sends 0 explicitly, so its
		 * later pages match the first.
		 */
		public int authFlag = 0;

		/**
		 * Filled from contentTypeId. Null and -1 both become null here, which sends no magazine
		 * restriction.
		 */
		@Nullable
		public Integer magazineId;

		/**
		 * Set only by loadRecommendedIssues and forwarded by loadNextPage.
		 */
		@Nullable
		public Integer recommendedId;

		/**
		 * When true, loadNextPage calls issuesEditorSelection and routes the response to
		 * editorSelectionCallback instead of issuesCallback.
		 */
		public boolean editorSelectionMode;
		/**
		 * When true (set for ordinary categories in loadCategoryIssues), loadNextPage pages
		 * through issuesByCategory using category.
		 */
		public boolean categoryMode;
	}

	/**
	 * Receives the issue chosen by a long press, by a downward swipe or by a settled bookmarks
	 * scroll. In bookmarks mode it also receives the first issue after a load or a removal.
	 */
	public interface ItemSelectListener {
		void onSelect(IssueObject issue);
	}

	/**
	 * What an IssueViewHolder asks of its list: drop its row, and handle taps and long presses.
	 */
	public interface ItemActionListener {
		void removeAt(RecyclerView.ViewHolder viewHolder);

		void onItemClick(RecyclerView.ViewHolder viewHolder);

		boolean onLongItemClick(RecyclerView.ViewHolder viewHolder);
	}

	/**
	 * Adapter rows, in order: an optional promo row at position 0 (grid mode with banners), one
	 * row per entry of visibleItems, and an optional loading row at the end (free mode before the
	 * end is reached). An index into visibleItems is the adapter position minus promoRows().
	 */
	public class IssuesAdapter extends ClickableRecyclerAdapter implements ItemActionListener {
		/**
		 * Full list. Built from the layout's issues object, so appends made through addIssues show
		 * up here.
		 */
		public List items;

		/**
		 * Either the same object as items or, with articlesOnly, a filtered copy. applyFilter must
		 * run after items changes for the copy to follow.
		 */
		public List visibleItems = new ArrayList<>();
		public boolean articlesOnly;
		/**
		 * Latest download progress per issue id, including null for finished downloads.
		 * onBindViewHolder reads it so that rows scrolled back into view show the right state, and
		 * switchMode copies it to the new adapter.
		 */
		public final Map progressById = new HashMap<>();
		public ArrayList banners;
		/**
		 * Card edge length in pixels, computed in onCreateViewHolder for bookmarks cards and for
		 * large strip cards on landscape tablets.
		 */
		public int cardWidth = 0;
		/**
		 * Lets the read-later animation on the first large card run at full length once. Later
		 * binds of that row use the 1 ms duration.
		 */
		public boolean animationPlayed = false;

		public IssuesAdapter(List items) {
			this.items = items;
			applyFilter();
		}

		/**
		 * With articlesOnly, keeps the items whose has_articles equals 1 in a new list, so
		 * removals from items no longer reach visibleItems. Otherwise visibleItems is the same
		 * object as items.
		 */
		public void applyFilter() {
			if (articlesOnly) {
				visibleItems = new ArrayList();
				for (IssueObject item : (List<IssueObject>) items) {
					if (item.has_articles == 1) {
						visibleItems.add(item);
					}
				}
			} else {
				visibleItems = items;
			}
		}

		public ArrayList getBannerList() {
			return banners;
		}

		/**
		 * Acts only in favouritesMode. It removes the entry from visibleItems by adapter position
		 * and the same object from items, notifies the removal, and reports emptiness to
		 * loadedCallback. It then hides the whole layout once nothing is left. loadedCallback is
		 * used without a null check, so it must be set, as loadFavouriteIssues does.
		 */
		public void removeAt(RecyclerView.ViewHolder viewHolder) {
			if (favouritesMode) {
				items.remove(visibleItems.remove(viewHolder.getAdapterPosition()));
				notifyItemRemoved(viewHolder.getAdapterPosition());
				loadedCallback.onLoaded(visibleItems.size() == 0);
				setVisibility(items.isEmpty() ? GONE : VISIBLE);
			}
		}

		public void setBanners(ArrayList banners) {
			this.banners = banners;
		}

		/**
		 * Returns early on an unchanged value, so visibleItems is not rebuilt and rows are not
		 * refreshed for nothing.
		 */
		public void setArticlesOnly(boolean articlesOnly) {
			if (this.articlesOnly == articlesOnly) {
				return;
			}
			this.articlesOnly = articlesOnly;
			applyFilter();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			{
				// Adds a promo row and a loading row where they apply. Example with 8 visible
				// issues: free mode before the end, with banners in grid mode, gives 10. Free mode
				// otherwise gives 9. Banners in grid mode outside free mode also give 9, and
				// anything else gives 8.
				if (freeMode && !endReached && banners != null && banners.size() > 0 && isInGridMode())
					return visibleItems.size() + 2;
				if (freeMode && !endReached) return visibleItems.size() + 1;
				if (banners != null && banners.size() > 0 && isInGridMode())
					return visibleItems.size() + 1;
				return visibleItems.size();
			}
		}

		// 2 - promo banner, 1 - loading indicator, 0 - issue
		@Override
		public int getItemViewType(int position) {
			// Example with banners in grid mode and 8 visible issues: position 0 is the promo, 1
			// to 8 are issues and 9 is the loading row. Without a promo row, position 8 is the
			// loading row. The loading type is reached only when getItemCount has added that row.
			if (banners != null && banners.size() > 0 && isInGridMode()) {
				if (position == 0) return 2;
				if (position == visibleItems.size() + (banners != null && banners.size() > 0 ? 1 : 0))
					return 1;
				else return 0;
			}
			if (position == visibleItems.size())
				return 1;
			return 0;
		}

		/**
		 * Replaces the list and reapplies the filter. In bookmarks mode the first issue of the new
		 * list is selected right away.
		 */
		public void setItems(List items) {
			this.items = items;
			applyFilter();
			if (selectListener != null && bookmarksMode && items.size() > 0) {
				selectListener.onSelect((IssueObject) items.get(0));
			}
			notifyDataSetChanged();
		}

		/**
		 * Stores the value first, so rows that are off screen pick it up on bind. It then updates
		 * only the first on-screen row whose issue id matches, shifted by the promo row. Example:
		 * with a promo row, the issue at visibleItems index 2 sits at adapter position 3.
		 */
		public void updateProgress(int issueId, Integer progress) {
			progressById.put(issueId, progress);

			for (int i = 0; i < visibleItems.size(); i++) {
				if (issueId == ((IssueObject)visibleItems.get(i)).id) {
					final IssueViewHolder holder = (IssueViewHolder) issuesRecyclerView.findViewHolderForAdapterPosition(i + promoRows());
					if (holder != null) {
						holder.setProgress(progress);
					}
					break;
				}
			}
		}

		/**
		 * Positions past the issues (the loading row) bind nothing. With a promo row, adapter
		 * position p maps to visibleItems index p-1, while position 0 itself binds index 0 into
		 * the PromoViewHolder.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (position < visibleItems.size() + promoRows()) {
				if (promoRows() > 0 && position > 0) {
					position--;
				}

				IssueObject issue = (IssueObject) visibleItems.get(position);

				if (holder instanceof IssueViewHolder) {

					final IssueViewHolder issueViewHolder = (IssueViewHolder) holder;
					// getMagazineById throws when the issue's magazine is missing from magazines,
					// and nothing here catches it. The magazines set therefore has to cover every
					// listed issue.
					issueViewHolder.bind(issue, getMagazineById(issue.magazineId), largeMode);


					// In bookmarks mode only the first card starts dimmed. The bookmarks scroll
					// listener moves the dim layout as the carousel scrolls.
					issueViewHolder.dimLayout.setVisibility(position == 0 && bookmarksMode ? VISIBLE : GONE);

					// In large strip mode only the first card shows the read-later area. The
					// full-length animation plays on its first bind, and later binds finish it in
					// 1 ms. scrollListener moves this area to the first fully visible card.
					if (position == 0 && largeMode && !gridMode) {
						playAnimationOnHolder(issueViewHolder, !animationPlayed);
						issueViewHolder.readLaterLayout.setVisibility(VISIBLE);
						animationPlayed = true;
					} else {
						issueViewHolder.readLaterLayout.setVisibility(View.GONE);
					}


					// An issue queued in DownloadManager shows -1. Otherwise the cached value is
					// used, which may be null.
					if (DownloadManager.isIssueEnqueued(issue.id)) {
						issueViewHolder.setProgress(-1);
					} else {
						final Integer progress = (Integer) progressById.get(issue.id);
						issueViewHolder.setProgress(progress);
					}
					// The coming-soon label appears only when the distribution model is 2, the
					// issue has no amount and the issue is not free.
					issueViewHolder.comingSoonLayout.setVisibility(
							FensazoProfileObject.getDistributionModel() != 2 || issue.amount != null || issue.isFree() ?
									View.GONE : View.VISIBLE);

				} else if (holder instanceof PromoViewHolder) {

					final PromoViewHolder issueViewHolder = (PromoViewHolder) holder;
					issueViewHolder.bind(issue, null, largeMode);
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType 2 gives a promo holder, 0 an issue card, and any other value (the loading
			// type 1) a progress-bar row. Card sizes are derived here from viewHeight and
			// screenWidth, so both must be known before the first row is created.
			System.gc();
			if (viewType == 2) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);
				return new PromoViewHolder(this, v);
			} else if (viewType == 0) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);

				ViewGroup.LayoutParams params = v.getLayoutParams();

				// Bookmarks cards: measuring without limits gives the height of the name and date
				// rows, which is stored in promoHeight. The cover width is 70% of the view height
				// minus those rows, divided by 1.333. Example: viewHeight 1000 and text rows of
				// 100 give cardWidth 700 and width 450. issueWidth is updated too, so
				// findFirstVisibleItemPosition and the last-item inset use the real card width.
				if (bookmarksMode) {
					v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					promoHeight = v.findViewById(R.id.magazin_name_layout).getMeasuredHeight() + v.findViewById(R.id.date_and_number_layout).getMeasuredHeight();
					cardWidth = (int) (0.7F * viewHeight);
					params.width = (int) ((cardWidth - promoHeight) / 1.333F);
					issueWidth = params.width;
					v.setLayoutParams(params);
				} else if (largeMode) {
					((CustomTextView) v.findViewById(R.id.coming_soon_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
							                                                                   gridMode ?
							                                                                   getResources().getDimension(R.dimen.coming_soon_text_size_mid) :
							                                                                   getResources().getDimension(R.dimen.menu_items_text_size));
					// On a tablet in portrait, a grid card is half of screenWidth and a strip card
					// is screenWidth/1.2. A landscape grid card is a quarter of screenWidth.
					if (AndroidUtils.isTablet()) {
						if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							params.width = (int) (gridMode ? screenWidth / 2F : screenWidth / 1.2F);
						} else {
							if (gridMode) {
								params.width = (screenWidth / 4);
							} else {
								// Landscape tablet strip: the card height is 90% of the view
								// height left after two action-bar heights, and the width is that
								// height minus promoHeight, divided by 1.333. Example: viewHeight
								// 1200, action bar 100 and promoHeight 120 give height 900 and
								// width 585.
								cardWidth = (int) ((viewHeight - actionBarHeight * 2) * 0.9F);
								params.height = cardWidth;
								params.width = (int) ((cardWidth - promoHeight) / 1.333F);
							}
						}
					} else {
						// Phones recompute screenWidth from the full screen minus four paddings,
						// replacing the value from onSizeChanged. Example: screen 1080 and padding
						// 32 give 952, so a grid card is 476 wide and a strip card 793.
						screenWidth = AndroidUtils.getScreenSize().x - mainPadding * 4;
						params.width = (int) (gridMode ? screenWidth / 2 : screenWidth / 1.2F);
					}
					v.setLayoutParams(params);
				} else {
					((CustomTextView) v.findViewById(R.id.coming_soon_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
							                                                                   getResources().getDimension(R.dimen.coming_soon_text_size_small));
				}
				return new IssueViewHolder(this, v);
			} else {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
				return new ProgressViewHolder(v);
			}
		}

		@Override
		public void onItemClick(final RecyclerView.ViewHolder viewHolder) {
			// While offline, a tap only shows the no-connection dialog.
			if (!Connectivity.isConnected()) {
				IssueFragment.openNoConnectionDialog(getContext());
				return;
			}

			try {
				int position = issuesRecyclerView.getChildAdapterPosition(viewHolder.itemView);
				// Drops the promo row's slot, which exists only in grid mode.
				if (position > 0) position -= promoRows();

				// When the magazine is missing, getMagazineById throws, the catch below logs it,
				// and no fragment opens. getContext() must be a FragmentActivity.
				IssueObject selectedIssue = (IssueObject) visibleItems.get(position);
				MagazineObject magazine = getMagazineById(selectedIssue.magazineId);
				if (selectedIssue != null) {
					IssueFragment issueFragment = new IssueFragment();
					issueFragment.setIssue(selectedIssue, magazine);
					AndroidUtils.openFragment((FragmentActivity) getContext(), issueFragment, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}
		}

		@Override
		public boolean onLongItemClick(final RecyclerView.ViewHolder viewHolder) {
			// Handles the press only when a listener is set, returning true. It returns false
			// otherwise.
			if (selectListener != null && items != null && adapter != null) {
				try {
					final IssuesListLayout layout = IssuesListLayout.this;
					// Selects the issue under the press, refreshes its row and scrolls it to the
					// start of the strip with a -10 px offset. GridLayoutManager extends
					// LinearLayoutManager, so the cast holds in both modes.
					layout.selectListener.onSelect((IssueObject) visibleItems.get(viewHolder.getAdapterPosition() - promoRows()));
					layout.adapter.notifyItemChanged(viewHolder.getAdapterPosition());
					((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).scrollToPositionWithOffset(viewHolder.getAdapterPosition(), -10);
					// currentOffset is kept by hand, so after the jump it is set to the position
					// times one card plus the gaps. Example: position 2, card 300 and gap 20 give
					// 2 * (300 + 20 + 10) = 660. An out-of-range index is caught and logged.
					issuesRecyclerView.currentOffset = viewHolder.getAdapterPosition() * (viewHolder.itemView.getWidth() + issueSpaceWidth + 10);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			if (holder instanceof IssueViewHolder) {
				((IssueViewHolder) holder).unbind();
			}
			super.onViewRecycled(holder);
		}
	}

	/**
	 * Holder for the trailing loading row; it has nothing to bind.
	 */
	public static class ProgressViewHolder extends RecyclerView.ViewHolder {

		public ProgressViewHolder(View itemView) {
			super(itemView);
		}
	}


	protected CountingRecyclerView issuesRecyclerView;
	protected CustomTextView titleTextView;
	protected LinearLayout emptyMessageLayout;
	/**
	 * Replacing loader for loadCategoryIssues. Each response replaces the list, scrolls back to
	 * the start and shows the empty message when nothing came back, then banners for the category
	 * are requested. Later pages go through issuesCallback, which appends.
	 */
	protected final ResponseCallback<IssuesResponse> issuesByCategoriesCallback = new ResponseCallback() {

		public void handleIssues(IssuesResponse response) {
			// Clearing currentCall lets canLoadMore start paging again.
			currentCall = null;

			if (response.items.size() < IssuesQuery.LIMIT) {
				endReached = true;
			}

			// The magazine set is rebuilt rather than merged, to match the replaced list.
			magazines = response.magazines == null ? new HashSet<MagazineObject>() : new HashSet<MagazineObject>(response.magazines);
			issues = response.items;
			issues = filterIssuesByUserStatus(issues);
			adapter.setItems(issues);

			issuesRecyclerView.scrollToPosition(0);

			if (issues != null && issues.size() == 0) {
				final CustomTextView emptyMessageText = emptyMessageLayout.findViewById(R.id.empty_message);
				emptyMessageText.setText(getResources().getString(R.string.empty_issues));
				emptyMessageLayout.setVisibility(VISIBLE);
			}

			// Banner request for this category. The language is the first two letters of the
			// default locale, and two placement keys, one with an _android suffix, are joined by a
			// comma: for tag news this gives category_news_android,category_news. Banners arrive
			// through addBanners, which refreshes the whole adapter. An error leaves the list
			// without banners.
			FensazoApi.getApi().getPromos(
					Locale.getDefault().getLanguage().substring(0, 2),
					null,
					"category_" + currentCategory.tag + "_android," + "category_" + currentCategory.tag,
					FensazoTokenObject.getCurToken())
					.enqueue(new ResponseCallback() {
						public void handleBanners(ApiPromoResponse response) {
							addBanners(response.items);
						}

						@Override
						public void onSuccess(FensazoResponse response) {
							ApiPromoResponse promoResponse = (ApiPromoResponse) response;
							handleBanners(promoResponse);
						}

						@Override
						public void onError(int code, String message) {

						}
					});

			// The loading-finished hooks run before loadedCallback, which gets true when the list
			// is empty.
			runLoadingCallbacks();
			if (loadedCallback != null) {
				loadedCallback.onLoaded(issues.size() == 0);
			}
		}

		// On failure the list is left as it was, the empty area shows the no-connection text, and
		// the failure is reported to the fragment in fragments_layout. getContext() must be an
		// AppCompatActivity.
		@Override
		public void onError(int code, String message) {
			runLoadingCallbacks();

			final CustomTextView emptyMessageText = emptyMessageLayout.findViewById(R.id.empty_message);
			emptyMessageText.setText(getResources().getString(R.string.no_connection));
			emptyMessageLayout.setVisibility(VISIBLE);
			FragmentResponseCallback.fail(new Exception(),
					((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
		}

		@Override
		public void onSuccess(FensazoResponse response) {
			IssuesResponse issuesResponse = (IssuesResponse) response;
			handleIssues(issuesResponse);
		}
	};

	/**
	 * Null until a load method runs. loadNextPage logs and does nothing while it is null.
	 */
	public IssuesQuery query;

	/**
	 * Category of the last loadCategoryIssues call; its tag names the banner placements.
	 */
	protected CategoryObject currentCategory;
	public boolean freeMode = false;
	/**
	 * Magazines referred to by the listed issues, searched by getMagazineById for every bound
	 * card. Append callbacks merge into it and replacing callbacks rebuild it. After clear(), the
	 * next append response rebuilds it.
	 */
	public Set magazines;
	/**
	 * Promo banners from the last banner response. promoRows() checks it to decide whether a promo
	 * row leads the list.
	 */
	public ArrayList banners;
	/**
	 * Shared list of loaded issues. The adapter is built over this object and addIssues appends to
	 * it. The replacing callbacks swap in the response list and hand it to the adapter.
	 */
	public ArrayList issues = new ArrayList();
	/**
	 * Grid columns: 4 on landscape tablets, otherwise 2. The promo row spans all of them.
	 */
	public int spanCount = 2;
	/**
	 * Height from the last onSizeChanged. Card sizes in onCreateViewHolder are derived from it.
	 */
	public int viewHeight;

	/**
	 * Request in flight from loadFreeIssues or loadNextPage. While it is non-null, canLoadMore
	 * refuses to page. The callbacks clear it, and onDetachedFromWindow cancels it.
	 */
	public Call currentCall;
	public IssuesAdapter adapter = new IssuesAdapter(issues);
	/**
	 * Set once a page is shorter than IssuesQuery.LIMIT. It stops paging and removes the loading
	 * row.
	 */
	public boolean endReached = false;

	/**
	 * Set by clear(). The next append response then empties issues and magazines before adding, so
	 * a reload replaces the list.
	 */
	public boolean loading;
	public LinearLayoutManager linearLayoutManager;
	public GridLayoutManager gridLayoutManager;
	public boolean gridMode = false;
	public int screenWidth;
	/**
	 * Height of the text rows under a cover: 40 dp until bookmarks mode measures it. It is
	 * subtracted from a card's height before the card's width is derived.
	 */
	public int promoHeight = AndroidUtils.dpToPx(40);
	public int actionBarHeight = AndroidUtils.getActionBarHeight();
	/**
	 * Replacing loader for editor selection chosen through loadCategoryIssues. It replaces the
	 * list with the first section's issues, as issuesByCategoriesCallback does, but requests no
	 * banners.
	 */
	protected final ResponseCallback<EditorSelectionResponse> editorSelectionByCategoriesCallback = new ResponseCallback() {

		public void handleEditorSelection(EditorSelectionResponse response) {
			editorCall = null;
			IssuesResponse sectionResponse = null;
			try {
				// Only the first section is used. A response without sections ends loading
				// and leaves the list as it was.
				sectionResponse = response.sections.get(0);
			} catch (Exception e) {

			}

			if (sectionResponse == null || sectionResponse.items == null) {
				runLoadingCallbacks();
				if (loadedCallback != null) {
					loadedCallback.onLoaded(issues.size() == 0);
				}
				return;
			}

			if (sectionResponse.items.size() < IssuesQuery.LIMIT) {
				endReached = true;
			}

			magazines = sectionResponse.magazines == null ? new HashSet<MagazineObject>() : new HashSet<MagazineObject>(sectionResponse.magazines);
			issues = sectionResponse.items;
			issues = filterIssuesByUserStatus(issues);
			adapter.setItems(issues);

			issuesRecyclerView.scrollToPosition(0);

			if (issues != null && issues.size() == 0) {
				final CustomTextView emptyMessageText = emptyMessageLayout.findViewById(R.id.empty_message);
				emptyMessageText.setText(getResources().getString(R.string.empty_issues));
				emptyMessageLayout.setVisibility(VISIBLE);
			}

			runLoadingCallbacks();
			if (loadedCallback != null) {
				loadedCallback.onLoaded(issues.size() == 0);
			}
		}

		@Override
		public void onSuccess(FensazoResponse response) {
			final EditorSelectionResponse editorSelectionResponse = (EditorSelectionResponse) response;
			handleEditorSelection(editorSelectionResponse);
		}

		@Override
		public void onError(int code, String message) {
			// Same failure handling as issuesByCategoriesCallback.
			runLoadingCallbacks();

			final CustomTextView emptyMessageText = emptyMessageLayout.findViewById(R.id.empty_message);
			emptyMessageText.setText(getResources().getString(R.string.no_connection));
			emptyMessageLayout.setVisibility(VISIBLE);
			FragmentResponseCallback.fail(new Exception(),
					((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
		}
	};
	public boolean largeMode = false;
	public boolean bookmarksMode = false;
	public ItemSelectListener selectListener;
	/**
	 * Source of the magazine filter. Null and -1 both mean no filter when copied into
	 * query.magazineId.
	 */
	public Integer contentTypeId = null;
	/**
	 * Set by loadOtherIssuesForMagazine. It makes addIssues skip excludedIssueId and keep the list
	 * sorted newest first.
	 */
	public boolean sortByDate;
	public int excludedIssueId;
	/**
	 * Told after each load whether the list ended up empty; removeAt also reports through it.
	 */
	public ArticlesAndIssuesLayout.LoadedCallback loadedCallback;
	/**
	 * Run by runLoadingCallbacks after a replacing load finishes or fails. No method here removes
	 * entries.
	 */
	protected List<Runnable> loadingFinishedCallbacks = new ArrayList<>();
	/**
	 * Enables removeAt and keeps issuesCallback from passing new issues through
	 * filterIssuesByUserStatus.
	 */
	public boolean favouritesMode = false;
	/**
	 * Append loader for the non-category load methods and for every non-editor next page. It adds
	 * the response to issues, then pages again at once while the last visible row is still near
	 * the end. A short screen therefore keeps fetching until it is filled or the server runs out.
	 */
	public ResponseCallback issuesCallback = new ResponseCallback() {
		public void handleIssues(IssuesResponse response) {
			currentCall = null;

			try {
				if (response.items.size() < IssuesQuery.LIMIT) {
					endReached = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}

			// After clear(), the first response replaces the list instead of appending. loading is
			// reset, so later pages append.
			if (loading) {
				issues.clear();
				magazines = null;
				loading = false;
			}

			try {
				if (magazines == null) {
					magazines = response.magazines == null ? new HashSet<MagazineObject>() : new HashSet<MagazineObject>(response.magazines);
				} else {
					// A null magazines list in a later page makes addAll throw. The catch logs it
					// and keeps the existing set.
					magazines.addAll(response.magazines);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}


			ArrayList newIssues = new ArrayList();

			// For history under distribution model 2, only bought issues are kept.
			if (historyMode && FensazoProfileObject.getDistributionModel() == 2) {
				try {
					for (IssueObject issue : response.items) {
						if (issue.isBought()) newIssues.add(issue);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
				}
			} else {
				newIssues = response.items;
			}


			// The user-status filter is skipped for the popular type and in favourites, history
			// and bookmarks modes.
			if (!(query.type.equals("issue.popular") || favouritesMode || historyMode || bookmarksMode)) {
				newIssues = filterIssuesByUserStatus(newIssues);
			}


			addIssues(newIssues);

			// Paging continues from inside the callback while the list is short. Once no further
			// page is fetched, the whole layout is hidden if no issue was loaded.
			if (canLoadMore()) {
				loadNextPage();
			} else {
				setVisibility(issues.isEmpty() ? GONE : VISIBLE);
			}
			if (loadedCallback != null) {
				loadedCallback.onLoaded(issues.size() == 0);
			}

		}

		@Override
		public void onSuccess(FensazoResponse response) {
			IssuesResponse issuesResponse = (IssuesResponse) response;
			handleIssues(issuesResponse);
		}

		// Clearing currentCall lets the next scroll try again. The layout stays visible only if
		// magazines were loaded earlier.
		@Override
		public void onError(int code, String message) {
			currentCall = null;
			setVisibility(magazines != null && magazines.size() != 0 ? VISIBLE : GONE);
			FragmentResponseCallback.fail(new Exception(message),
					((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
		}
	};
	public boolean historyMode = false;
	public Call editorCall;
	/**
	 * Append loader for editor-selection pages. It takes the first section and uses its name as
	 * the title, or the editor_selection string when the name is null or empty. It then appends
	 * the section's issues the way issuesCallback does.
	 */
	public ResponseCallback editorSelectionCallback = new ResponseCallback() {

		public void handleEditorSelection(EditorSelectionResponse response) {

			editorCall = null;
			IssuesResponse sectionResponse = null;

			try {
				sectionResponse = response.sections.get(0);
				if (sectionResponse.sectionName == null || sectionResponse.sectionName.equals(""))
					setTitle(getResources().getString(R.string.editor_selection));
				else
					setTitle(sectionResponse.sectionName);
				if (sectionResponse.items.size() < IssuesQuery.LIMIT) {
					endReached = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
				// Any failure while reading the section, such as a response without sections, ends
				// paging.
				endReached = true;
			}

			if (loading) {
				issues.clear();
				magazines = null;
				loading = false;
			}

			try {
				// With no section, magazines becomes an empty set rather than staying null.
				if (magazines == null) {
					if (sectionResponse != null)
						magazines = sectionResponse.magazines == null ? new HashSet<MagazineObject>() : new HashSet<MagazineObject>(sectionResponse.magazines);
					else magazines = new HashSet<>();
				} else if (sectionResponse != null) {
					if (sectionResponse.magazines != null)
						magazines.addAll(sectionResponse.magazines);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}


			ArrayList newIssues = new ArrayList();

			if (historyMode && FensazoProfileObject.getDistributionModel() == 2 && sectionResponse != null && sectionResponse.items != null) {
				try {
					for (IssueObject issue : sectionResponse.items) {
						if (issue.isBought()) newIssues.add(issue);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
				}
			} else {
				// Without a section nothing is appended, but canLoadMore is still checked below.
				newIssues = sectionResponse != null && sectionResponse.items != null ? sectionResponse.items : newIssues;
			}


			// Unlike issuesCallback, this path applies the user-status filter in every mode.
			newIssues = filterIssuesByUserStatus(newIssues);

			addIssues(newIssues);

			if (canLoadMore()) {
				loadNextPage();
			} else {
				setVisibility(issues.isEmpty() ? GONE : VISIBLE);
			}
			if (loadedCallback != null) {
				loadedCallback.onLoaded(issues.size() == 0);
			}

		}

		@Override
		public void onSuccess(FensazoResponse response) {
			EditorSelectionResponse editorSelectionResponse = (EditorSelectionResponse) response;
			handleEditorSelection(editorSelectionResponse);
		}

		@Override
		public void onError(int code, String message) {
			editorCall = null;
			setVisibility(magazines != null && magazines.size() != 0 ? VISIBLE : GONE);
			FragmentResponseCallback.fail(new Exception(message),
					((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
		}
	};
	/**
	 * These resource-based fields are set after the LinearLayout super constructor returns but
	 * before init() runs in the constructor body, so init() can use mainPadding and
	 * issueSpaceWidth.
	 */
	public int mainPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding);
	/**
	 * Default card width from resources. Bookmarks mode replaces it with the measured width.
	 */
	public int issueWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_width);
	public int issueSpaceWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_space_width);
	/**
	 * Non-null while registered. onAttachedToWindow registers one and unregisterReceiver clears
	 * it.
	 */
	public IssueProgressReceiver progressReceiver;

	/**
	 * init recycles the TypedArray.
	 */
	public IssuesListLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout);
		init(array);
	}

	public IssuesListLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout, defStyleAttr, 0);
		init(array);
	}

	/**
	 * Without attributes, the list height falls back to WRAP_CONTENT.
	 */
	public IssuesListLayout(final Context context) {
		super(context);
		init(null);
	}

	/**
	 * The whole adapter is refreshed, because in grid mode a non-empty banner list adds a promo
	 * row at position 0 and shifts every issue row.
	 */
	public void addBanners(ArrayList<ApiPromoObject> items) {
		this.banners = items;
		adapter.setBanners(items);
		adapter.notifyDataSetChanged();
	}

	public void addCustomScrollListener(RecyclerView.OnScrollListener listener) {
		issuesRecyclerView.addOnScrollListener(listener);
	}

	public final boolean canLoadMore() {
		// Paging starts only when no request is held in currentCall or editorCall, the server has not
		// signalled the end, and the last visible row is within three of the end. Example: 8 issues, last
		// visible index 5, and 5 > 4, so the next page loads.
		return currentCall == null && editorCall == null && !endReached && ((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).findLastVisibleItemPosition() > issues.size() - 4;
	}

	/**
	 * Lets the user drag a card downward to select it. Cards under distribution model 2 that have
	 * no amount cannot be swiped. If reading the issue fails, the error is logged and 1 is
	 * returned as the flags.
	 */
	public void allowVerticalSwipes() {
		ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				try {
					return ItemTouchHelper.Callback.makeMovementFlags(0,
							((IssueObject) issues.get(viewHolder.getAdapterPosition())).amount == null && FensazoProfileObject.getDistributionModel() == 2 ?
									0 :
									ItemTouchHelper.DOWN);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
					return 1;
				}
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			// Caps the downward travel at half the card height. Example: a 400 px card dragged 350
			// px is drawn 200 px down.
			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(
						c,
						recyclerView,
						viewHolder.itemView,
						dX,
						Math.min(viewHolder.itemView.getHeight() / 2, dY),
						actionState,
						isCurrentlyActive);
			}

			// After the selection is reported, the row is rebound, so the swiped card returns to
			// the list instead of being removed.
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				selectListener.onSelect((IssueObject) adapter.visibleItems.get(viewHolder.getAdapterPosition() - promoRows()));
				adapter.notifyItemChanged(viewHolder.getAdapterPosition());
			}
		};

		ItemTouchHelper myHelper = new ItemTouchHelper(callback);
		myHelper.attachToRecyclerView(issuesRecyclerView);
	}

	/**
	 * Fetches nothing. It only makes the next append response replace the list, and it re-enables
	 * paging.
	 */
	public void clear() {
		loading = true;
		endReached = false;
	}

	/**
	 * Also stores the result in spanCount, which getSpanSize and the item decoration read.
	 */
	public final int computeSpanCount() {
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && AndroidUtils.isTablet()) {
			spanCount = 4;
		} else {
			spanCount = 2;
		}
		return spanCount;
	}

	/**
	 * Returns the list unchanged. Being public and not final, it can be overridden to drop issues.
	 * The replacing callbacks and editorSelectionCallback always call it, and issuesCallback calls
	 * it outside the skipped modes.
	 */
	public ArrayList<IssueObject> filterIssuesByUserStatus(ArrayList<IssueObject> issues) {
		return issues;
	}

	public void favourItem(IssueObject issue, boolean isFavourite) {
		issue.in_favorite = isFavourite ? 1 : 0;
		// The index comes from adapter.items, shifted past the promo row; it matches the adapter
		// position when no filter is on.
		final int index = adapter.items.indexOf(issue);
		adapter.notifyItemChanged(index + promoRows());
	}

	/** 1 while the promo row leads the list (banners in grid mode), else 0. */
	public int promoRows() {
		return banners != null && banners.size() > 0 && isInGridMode() ? 1 : 0;
	}

	public Integer getContentTypeId() {
		return contentTypeId;
	}

	/**
	 * Linear search over magazines. It throws NullPointerException when no response has filled the
	 * set yet and NoSuchElementException when the id is absent. onBindViewHolder catches neither.
	 */
	public MagazineObject getMagazineById(int magazineId) {
		if (magazines == null) {
			throw new NullPointerException("'magazines' is null.");
		}
		for (MagazineObject magazine : (Set<MagazineObject>) magazines) {
			if (magazine.id == magazineId) {
				return magazine;
			}
		}

		throw new NoSuchElementException("Required magazine has not been found.");
	}

	public boolean isInGridMode() {
		return gridMode;
	}

	/**
	 * Builds the children in a fixed order: empty message, title, then the list. Both layout
	 * managers are created once, so switchMode can swap them.
	 */
	public void init(final TypedArray attrs) {
		setOrientation(VERTICAL);

		issuesRecyclerView = new CountingRecyclerView(getContext());

		titleTextView = new CustomTextView(getContext());

		emptyMessageLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.empty_message_layout, null);
		emptyMessageLayout.setVisibility(GONE);

		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titles_text_size));
		titleTextView.setTextColor(Color.BLACK);
		final int textPadding = getResources().getDimensionPixelOffset(R.dimen.titles_padding);

		int height = LayoutParams.WRAP_CONTENT;
		if (attrs != null) {
			// The first attribute of the IssuesListLayout styleable is read as a layout dimension
			// and becomes the list's height.
			height = attrs.getLayoutDimension(0, LayoutParams.WRAP_CONTENT);
			attrs.recycle();
		}

		final LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(mainPadding, textPadding, textPadding, textPadding);

		titleTextView.setLayoutParams(titleParams);

		linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		// spanCount must be computed before the span lookup reads it.
		computeSpanCount();
		gridLayoutManager = new GridLayoutManager(getContext(), 2);
		// A promo row spans all columns. Every other row, including the loading row, takes one
		// cell.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				setPadding(0, 0, 0, 0);
				// promo banners take the whole row
				if (adapter.getItemViewType(position) != 2) {
					return 1;
				}
				return spanCount;
			}
		});
		// Replaces the initial 2 columns with the computed count.
		updateSpanCount();
		final LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		issuesRecyclerView.setLayoutParams(contentParams);
		issuesRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		issuesRecyclerView.setPadding(mainPadding, 0, mainPadding, 0);
		issuesRecyclerView.setClipToPadding(false);
		// gridMode is still false here, so the strip layout manager is used at first.
		issuesRecyclerView.setLayoutManager(isInGridMode() ? gridLayoutManager : linearLayoutManager);
		issuesRecyclerView.addItemDecoration(new CustomSpaceItemDecoration(issueSpaceWidth, spacing));

		LayoutParams emptyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		emptyMessageLayout.setLayoutParams(emptyParams);
		emptyMessageLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
		emptyMessageLayout.setPadding(mainPadding, 0, mainPadding, 0);
		emptyMessageLayout.setClipToPadding(false);
		// First estimate from the screen. onSizeChanged replaces it with the view's own width
		// minus two paddings.
		this.screenWidth = AndroidUtils.getScreenSize().x - mainPadding * 2;


		addView(emptyMessageLayout);
		addView(titleTextView);
		addView(issuesRecyclerView);

	}

	/**
	 * The null check keeps repeated attaches from registering twice. A finished download is passed
	 * on as null progress.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (progressReceiver == null) {
			progressReceiver = new IssueProgressReceiver() {
				@Override
				public void onFinish(int issueId) {
					adapter.updateProgress(issueId, null);
				}

				@Override
				public void onProgress(int issueId, int progress) {
					adapter.updateProgress(issueId, progress);
				}
			};
			progressReceiver.register(getContext());
		}
	}

	/**
	 * Cancels the request held in currentCall and stops progress updates. The receiver is
	 * registered again on the next attach.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (currentCall != null) {
			currentCall.cancel();
		}
		unregisterReceiver();
	}

	public final void unregisterReceiver() {
		if (progressReceiver != null) {
			progressReceiver.unregister(getContext());
			progressReceiver = null;
		}
	}

	/**
	 * The adapter is attached once, on the first size change. The call is posted, so viewHeight
	 * and screenWidth are set before any card is created.
	 */
	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		viewHeight = height;
		screenWidth = width - mainPadding * 2;
		if (issuesRecyclerView.getAdapter() == null)
			issuesRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					applyAdapter();
				}
			});
	}

	public final void applyAdapter() {
		issuesRecyclerView.setAdapter(adapter);
	}

	/**
	 * Counts the full list, so a filter that hides every issue still reports non-empty.
	 */
	public boolean isEmpty() {
		return issues.size() == 0;
	}

	public int itemsCount() {
		return issues.size();
	}

	/**
	 * Fetches the first page of bookmarked issues into issuesCallback, which appends, so a fresh
	 * list needs clear() first. An existing query is reused, but the request itself asks for
	 * offset 0.
	 */
	public void loadBookmarked(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {

		this.loadedCallback = loadedCallback;

		// Removing before adding keeps the shared scrollListener from being registered twice
		// across repeated loads.
		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		if (query == null) {
			query = new IssuesQuery();
			query.offset = 0;
		}

		query.type = "issue.bookmarked";
		query.page = 1;
		this.loadedCallback = loadedCallback;
		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;


		FensazoApi.getApi().issues(
				query.type,
				IssuesQuery.LIMIT,
				0,
				null,
				null,
				0,
				1,
				1,
				FensazoTokenObject.getCurToken(),
				1,
				null,
				query.magazineId,
				null).enqueue(issuesCallback);
	}

	/**
	 * Replaces the list with a category's issues. Negative ids pick a fixed listing: -1 the
	 * popular type, -2 the list with sortMode 1, -3 the recommended type, -4 the plain list, -5
	 * editor selection. Any other id is fetched by category. Each branch records in query what
	 * loadNextPage needs for later pages.
	 */
	public void loadCategoryIssues(final CategoryObject category) {
		endReached = false;
		emptyMessageLayout.setVisibility(GONE);
		currentCategory = category;
		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();
		query.page = 1;
		switch (category.id) {
			case -1:
				query.type = "issue.popular";
				query.authFlag = 1;
				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;



				FensazoApi.getApi().issues(
						"issue.popular",
						IssuesQuery.LIMIT,
						0,
						null,
						null,
						0,
						1,
						1,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						null,
						query.magazineId,
						null).enqueue(issuesByCategoriesCallback);
				break;
			case -2:
				query.sortMode = 1;
				query.authFlag = 1;

				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

				FensazoApi.getApi().issues(
						"issue.list",
						IssuesQuery.LIMIT,
						0,
						null,
						null,
						1,
						1,
						1,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						null,
						query.magazineId,
						null).enqueue(issuesByCategoriesCallback);
				break;
			case -4:
				query.authFlag = 1;

				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

				FensazoApi.getApi().issues(
						"issue.list",
						IssuesQuery.LIMIT,
						0,
						null,
						null,
						0,
						1,
						1,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						null,
						query.magazineId,
						null).enqueue(issuesByCategoriesCallback);
				break;
			case -3:
				query.type = "issue.recommended";
				query.authFlag = 1;
				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

				// For the recommended listing, the token is left out when
				// FensazoProfileObject.skipAuth is set.
				FensazoApi.getApi().issues(
						"issue.recommended",
						IssuesQuery.LIMIT,
						0,
						null,
						null,
						0,
						1,
						1,
						FensazoProfileObject.skipAuth ? null : FensazoTokenObject.getCurToken(),
						query.authFlag,
						null,
						query.magazineId,
						null).enqueue(issuesByCategoriesCallback);
				break;
			// Editor selection uses its own endpoint and the replacing editor callback.
			// editorSelectionMode sends later pages to that endpoint too.
			case -5:
				query.authFlag = 1;
				query.editorSelectionMode = true;
				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;


				FensazoApi.getApi().issuesEditorSelection(
						IssuesQuery.LIMIT,
						0,
						null,
						null,
						0,
						1,
						1,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						null,
						query.magazineId,
						null
				).enqueue(editorSelectionByCategoriesCallback);
				break;
			// categoryMode and category let loadNextPage keep paging through issuesByCategory.
			default:
				query.categoryMode = true;
				query.category = category;
				query.authFlag = 1;

				query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

				FensazoApi.getApi().issuesByCategory(
						Integer.toString(category.id),
						0,
						IssuesQuery.LIMIT,
						1,
						1,
						0,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						query.magazineId).enqueue(issuesByCategoriesCallback);
				break;

		}
	}

	/**
	 * Appending load of editor-selection issues. editorFlag is sent as 1 or 0 and kept for later
	 * pages.
	 */
	public void loadEditorSelection(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback, boolean
			editorFlag) {

		this.loadedCallback = loadedCallback;

		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();
		query.page = 1;
		query.type = "issue.editorselection";
		query.authFlag = 1;

		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		query.editorFlag = editorFlag ? 1 : 0;
		query.editorSelectionMode = true;

		FensazoApi.getApi().issuesEditorSelection(
				IssuesQuery.LIMIT,
				0,
				null,
				null,
				0,
				1,
				1,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				null,
				query.magazineId,
				query.editorFlag
		).enqueue(editorSelectionCallback);
	}

	/**
	 * Appending load of favourite issues. favouritesMode lets removeAt drop cards and skips the
	 * user-status filter.
	 */
	public void loadFavouriteIssues(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {

		this.loadedCallback = loadedCallback;

		setTitle(getResources().getString(R.string.publications));

		favouritesMode = true;

		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();
		query.page = 1;
		query.type = "issue.list";
		query.favouriteFlag = 1;
		query.authFlag = 1;

		endReached = false;
		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		FensazoApi.getApi().issues(
				"issue.list",
				IssuesQuery.LIMIT,
				0,
				null,
				query.favouriteFlag,
				0,
				1,
				1,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				null,
				query.magazineId,
				null).enqueue(issuesCallback);
	}

	/**
	 * Appending load of free issues, sorted with sortMode 1. freeMode adds a loading row at the
	 * end until endReached is set.
	 */
	public void loadFreeIssues(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {

		this.loadedCallback = loadedCallback;

		setTitle(getResources().getString(R.string.free));

		freeMode = true;

		query = new IssuesQuery();

		query.sortMode = 1;
		query.page = 1;
		query.authFlag = 1;

		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		endReached = false;
		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);
		// Among the first-page loaders, only this one stores its call in currentCall, so
		// canLoadMore holds off paging until the first page arrives.
		currentCall = FensazoApi.getApi().issues(
				query.type,
				query.limit,
				query.offset,
				query.afterId,
				null,
				query.sortMode,
				query.page,
				query.page,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				null,
				query.magazineId,
				null);
		currentCall.enqueue(issuesCallback);
	}

	/**
	 * Appending load of history issues with authFlag 0. Under distribution model 2, issuesCallback
	 * keeps only the bought ones.
	 */
	public void loadHistoryIssues(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {

		this.loadedCallback = loadedCallback;

		setTitle(getResources().getString(R.string.publications));
		historyMode = true;

		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();

		query.type = "issue.history";
		query.page = 1;

		endReached = false;
		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;


		FensazoApi.getApi().issues(
				query.type,
				query.limit,
				query.offset,
				query.afterId,
				null,
				query.sortMode,
				query.page,
				query.page,
				FensazoTokenObject.getCurToken(),
				0,
				null,
				query.magazineId,
				null).enqueue(issuesCallback);


	}


	/**
	 * Appending load of the newest issues. editorFlag is kept in the query for later pages.
	 */
	public void loadNewest(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback, boolean editorFlag) {

		this.loadedCallback = loadedCallback;

		setTitle(getResources().getString(R.string.most_new));

		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();

		query.page = 1;
		query.type = "issue.list";
		query.authFlag = 1;

		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		query.editorFlag = editorFlag ? 1 : 0;

		FensazoApi.getApi().issues(
				query.type,
				query.limit,
				query.offset,
				query.afterId,
				null,
				query.sortMode,
				query.page,
				query.page,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				null,
				query.magazineId,
				query.editorFlag).enqueue(issuesCallback);
	}

	/**
	 * Loads up to 100 issues of the given magazine in one request, asking the server to leave out
	 * one issue id. No scroll listener is attached here. sortByDate makes addIssues also drop that
	 * id and sort the list newest first.
	 */
	public void loadOtherIssuesForMagazine(int magazineId, int excludedIssueId) {
		setTitle(getResources().getString(R.string.other_issues));
		sortByDate = true;
		this.excludedIssueId = excludedIssueId;
		if (query == null) {
			query = new IssuesQuery();
			query.offset = 0;
		}

		query.type = "issue.list";

		// query.magazineId comes from contentTypeId and is sent apart from the magazineId
		// argument.
		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		FensazoApi.getApi().issues(
				query.type,
				100,
				0,
				magazineId,
				null,
				0,
				1,
				1,
				FensazoTokenObject.getCurToken(),
				0,
				excludedIssueId,
				query.magazineId,
				null).enqueue(issuesCallback);
	}

	/**
	 * Appending load of popular issues. The popular type skips filterIssuesByUserStatus.
	 */
	public void loadPopularIssues(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {

		this.loadedCallback = loadedCallback;

		setTitle(getResources().getString(R.string.most_read));

		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();

		query.page = 1;
		query.type = "issue.popular";
		query.authFlag = 1;

		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		FensazoApi.getApi().issues(
				query.type,
				query.limit,
				query.offset,
				query.afterId,
				null,
				query.sortMode,
				query.page,
				query.page,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				null,
				query.magazineId,
				null).enqueue(issuesCallback);
	}

	/**
	 * Appending load of recommendations for recommendedId. The id is kept in the query, so later
	 * pages use the same one.
	 */
	public void loadRecommendedIssues(final ArticlesAndIssuesLayout.LoadedCallback loadedCallback, Integer
			recommendedId, boolean editorFlag, boolean onlyCategory) {

		setTitle(getResources().getString(R.string.recommended));
		issuesRecyclerView.removeOnScrollListener(scrollListener);
		issuesRecyclerView.addOnScrollListener(scrollListener);

		query = new IssuesQuery();
		query.type = "issue.recommended";
		query.page = 1;
		query.recommendedId = recommendedId;
		query.authFlag = 1;
		this.loadedCallback = loadedCallback;

		query.magazineId = contentTypeId != null && contentTypeId != -1 ? contentTypeId : null;

		query.editorFlag = editorFlag ? 1 : 0;

		FensazoApi.getApi().issues(
				query.type,
				query.limit,
				query.offset,
				null,
				null,
				query.sortMode,
				query.page,
				query.page,
				FensazoTokenObject.getCurToken(),
				query.authFlag,
				query.recommendedId,
				query.magazineId,
				query.editorFlag).enqueue(issuesCallback);
	}

	/**
	 * Fades anim_layout in, then the read-later text. When animated, these take 1000 ms and 200
	 * ms; otherwise each takes 1 ms, so the end state shows at once. The arrow animation is posted
	 * to run after the current pass.
	 */
	public void playAnimationOnHolder(final IssueViewHolder viewHolder, final boolean animated) {

		if (viewHolder != null) {
			final View v = viewHolder.itemView.findViewById(R.id.anim_layout);

			v.animate()
					.alpha(1.0F)
					.setDuration(animated ? 1000L : 1L)
					.setListener(new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewHolder.itemView.findViewById(R.id.read_later_text_view).animate()
									.alpha(1.0F)
									.setDuration(animated ? 200L : 1L);
							viewHolder.itemView.findViewById(R.id.read_later_text_view).setVisibility(View.VISIBLE);
						}
					});

			viewHolder.itemView.postDelayed(new Runnable() {
				@Override
				public void run() {
					animateArrow(viewHolder, animated);
				}
			}, 0);
		}
	}

	/**
	 * Removes the issue from the full list and refilters. It then refreshes and focuses the
	 * neighbour: the next card, or the previous one when the last card was removed. Example:
	 * removing index 4 of 5 leaves 4 items, so position 3 is refreshed. Removing the only item
	 * gives position -1, and nothing more happens.
	 */
	public void removeItem(IssueObject selectedIssue) {
		final int index = adapter.items.indexOf(selectedIssue);
		adapter.items.remove(selectedIssue);
		adapter.applyFilter();
		adapter.notifyItemRemoved(index);
		int position = index;
		if (position >= adapter.items.size()) position = position - 1;
		if (position >= 0) {
			adapter.notifyItemChanged(position);
			// In bookmarks mode the neighbour becomes the selection.
			if (selectListener != null && bookmarksMode && position < adapter.items.size())
				selectListener.onSelect((IssueObject) adapter.items.get(position));
			((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, -10);
			// The hand-kept scroll offset is reset to match the jump, as in onLongItemClick.
			issuesRecyclerView.currentOffset = position * (issuesRecyclerView.findViewHolderForAdapterPosition(position).itemView.getWidth() + issueSpaceWidth + 10);
		}
	}

	public void setFilterArticles(boolean articlesOnly) {
		adapter.setArticlesOnly(articlesOnly);
	}

	/**
	 * Turns the strip into a carousel. The card nearest currentOffset is dimmed while scrolling
	 * and reported to the listener once scrolling stops. Offsets are kept by hand in
	 * CountingRecyclerView.
	 */
	public void setInBookmarksMode(ItemSelectListener selectListener) {
		this.bookmarksMode = true;
		this.selectListener = selectListener;
		issuesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public int lastPosition = -2;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// bookmarksMode was set just above, so this runs when the scroll becomes idle. The
				// position comes from currentOffset, not from the layout.
				if (!bookmarksMode || (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)) {
					final int centerPosition = issuesRecyclerView.findFirstVisibleItemPosition();

					if (IssuesListLayout.this.selectListener != null) {
						IssuesListLayout.this.selectListener.onSelect((IssueObject) issues.get(centerPosition));
					}

				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Each horizontal delta is added to currentOffset, and
				// findFirstVisibleItemPosition derives its position from that sum.
				super.onScrolled(recyclerView, dx, dy);
				((CountingRecyclerView) recyclerView).currentOffset += dx;
				final int centerPosition = issuesRecyclerView.findFirstVisibleItemPosition();

				// Acts only when the central position changes and is valid.
				if (lastPosition != centerPosition && centerPosition != -1) {
					{
						lastPosition = centerPosition;
						final IssueViewHolder currentCentralHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(centerPosition);
						if (currentCentralHolder != null) {
							currentCentralHolder.dimLayout.setVisibility(View.VISIBLE);
						}

						// lastPosition already holds the new centre here, so lastPosition + 1 and
						// lastPosition - 1 are the neighbours on either side, and both lose their
						// dim.
						final IssueViewHolder previousCentralHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition + 1);
						if (previousCentralHolder != null) {
							previousCentralHolder.dimLayout.setVisibility(View.GONE);
						}

						if (lastPosition - 1 >= 0) {
							final IssueViewHolder previousPreviousHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition - 1);
							if (previousPreviousHolder != null) {
								previousPreviousHolder.dimLayout.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		});
	}

	public void setItemSelectListener(ItemSelectListener listener) {
		this.selectListener = listener;
	}

	public void setLarge(final boolean isLarge) {
		this.largeMode = isLarge;
	}

	public void setOnTitleClickListener(final OnClickListener listener) {
		titleTextView.setOnClickListener(listener);
	}

	@Override
	public void setOnTouchListener(final OnTouchListener listener) {
		issuesRecyclerView.setOnTouchListener(listener);
	}

	public void setTitle(final String title) {
		titleTextView.setText(title);
	}

	public void setTitleVisibility(final int visibility) {
		titleTextView.setVisibility(visibility);
	}

	public final void updateSpanCount() {
		gridLayoutManager.setSpanCount(computeSpanCount());
	}

	/**
	 * Shared paging listener attached by the load methods. In large strip mode it also moves the
	 * read-later area to the first fully visible card when the scroll state changes.
	 */
	public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		public int lastPosition = -2;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if (largeMode && !gridMode) {
				final int centerPosition = ((LinearLayoutManager) issuesRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				// lastPosition starts at -2, so the first change hides nothing.
				if (lastPosition > -1) {
					final IssueViewHolder previousCentralHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition);
					if (previousCentralHolder != null) {
						previousCentralHolder.readLaterLayout.setVisibility(View.GONE);
					}
				}
				if (centerPosition != -1) {
					lastPosition = centerPosition;
					final IssueViewHolder currentCentralHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(centerPosition);


					if (currentCentralHolder != null) {
						playAnimationOnHolder(currentCentralHolder, true);
						currentCentralHolder.readLaterLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// Each scroll step checks whether the last visible row is near the end and, if so,
			// fetches the next page.
			if (canLoadMore()) {
				loadNextPage();
			}
		}
	};

	/**
	 * Re-sends the stored query for the next page and keeps the call in editorCall or currentCall,
	 * so canLoadMore blocks until its callback clears it. Responses go to the appending callbacks.
	 */
	public final void loadNextPage() {
		if (query == null) {
			Log.e("IssuesListLayout", "wat?");
			return;
		}
		// The offset grows before the request: the first page uses 0, the next 8, then 16.
		query.offset += IssuesQuery.LIMIT;

		if (query.editorSelectionMode) {
			editorCall = FensazoApi.getApi().issuesEditorSelection(
					IssuesQuery.LIMIT,
					query.offset,
					null,
					null,
					0,
					1,
					1,
					FensazoTokenObject.getCurToken(),
					query.authFlag,
					null,
					query.magazineId,
					query.editorFlag
			);

			editorCall.enqueue(editorSelectionCallback);
		} else {
			if (query.categoryMode) {
				// Category requests take the offset before the limit, the reverse order of the
				// other endpoints.
				currentCall = FensazoApi.getApi().issuesByCategory(
						Integer.toString(query.category.id),
						query.offset,
						IssuesQuery.LIMIT,
						1,
						1,
						0,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						query.magazineId);
			} else {
				currentCall = FensazoApi.getApi().issues(
						query.type,
						query.limit,
						query.offset,
						query.afterId,
						query.favouriteFlag,
						query.sortMode,
						query.page,
						query.page,
						FensazoTokenObject.getCurToken(),
						query.authFlag,
						query.recommendedId,
						query.magazineId,
						query.editorFlag);
			}

			currentCall.enqueue(issuesCallback);
		}
	}

	/**
	 * Runs every registered hook in the order added. The list is kept, so each replacing load runs
	 * all of them again.
	 */
	public final void runLoadingCallbacks() {
		for (final Runnable runnable : loadingFinishedCallbacks) {
			runnable.run();
		}
	}

	public void setContentTypeId(Integer contentTypeId) {
		this.contentTypeId = contentTypeId;
	}

	/**
	 * Switches between strip and grid with a fresh adapter over the same issues list. Banners,
	 * progress and the article filter carry over. The first-card animation state does not, so the
	 * animation can play again.
	 */
	public void switchMode() {
		gridMode = !gridMode;
		final IssuesAdapter previousAdapter = adapter;
		adapter = new IssuesAdapter(issues);
		adapter.setBanners(banners);
		adapter.progressById.putAll(previousAdapter.progressById);
		adapter.setArticlesOnly(previousAdapter.articlesOnly);
		this.issuesRecyclerView.setAdapter(adapter);
		this.issuesRecyclerView.setLayoutManager(isInGridMode() ? gridLayoutManager : linearLayoutManager);
		updateSpanCount();
	}

	/**
	 * Appends a page. With sortByDate, the excluded id is skipped and the whole list is sorted
	 * again, newest first. Otherwise the page is appended as it is. The adapter is then fully
	 * refreshed.
	 */
	public void addIssues(ArrayList<IssueObject> addedIssues) {
		if (sortByDate) {
			for (IssueObject addedIssue : addedIssues) {
				if (addedIssue.id != excludedIssueId)
					issues.add(addedIssue);
			}
			Collections.sort(issues, (o1, o2) -> compareByDate((IssueObject) o1, (IssueObject) o2));
		} else issues.addAll(addedIssues);

		adapter.notifyDataSetChanged();

		// In bookmarks mode, each page resets the selection to the first issue.
		if (selectListener != null && bookmarksMode && issues.size() > 0)
			selectListener.onSelect((IssueObject) issues.get(0));
	}

	public void addOnLoadingFinishedCallback(final Runnable callback) {
		loadingFinishedCallbacks.add(callback);
	}

	/**
	 * RecyclerView that carries a hand-kept horizontal scroll offset. The bookmarks listener feeds
	 * it, and the jumps in onLongItemClick and removeItem reset it.
	 */
	public class CountingRecyclerView extends RecyclerView {
		public int currentOffset = 0;

		public CountingRecyclerView(Context context) {
			super(context);
		}

		public CountingRecyclerView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
		}

		public CountingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		// position of the item nearest to the current horizontal scroll offset
		public int findFirstVisibleItemPosition() {
			// Example: offset 500, card 300 and gap 20 give floor((500 + 150) / 320) = 2. The
			// result is capped at the last adapter position.
			if (getAdapter() != null) {
				return Math.min(getAdapter().getItemCount() - 1, (int) Math.floor(((float) (
						currentOffset + issueWidth / 2)) / (issueWidth + issueSpaceWidth)));

			}
			return (int) Math.floor(((float) (currentOffset + issueWidth / 2)) / (issueWidth + issueSpaceWidth));
		}
	}

	public static int compareByDate(IssueObject o1, IssueObject o2) {
		try {
			// Parses both dates with DATE_BACK and compares the second to the first, which sorts
			// newest first. Any parse failure makes the pair compare as equal.
			return BaseFensazoApp.DATE_BACK.parse(o2.date).compareTo(BaseFensazoApp.DATE_BACK.parse(o1.date));
		} catch (Exception e) {
			return 0;
		}
	}

	public static void animateArrow(final IssueViewHolder viewHolder, final boolean animated) {
		// Moves the arrow down by the read-later area's height less 8 dp, with overshoot: 1000 ms
		// when animated, otherwise 1 ms.
		viewHolder.itemView.findViewById(R.id.anim_arrow).animate()
				.setInterpolator(new OvershootInterpolator())
				.translationY(viewHolder.readLaterLayout.getHeight() - AndroidUtils.dpToPx(8))
				.setDuration(animated ? 1000 : 1);
	}

	/**
	 * Spacing around cards. In grid mode the promo row at position 0 gets negative side insets of
	 * edgeGap plus main_padding, so it reaches both edges, and an action-bar height on top. Other
	 * cells get edgeGap on every side. Without banners, the first row also adds an action-bar
	 * height on top.
	 */
	public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {

		public final int itemGap;
		public final int edgeGap;

		public CustomSpaceItemDecoration(final int itemGap, final int edgeGap) {
			this.itemGap = itemGap;
			this.edgeGap = edgeGap;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			final int position = parent.getChildAdapterPosition(view);

			if (isInGridMode()) {
				if (position == 0 && adapter.banners != null && adapter.banners.size() > 0)
					outRect.set(-edgeGap - getResources().getDimensionPixelOffset(R.dimen.main_padding), actionBarHeight, -edgeGap - getResources().getDimensionPixelOffset(R.dimen.main_padding), 0);
				else if (adapter.banners != null && adapter.banners.size() > 0)
					outRect.set(edgeGap, edgeGap, edgeGap, edgeGap);
				else
					outRect.set(edgeGap, (position < spanCount ? actionBarHeight : 0) + edgeGap, edgeGap, edgeGap);
			} else {
				// In strip mode, every card but the last gets itemGap on its right. In bookmarks
				// mode the last card gets screenWidth minus issueWidth, so it can scroll to the
				// start. Example: screenWidth 1000 and issueWidth 450 give 550.
				if (position == parent.getAdapter().getItemCount() - 1) {
					if (bookmarksMode) outRect.right = screenWidth - issueWidth;
				} else {
					outRect.right = itemGap;
				}
				// Large cards are pushed down by an action-bar height plus the gap.
				if (largeMode) {
					outRect.top = itemGap + actionBarHeight;
				}
			}
		}
	}


}
