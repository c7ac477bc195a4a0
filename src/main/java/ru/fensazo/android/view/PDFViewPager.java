/*
 * A ViewPager for pages that contain PDFView children; a horizontal drag inside such a view
 * scrolls the PDF instead of turning the page. canScroll walks the touched view tree from the
 * topmost child down. For a PDFView under the touch point it calls canScrollPdfView, which
 * compares the zoomed page width and current x offset with the screen width. Touch interception is
 * left to ViewPager, and exceptions from its touch handling become an unhandled-event result.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.github.paperrose.pdfviewer.PDFView;

public class PDFViewPager extends ViewPager
{
    public PDFViewPager(Context context)
    {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns the default display's width in pixels, used as the visible width in
     * canScrollPdfView.
     */
    private int getSizeScreen()
    {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display       display = wm.getDefaultDisplay();
        Point         size    = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Screen 1080, page width 800 at zoom 2 gives 1600. With offset -200 and dx 30 the PDF can
     * scroll (1400 > 1081 and -200 < -1). With offset 0 and dx 30 it cannot, so the pager turns
     * the page. A page no wider than the screen can never scroll for a negative dx. Both
     * comparisons allow a 1-pixel margin.
     */
    public final boolean canScrollPdfView(PDFView v, int dx, int x)
    {
        float currentZoom = v.getZoom();
        float widthScreen = getSizeScreen();
        float widthPdfPageScaled = v.getOptimalPageWidth() * currentZoom;
        float pdfViewOffset = v.getCurrentXOffset();
        if (widthPdfPageScaled + pdfViewOffset > widthScreen + 1 || dx >= 0)
        {
            if (pdfViewOffset < -1 || dx <= 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        { return false; }
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        // Recurses into view groups; each child is tested with coordinates converted into its own
        // frame.
        if (v instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--)
            {
                final View child = group.getChildAt(i);
                // A child counts only if the touch point, shifted by the group's scroll, lies
                // inside its bounds. It then needs to be a PDFView with room to scroll, or a
                // subtree that can scroll.
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                    y + scrollY >= child.getTop() &&
                    y + scrollY < child.getBottom() &&
                    (((child instanceof PDFView) && canScrollPdfView((PDFView) child, dx, x)) ||
                     canScroll(child, true, dx,
                               x + scrollX - child.getLeft(), y + scrollY - child.getTop())))
                {
                    return true;
                }
            }
        }

        // Falls back to the view's own horizontal scroll check only when checkV is set. The sign
        // is flipped because dx is the drag distance, which runs opposite to the scroll direction.
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Every action, including down and move, goes straight to ViewPager's own interception.
        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                return super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // An exception thrown by ViewPager's touch handling is reported as an unconsumed event
        // instead of propagating.
        try
        {
            return super.onTouchEvent(ev);
        }
        catch (Exception e)
        {
            return
                    false;
        }
    }

    @Override
    public void setCurrentItem(int item)
    {
        // Logs each requested page index at error level before delegating.
        Log.e("setCurrentItem", Integer.toString(item));
        super.setCurrentItem(item);
    }
}
