/*
 * Runs the first-launch flow as a view pager. It shows either a tutorial of image pages ending in
 * a login page, or only the login page once the tutorial flag is stored in preferences.
 * onViewCreated puts the page set and circle count into static fields, then attaches the adapter,
 * builds the indicator circles and listens for page changes. The adapter and the page fragments
 * read those static fields, so the fields must be set before the adapter is attached.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class WelcomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	public static final String TUTORIAL_SHOWN = "tutorialShown";
	@BindView(R.id.circles)
	LinearLayout mCirclesLayout;
	@BindView(R.id.pager)
	ViewPager mPager;
	public ScreenSlidePagerAdapter pagerAdapter;


	public abstract static class Page {

		public abstract Fragment createFragment(int position);
	}

	/**
	 * Five image pages followed by a login page, which sits at index pageCount once onViewCreated
	 * sets pageCount to length - 1.
	 */
	public static Page[] tutorialPages = new Page[]{new ImagePage(R.drawable.tutorial1),
			new ImagePage(R.drawable.tutorial2),
			new ImagePage(R.drawable.tutorial3),
			new ImagePage(R.drawable.tutorial4),
			new ImagePage(R.drawable.tutorial6),
			new LoginPage(false, true)};
	public static final Page[] loginPages = new Page[]{new LoginPage(false, true)};

	public static Page[] activePages;

	public static Page[] getActivePages() {
		return activePages;
	}

	public static int getPageCount() {
		return pageCount;
	}

	/**
	 * Number of indicator circles, which is also the login page's index: 5 in tutorial mode and 0
	 * in login-only mode.
	 */
	public static int pageCount = tutorialPages.length;
	/**
	 * Previous page index, compared with the new one to tell a step onto or off the login page
	 * from a direct jump.
	 */
	public int currentPage;

	private void addCircles() {
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 2 dp to pixels by adding 0.5 and truncating, e.g. density 1.5 gives 3.5, which
		// becomes 3 px.
		final int dp2 = (int) (2 * scale + 0.5f);

		for (int i = 0; i < pageCount; i++) {
			ImageView circle = new ImageView(getActivity());
			circle.setImageResource(R.drawable.circle_white_empty);
			circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			circle.setAdjustViewBounds(true);
			circle.setPadding(dp2, 0, dp2, 0);
			mCirclesLayout.addView(circle);
		}
		updateCircles(mPager.getCurrentItem());
	}

	public static WelcomeFragment fromActivity(FragmentActivity activity) {
		// Assumes a WelcomeFragment is hosted in fragments_layout; any other fragment there makes
		// the cast fail.
		return (WelcomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
	}

	private void updateCircles(final int currentPage) {

		try {

			// Stepping from the last image page to the login page fades the circles out over 200
			// ms, and stepping back fades them in. Any other arrival on the login page hides them
			// at once, as with showLastPage or the login-only start where pageCount is 0.
			if (this.currentPage == pageCount - 1 && currentPage == pageCount) {
				mCirclesLayout.animate().setDuration(200).alpha(0.0f).start();
			} else if (this.currentPage == pageCount && currentPage == pageCount - 1) {
				mCirclesLayout.animate().setDuration(200).alpha(1.0f).start();
			} else if (currentPage == pageCount) {
				mCirclesLayout.setAlpha(0.0f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On the login page the circles are left unchanged, since no circle has that index.
		if (currentPage < pageCount) {
			for (int i = 0; i < pageCount; i++) {
				ImageView circle = (ImageView) mCirclesLayout.getChildAt(i);
				if (i == currentPage) {
					circle.setImageResource(R.drawable.circle_white_solid);
				} else {
					circle.setImageResource(R.drawable.circle_white_empty);
				}
			}
		}
		this.currentPage = currentPage;
	}

	public void showLastPage() {
		// pageCount equals the login page's index, so this skips any remaining image pages.
		mPager.setCurrentItem(pageCount);
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_welcome;
	}

	public static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return getActivePages().length;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no fragment state of its own.
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			return getActivePages()[position].createFragment(position);
		}
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		updateCircles(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public static class LoginPage extends Page {
		public final boolean register;
		public final boolean autoLogin;

		public LoginFragment loginFragment = null;

		public LoginPage(boolean register, boolean autoLogin) {
			this.register = register;
			this.autoLogin = autoLogin;
		}

		@Override
		public Fragment createFragment(int position) {
			loginFragment = new LoginFragment();
			Bundle args = new Bundle();
			args.putBoolean("autologin", autoLogin);

			loginFragment.setArguments(args);
			loginFragment.setIsRegister(register);


			return loginFragment;
		}
	}

	public static class ImagePage extends Page {
		public final int imageRes;

		public ImagePage(int imageRes) {
			this.imageRes = imageRes;
		}

		@Override
		public Fragment createFragment(int position) {
			Fragment fragment = new PageFragment();
			Bundle args = new Bundle();
			// Only the position is stored, and PageFragment uses it to look up the image in the
			// active page set.
			args.putInt("page", position);
			fragment.setArguments(args);
			return fragment;
		}

	}

	public static class PageFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_welcome_part_page, container, false);
		}

		@Override
		public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
			try {
				Bundle arguments = this.getArguments();
				int page = arguments.getInt("page");

				// The cast assumes the position holds an image page; otherwise the exception is
				// caught below and logged.
				ImagePage imagePage = (ImagePage) getActivePages()[page];
				ImageView imageView = view.findViewById(R.id.bg);
				imageView.setImageResource(imagePage.imageRes);

				// Only the last image page shows the next button, which jumps to the login page.
				if (page == getPageCount() - 1) {
					View nextButton = view.findViewById(R.id.next_button);
					nextButton.setVisibility(View.VISIBLE);
					nextButton.setOnClickListener(this::onNextClicked);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}
		}

		private void onNextClicked(View v) {
			WelcomeFragment.fromActivity(getActivity()).showLastPage();
		}

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When the flag is stored, only the login page is shown and no circles are built;
		// otherwise the presentation screen is reported to analytics.
		boolean used = SharedPreferencesAPI.getBoolean(TUTORIAL_SHOWN);

		if (used) {
			activePages = loginPages;
			pageCount = 0;
		} else {
			BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_welcomepresentationscreen);
			activePages = tutorialPages;
			pageCount = tutorialPages.length - 1;
		}

		pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(pagerAdapter);
		addCircles();
		mPager.addOnPageChangeListener(this);

		SharedPreferencesAPI.getBoolean(MainFragment.EXPIRE_MESSAGE_SHOW);
	}
}
