/*
 * Shows an audiobook screen that embeds a JW Player view in the activity's container and drives
 * playback through a bound MediaPlaybackService. onViewCreated sets up the toolbar and replaces
 * any earlier player view with a fresh one at half the screen height. It then binds the service,
 * whose connection callback hands that player to the service, and only after that starts the
 * controller. Menu, stop and save-state events go to AudioBookController, while pause, resume and
 * destroy are forwarded to the player view. The nested holders and layout manager serve the
 * horizontal preview strip that setupPreviews installs.
 */
package ru.fensazo.android.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.configuration.Skin;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.reader.BookmarkedImageView;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.ImageProgressView;

public final class AudioBookFragment extends BaseFragment implements VideoPlayerEvents.OnFullscreenListener {

	/**
	 * Weakly held so that the cached fragment can still be garbage collected; newInstance hands
	 * back that fragment while it is reachable and otherwise creates and caches a new one.
	 */
	public static WeakReference<AudioBookFragment> instance = null;
	public static Fragment newInstance() {
		if (instance != null) {
			final Fragment fragment = instance.get();
			if (fragment != null) {
				return fragment;
			}
		}
		final AudioBookFragment created = new AudioBookFragment();
		instance = new WeakReference<>(created);
		return created;
	}

	@BindView(R.id.toolbar) Toolbar toolbar;

	@Override public int getFragmentLayout() {
		return R.layout.audiobook_fragment;
	}

	/**
	 * Created together with the fragment, so it exists before any lifecycle callback forwards to
	 * it.
	 */
	public final AudioBookController controller = new AudioBookController(this);
	public JWPlayerView playerView;
	public FrameLayout containerLayout;
	public JWPlayerView getmPlayerView() {
		return playerView;
	}

	public void setmPlayerView(JWPlayerView playerView) {
		this.playerView = playerView;
	}

	public BaseActivity baseActivity;

