/*
 * Lays out the tabs in a row and paints the selection bar in onDraw; setSelectedTab records the
 * position and invalidates, so the next onDraw moves the bar to that child's span.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import ru.fensazo.android.R;

/**
 * The row of tabs of SlidingTabLayout; draws a 3 dp bar in the active tab colour under the
 * selected tab.
 */
public class SlidingTabStrip extends LinearLayout {
    public final Paint indicatorPaint = new Paint();
    public final int indicatorHeight;
    public int selectedPosition;

    public SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false);
        // 3 dp in pixels, truncated: density 2 gives 6 px, density 1.5 gives 4.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.tab_text_color_active));
    }

    public void setSelectedTab(int position) {
        selectedPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A position with no child, such as a negative one or one past the last tab, gives null
        // and no bar.
        View selected = getChildAt(selectedPosition);
        if (selected != null) {
            canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight, selected.getRight(), getHeight(), indicatorPaint);
        }
    }
}
