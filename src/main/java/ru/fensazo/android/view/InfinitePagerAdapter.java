/*
 * Wraps a small set of real pages in a pager adapter that reports a large virtual page count, so a
 * ViewPager can be swiped far in either direction while each virtual position maps back to a real
 * page by modulo. Subclasses supply the real count, the layout for each real position and the
 * binding. instantiateItem inflates and binds a new view for every position it is asked for, and
 * destroyItem removes that view again.
 */
package ru.fensazo.android.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class InfinitePagerAdapter extends PagerAdapter
{
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    public int getActualPos(ViewPager pager)
    {
        return getActualPos(pager.getCurrentItem());
    }

    @Override
    public int getCount()
    {
        // With zero or one real page the real count is reported as is, so no wrapping takes place.
        int pagesCount = getActualCount();
        // A large virtual page count lets the pager scroll as if endless
        return pagesCount > 1 ? 10000 : pagesCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        int actualPos = position;
        int actualCount = getActualCount();
        if (actualCount > 0)
        {
            // Maps a virtual position to a real one: with 3 real pages, position 7 gives 7 % 3 =
            // 1. With no real pages the raw position is passed on unchanged.
            actualPos = position % actualCount;
        }
        View item = LayoutInflater.from(container.getContext()).inflate(getLayout(actualPos), null);
        try
        {
            bind(item, actualPos);
            container.addView(item);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return item;
    }

    public int getActualPos(int currentItem)
    {
        int actCount = getActualCount();
        // Avoids a modulo by zero when there are no real pages.
        if (actCount == 0)
        {
            return 0;
        }
        return currentItem % actCount;
    }

    public abstract void bind(View item, int actualPos);

    public abstract int getActualCount();

    @LayoutRes
    public abstract int getLayout(int position);
}