	public MenuItem favorite;
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.reader, menu);
	}

	/**
	 * The controller gets the first chance to handle an item; home goes back through the activity,
	 * and the table of contents item is consumed with no action here.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		if (controller.onOptionsItemSelected(item)) { return true; }
		switch (item.getItemId()) {
			case android.R.id.home: {
				getActivity().onBackPressed();
				return true;
			}
			case R.id.table_of_contents: {
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/** {@inheritDoc} */
	@Override public void onStop() {
		super.onStop();
		controller.onStop();
	}

	/** {@inheritDoc} */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		controller.onSaveInstanceState(savedInstanceState);
	}

	@BindView(R.id.drawer_layout)	SlidingUpPanelLayout bottomToolbarLayout;
	@BindView(R.id.bottom_drawer) View bottomToolbarPanel;
	@BindView(R.id.previews) RecyclerView previews;

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_audiobookscreen);

		baseActivity = getBaseActivity();
		baseActivity.setSupportActionBar(toolbar);
		final ActionBar actionBar = baseActivity.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setShowHideAnimationEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		Drawable upIcon = getResources().getDrawable(R.drawable.ic_back);
		upIcon.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
		actionBar.setHomeAsUpIndicator(upIcon);

		getBaseActivity().setToolbarTitle("");

		// A player view is still held in this field when the view is recreated but the fragment is
		// not; the old player is unbound from the service and destroyed before its replacement is
		// made.
		if (getmPlayerView() != null) {
			unbindPlaybackService();
			getmPlayerView().onDestroy();
		}
		PlayerConfig playerConfig = new PlayerConfig.Builder().build();
		setmPlayerView(new JWPlayerView(getBaseActivity(), playerConfig));
		getmPlayerView().addOnFullscreenListener(this);
		getmPlayerView().setFullscreen(false, false);
		getmPlayerView().setFullscreenHandler(new NoOpFullscreenHandler());
		getmPlayerView().setSkin(Skin.ROUNDSTER);

		DisplayMetrics metrics = new DisplayMetrics();
		getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		containerLayout = getBaseActivity().findViewById(R.id.container);
		// The container is looked up in the activity, not in this fragment's view. The player
		// takes the full width and half the display height, e.g. 960 pixels on a 1920-pixel-tall
		// screen.
		containerLayout.addView(getmPlayerView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels/2));

		// Binding comes after the new player view is stored because onServiceConnected reads
		// getmPlayerView to hand the player to the service.
		bindPlaybackService();
		controller.onStart();
	}

	public void setupPreviews(RecyclerView.Adapter adapter) {
		if (previews != null) {
			// A speed factor of 3 triples the time per pixel of smooth scrolls, so previews scroll
			// at a third of the default speed; nothing is set up if the previews view has not been
			// bound.
			previews.setLayoutManager(new VariableScrollSpeedLinearLayoutManager(getActivity(), 3f, LinearLayoutManager.HORIZONTAL, false));
			previews.setAdapter(adapter);
		}
	}

	public static class ArticleViewHolder extends RecyclerView.ViewHolder {

		public final ImageProgressView imageView;
		public final TextView titleView;

		public ArticleViewHolder(final ClickableRecyclerAdapter adapter, final View itemView) {
			super(itemView);
			imageView = ButterKnife.findById(itemView, R.id.image);
			titleView = ButterKnife.findById(itemView, R.id.text);
			itemView.setOnClickListener(view -> dispatchItemClick(adapter, view));
		}

		private void dispatchItemClick(final ClickableRecyclerAdapter adapter, final View view) {
			adapter.onItemClick(this);
		}

		/**
		 * A null image list, an empty list or a null first entry lands in the catch and clears the
		 * picture; the title is set afterwards either way.
		 */
		public void bind(final ArticleObject article) {
			try {
				imageView.setImageURI(article.image.get(0).url);
			}
			catch (NullPointerException | IndexOutOfBoundsException ignore) {
				imageView.setImageBitmap(null);
			}

			titleView.setText(article.title);
		}
	}

	/**
	 * Expects its item view to be a BookmarkedImageView, since bindImage and unbind cast itemView
	 * to that type and would throw otherwise.
	 */
	public class BookmarkViewHolder extends RecyclerView.ViewHolder {

		public BookmarkViewHolder(final ClickableRecyclerAdapter adapter, final View itemView) {
			super(itemView);
			itemView.setOnClickListener(view -> dispatchItemClick(adapter, view));
		}

		private void dispatchItemClick(final ClickableRecyclerAdapter adapter, final View view) {
			adapter.onItemClick(this);
		}

		public void bindImage(final String url, final boolean bookmarked) {
			final BookmarkedImageView imageView = (BookmarkedImageView) itemView;
			imageView.setImageURI(url);
			imageView.setBookmarked(bookmarked);
		}

		public void setActive(final boolean flag) {
			itemView.setActivated(flag);
		}

		/**
		 * Clears the activated state and the picture so a recycled holder keeps nothing from its
		 * previous item.
		 */
		public void unbind() {
			itemView.setActivated(false);
			((BookmarkedImageView) itemView).setImageURI("");
			((BookmarkedImageView) itemView).setImageDrawable(null);
		}
	}

	//=== SERVICE

	public boolean serviceBound;

	/**
	 * Filled in by onServiceConnected and cleared by onServiceDisconnected, so it is null until
	 * the connection has been made.
	 */
	public MediaPlaybackService playbackService;

	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			playbackService = ((MediaPlaybackService.MediaPlaybackServiceBinder) service).getService();
			playbackService.setActivePlayer(getmPlayerView());
		}

		@Override public void onServiceDisconnected(ComponentName arg0) {
			playbackService = null;
		}
	};

	/**
	 * serviceBound is set as soon as the bind is requested, before the connection callback
	 * arrives; unbindPlaybackService checks it to skip the call when nothing was bound, since
	 * unbinding a connection that is not registered throws.
	 */
	public final void bindPlaybackService() {
		getBaseActivity().bindService(new Intent(getBaseActivity(), MediaPlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	public final void unbindPlaybackService() {
		if (serviceBound) {
			getBaseActivity().unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	//== LIFECYCLE

	/** {@inheritDoc} */
	@Override public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The player sits in the activity's container rather than in this fragment's view, so it has
	 * to be removed here or it would stay attached to the activity layout after the view is gone.
	 */
	@Override public void onDestroyView() {
		containerLayout.removeView(getmPlayerView());
		super.onDestroyView();
	}

	/**
	 * Unbinds from the service before destroying the player; the player view must be non-null
	 * here, which holds once onViewCreated has run.
	 */
	@Override public void onDestroy() {
		unbindPlaybackService();
		getmPlayerView().onDestroy();
		super.onDestroy();
	}

	@Override public void onPause() {
		// Background audio is switched on before the view is paused. Any exception from the
		// player's onPause is logged and swallowed so that super.onPause still runs.
		getmPlayerView().setBackgroundAudio(true);
		try {
			getmPlayerView().onPause();
		} catch (Exception e) {
			Debug.error(e.toString());
		}
		super.onPause();
	}

	@Override public void onResume() {
		getmPlayerView().onResume();
		super.onResume();
	}

	/**
	 * Hides the action bar while the player is fullscreen and shows it again afterwards.
	 */
	@Override
	public void onFullscreen(boolean fullscreen) {
		if (fullscreen) {
			getBaseActivity().getSupportActionBar().hide();
		} else {
			getBaseActivity().getSupportActionBar().show();
		}
	}

	/**
	 * FullscreenHandler implementation that ignores all requests.
	 */
	public class NoOpFullscreenHandler implements FullscreenHandler {

		public void onFullscreenRequested() {
		}

		public void onFullscreenExitRequested() {
		}

		public void setUseFullscreenLayoutFlags(boolean value) {
		}

		public void updateLayoutParams(ViewGroup.LayoutParams value) {
		}

		public void onAllowRotationChanged(boolean value) {
		}

		public void onResume() {
		}

		public void onPause() {
		}

		public void onDestroy() {
		}
	}

	/**
	 * Smooth scrolls through this manager multiply LinearSmoothScroller's time per pixel by
	 * speedFactor, so values above 1 scroll slower and values below 1 scroll faster; scroll
	 * direction comes from the manager's own computeScrollVectorForPosition.
	 */
	public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager {
		public Context context;
		public final float speedFactor;

		public VariableScrollSpeedLinearLayoutManager(Context context, float speedFactor, int orientation, boolean reverseLayout){
			super(context, orientation, reverseLayout);
			this.context = context;
			this.speedFactor = speedFactor;
		}

		@Override
		public void scrollToPositionWithOffset(final int position, final int offset) {
			LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(this.context) {
				@Override
				public float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
					return super.calculateSpeedPerPixel(displayMetrics) * speedFactor;
				}

				@Override
				public PointF computeScrollVectorForPosition(int targetPosition) {
					return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
				}
			};

			// The offset is added to the position as a count of items and the move is animated:
			// position 4 with offset 2 smooth-scrolls to item 6.
			linearSmoothScroller.setTargetPosition(position+offset);
			startSmoothScroll(linearSmoothScroller);
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
				@Override
				public float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
					return super.calculateSpeedPerPixel(displayMetrics) * speedFactor;
				}

				@Override
				public PointF computeScrollVectorForPosition(int targetPosition) {
					return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
				}
			};

			linearSmoothScroller.setTargetPosition(position);
			startSmoothScroll(linearSmoothScroller);
		}
	}

}
