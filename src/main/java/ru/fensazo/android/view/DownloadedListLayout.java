/*
 * Vertical container holding one RecyclerView of downloaded issues, shown either as a grid (2
 * columns, or 4 on a landscape tablet) or as a horizontal strip. reloadIssues fills the issues
 * list and the shared response's magazine list from DownloadManager's cached issues. The inner
 * adapter sizes each cell from the screen width and the current mode, binds issue and magazine,
 * opens ReaderActivity on a cover tap, and forwards delete taps to the ItemDeletionListener. The
 * column count is recomputed only in init, switchMode and updateSpanCount.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.SelfVisibilityChecker;

public class DownloadedListLayout extends LinearLayout implements SelfVisibilityChecker {
	/**
	 * In grid mode the decoration adds this to the top of the first row; in list mode it adds it
	 * to every item, so items start below the action bar.
	 */
	public final int actionBarHeight = AndroidUtils.getActionBarHeight();
	/**
	 * Added to each cell's height on top of the cover height, which is the cell width times 1.333.
	 */
	public final int extraHeight = AndroidUtils.dpToPx(48);
	public final int spacing = AndroidUtils.dpToPx(10);
	public int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding);

	public RecyclerView recyclerView;
	public IssueAdapter adapter;
	public LinearLayoutManager linearLayoutManager;
	public GridLayoutManager gridLayoutManager;
	public ArrayList<IssueObject> issues;
	public IssuesResponse response;
	public boolean gridMode = true;
	public int spanCount = 2;
	public int itemWidth;
	public int screenHeight;

	public ItemDeletionListener deletionListener;

	public DownloadedListLayout(Context context) {
		super(context);
		init();
	}

	public DownloadedListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DownloadedListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DownloadedListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// For example, a 1080 px wide screen with 16 px padding gives itemWidth 1048, so phone
		// grid cells are 524 px wide.
		itemWidth = AndroidUtils.getScreenSize().x - horizontalPadding * 2;
		screenHeight = AndroidUtils.getScreenSize().y;
		linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		gridLayoutManager = new GridLayoutManager(getContext(), 2);
		// gridLayoutManager must already exist here, because updateSpanCount sets its span count.
		updateSpanCount();
		recyclerView = new RecyclerView(getContext());
		// The decoration takes 20 dp as the list-mode gap between items and 10 dp as the grid edge
		// spacing.
		recyclerView.addItemDecoration(new CustomSpaceItemDecoration(AndroidUtils.dpToPx(20), spacing));
		recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		adapter = new IssueAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
		// With clipToPadding off, items scroll under the side padding instead of being cut off at
		// it.
		recyclerView.setClipToPadding(false);
		addView(recyclerView);
		// This runs after the adapter is attached, because reloadIssues notifies it and checks the
		// list size.
		reloadIssues();
	}

	public boolean isInGridMode() {
		return gridMode;
	}

	public void addCustomScrollListener(RecyclerView.OnScrollListener onScrollListener) {
		recyclerView.addOnScrollListener(onScrollListener);
	}

	public void setItemDeletionListener(ItemDeletionListener itemDeletionListener) {
		this.deletionListener = itemDeletionListener;
	}

	@Override
	public void checkVisibility() {
		// Only hides the layout when the list is empty; this method never makes it visible again.
		if (issues.size() == 0) {
			setVisibility(GONE);
		}
	}

	public final void reloadIssues() {
		ArrayList<IssueObject> temp = new ArrayList<>();
		// response is created once, on the first reload. Each cached issue's magazine is then
		// appended to it so that bindIssue can find it by magazineId.
		if (response == null) {
			response = new IssuesResponse();
			response.items = issues;
			response.magazines = new ArrayList<>();
		}
		for (IssueResponseEx ire : DownloadManager.getCachedIssues(true)) {
			temp.add(ire.issue);
			response.magazines.add(ire.magazine);
		}
		// The whole list reference is swapped before notifying, so the adapter reads only the new
		// list.
		issues = temp;
		adapter.notifyDataSetChanged();
		checkVisibility();
	}

	public final void updateSpanCount() {
		int orientation = getContext().getResources().getConfiguration().orientation;
		// For example, a tablet in landscape gets 4 columns, while phones and portrait tablets get
		// 2.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && AndroidUtils.isTablet()) {
			spanCount = 4;
		} else {
			spanCount = 2;
		}
		gridLayoutManager.setSpanCount(spanCount);
	}

	public void removeIssue(IssueObject issue) {
		// The index is taken before removal so that notifyItemRemoved receives the item's old
		// position.
		int i = issues.indexOf(issue);
		issues.remove(issue);
		adapter.notifyItemRemoved(i);
	}

	public void switchMode() {
		gridMode = !gridMode;
		// A new adapter is set so that holders are recreated, because cell sizes are computed only
		// in onCreateViewHolder for the mode at that moment.
		adapter = new IssueAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
		updateSpanCount();
	}

	public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {
		public final int spacing;
		public final int edgeSpacing;

		public CustomSpaceItemDecoration(int spacing, int edgeSpacing) {
			this.spacing = spacing;
			this.edgeSpacing = edgeSpacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int itemPosition = parent.getChildAdapterPosition(view);
			if (gridMode) {
				outRect.set(edgeSpacing, edgeSpacing + (itemPosition < spanCount ? actionBarHeight : 0), edgeSpacing, edgeSpacing);
			} else {
				if (itemPosition != parent.getAdapter().getItemCount() - 1) {
					outRect.right = spacing;
				}
				outRect.top = spacing + actionBarHeight;
			}
		}
	}

	public class IssueAdapter extends ClickableRecyclerAdapter {
		public int itemHeight = 0;
		public int selectedPosition = 0;

		@Override
		public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View view = layoutInflater.inflate(R.layout.item_downloaded_issue, parent, false);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// Phone example with itemWidth 1000, extraHeight 48 and spacing 10: grid width is 500
			// and height is 666 + 48 − 20 = 694; list width is 666 and height is 887 + 48 = 935.
			// Portrait tablets use the same rule.
			if (AndroidUtils.isTablet()) {
				// Для планшетов отдельный расчет высоты и ширины
				int orientation = getContext().getResources().getConfiguration().orientation;
				// portrait
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutParams.width = (int) (isInGridMode() ? itemWidth / 2 : itemWidth / 1.5f);
					layoutParams.height = (int) (layoutParams.width * 1.333f) + extraHeight - (isInGridMode() ? spacing * 2 : 0);
					itemHeight = layoutParams.height;
				} else { // landscape
					if (isInGridMode()) {
						layoutParams.width = itemWidth / 4;
						layoutParams.height = (int) (layoutParams.width * 1.333f) + extraHeight - spacing * 2;
						itemHeight = layoutParams.height;
					} else {
						// In landscape tablet list mode, height comes first: 80% of the screen
						// height minus 30 dp. Width is derived back from it by the 1.333 ratio
						// after removing extraHeight. For example, a 1200 px screen at 1x density
						// gives height 930 and width (930 − 48) / 1.333 = 661.
						layoutParams.height = (int) (screenHeight * 0.8f) - AndroidUtils.dpToPx(30);
						itemHeight = layoutParams.height;
						layoutParams.width = (int) ((layoutParams.height - extraHeight) / 1.333f);
					}
				}
			} else {
				layoutParams.width = (int) (isInGridMode() ? itemWidth / 2 : itemWidth / 1.5f);
				layoutParams.height = (int) (layoutParams.width * 1.333f) + extraHeight - (isInGridMode() ? spacing * 2 : 0);
				itemHeight = layoutParams.height;
			}
			view.setLayoutParams(layoutParams);
			return new IssueViewHolder(this, view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindIssue((IssueViewHolder) holder, position);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public void bindIssue(IssueViewHolder holder, int position) {
			// Positions at or past the end of the list are left unbound.
			if (position < issues.size()) {
				// The magazine comes from response's magazine list, matched by the issue's
				// magazineId.
				MagazineObject magazine = response.getMagazineById(issues.get(position).magazineId);
				holder.bind(issues.get(position), magazine);
			}
		}

		@Override
		public void onItemClick(RecyclerView.ViewHolder holder) {
			openIssue((IssueViewHolder) holder);
		}

		@Override
		public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
			return handleLongItemClick((IssueViewHolder) holder);
		}

		public void openIssue(IssueViewHolder holder) {
			// The position is read from the RecyclerView at click time, so it stays correct after
			// removals. An unbound holder (−1) or an out-of-range position does nothing.
			int pos = recyclerView.getChildAdapterPosition(holder.itemView);
			if (pos < 0 || pos >= issues.size()) return;
			IssueObject issue = issues.get(pos);
			if (issue != null) {
				Intent intent = new Intent(getContext(), ReaderActivity.class);
				// The issue reaches ReaderActivity as a Gson JSON string in the "issue" extra.
				String json = new Gson().toJson(issue);
				intent.putExtra("issue", json);
				getContext().startActivity(intent);
			}
		}

		/**
		 * Обработка долгого нажатия
		 *
		 * @param holder холдер
		 */
		public boolean handleLongItemClick(IssueViewHolder holder) {
			// A long press opens the issue just like a tap, and returns false, so the event is
			// reported as not consumed.
			openIssue(holder);
			return false;
		}

		@Override
		public int getItemCount() {
			// Returns 0 while issues has not been assigned yet.
			return issues != null ? issues.size() : 0;
		}
	}

	public class IssueViewHolder extends RecyclerView.ViewHolder {
		public final TextView magazineNameView;
		public final TextView dateNumberView;
		public final ImageProgressView coverView;

		public IssueViewHolder(final ClickableRecyclerAdapter adapter, View itemView) {
			super(itemView);
			magazineNameView = (TextView) itemView.findViewById(R.id.magazin_name_text_view);
			dateNumberView = (TextView) itemView.findViewById(R.id.date_and_number_text_view);
			coverView = (ImageProgressView) itemView.findViewById(R.id.issue_cover_view);
			// Each holder wires its own taps. The cover tap goes through the adapter's onItemClick
			// and therefore opens the issue.
			itemView.findViewById(R.id.delete_button).setOnClickListener(this::onDeleteClicked);
			coverView.setOnClickListener(v -> onCoverClicked(adapter, v));
		}

		public final void onCoverClicked(ClickableRecyclerAdapter adapter, View v) {
			adapter.onItemClick(this);
		}

		private void onDeleteClicked(View v) {
			if (deletionListener != null) {
				// This only reports the issue to the listener and does not remove it from the
				// list. It does nothing when there is no listener or the holder has no valid
				// position.
				int pos = getAdapterPosition();
				if (pos < 0 || pos >= issues.size()) return;
				deletionListener.onItemDeletion(issues.get(pos));
			}
		}

		public void bind(IssueObject issue, MagazineObject magazine) {
			coverView.setImageURI(issue.getLargeImageUrl());
			magazineNameView.setText(magazine.name);
			dateNumberView.setText(issue.getShortNumAndDate(magazine));
		}
	}

	public interface ItemDeletionListener {
		void onItemDeletion(IssueObject issueObject);
	}
}
