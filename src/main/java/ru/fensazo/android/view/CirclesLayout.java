/*
 * Shows a row of dot indicators, one per page of a ViewPager adapter, with the current page drawn
 * solid and the rest hollow. setSource rebuilds the dots for an adapter and remembers it. As a
 * page-change listener, onPageSelected then maps the pager position to a dot index and redraws
 * every dot. For an InfinitePagerAdapter the dot count and the selected index come from its actual
 * count and actual position, not from the pager's own values.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.fensazo.android.R;

public class CirclesLayout extends LinearLayout implements ViewPager.OnPageChangeListener
{
    public PagerAdapter pagerAdapter;
    /**
     * Two dp in pixels, rounded; a field initializer runs after the LinearLayout constructor, so
     * getResources is usable here. Example: density 3.0 gives 2*3+0.5=6.5, cast down to 6 px.
     */
    public final int padding = getPadding();

    public CirclesLayout(Context context)
    {
        super(context);
        initialize();
    }

    public CirclesLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public CirclesLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(21)
    public CirclesLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize()
    {
        setOrientation(HORIZONTAL);

        setBackgroundResource(R.drawable.circles_background);
    }

    private int getPadding()
    {
        return (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Ignores indices outside the current children, leaving the dots unchanged. Casts each child
     * to ImageView, so only the dots added by setSource may be children.
     */
    private void setIndicator(int selected)
    {
        int childCount = getChildCount();

        if (selected >= 0 && selected < childCount)
            for (int i = 0; i < childCount; i++)
            {
                ImageView circleIndicator = (ImageView) getChildAt(i);

                if (i == selected)
                    circleIndicator.setImageResource(R.drawable.circle_black_solid);
                else
                    circleIndicator.setImageResource(R.drawable.circle_black_empty);
            }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2)
    {

    }

    @Override
    public void onPageSelected(int i)
    {
        // For an InfinitePagerAdapter the position goes through getActualPos, so it indexes the
        // dots built from getActualCount.
        setIndicator(pagerAdapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) pagerAdapter).getActualPos(i) : i);
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    public void setSource(PagerAdapter pagerAdapter)
    {
        // Clears the old dots first so repeated calls do not stack rows.
        removeAllViews();
        this.pagerAdapter = pagerAdapter;
        int circlesNumber = 0;

        if (pagerAdapter instanceof InfinitePagerAdapter)
            circlesNumber = ((InfinitePagerAdapter) pagerAdapter).getActualCount();
        else
            circlesNumber = pagerAdapter.getCount();

        for (int i = 0; i < circlesNumber; i++)
        {
            ImageView imageView = new ImageView(getContext());
            // The first dot starts solid, matching page 0, until onPageSelected reports another
            // page.
            imageView.setImageResource(i == 0 ? R.drawable.circle_black_solid : R.drawable.circle_black_empty);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            // Horizontal padding only, so neighbouring dots sit 2*padding apart.
            imageView.setPadding(padding, 0, padding, 0);
            addView(imageView);
        }
    }
}
