/*
 * Vertical overlay layout that stacks text labels and draws thin L-shaped lines from each label to
 * a target view elsewhere in the window. addNode and addCustomNode add a label child and record a
 * ConnectorNode or LabelConnector in nodes. dispatchDraw then draws the children first and every
 * recorded connector on top of them. Each connector re-measures its end points from window
 * positions on every draw, so the lines follow targets that move. addBigText adds a label with no
 * connector that fills the leftover height.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.fensazo.android.util.AndroidUtils;

/**
 * Overlay to draw lines and text pointing on special things.
 */
public class TutorialView extends LinearLayout {
    /**
     * Gap in pixels between a label's right edge and the start of its line. lineOutset is
     * negative, so the line ends 10dp above the target's bottom edge rather than below it.
     */
    public static final int lineInset = AndroidUtils.dpToPx(10);
    public static final int lineOutset = -AndroidUtils.dpToPx(10);

    public interface LabelFactory {
        TextView newLabel(Context context);
    }
    static public LabelFactory defaultLabelFactory = AppCompatTextView::new;

    public LabelFactory labelFactory;

    public Paint hairlinePaint = new Paint();

    public final void setVerticalOrientation() { setOrientation(VERTICAL); }

    public final TextView createLabel() {
        // With no factory set, labels are plain AppCompatTextView instances made by the shared
        // default.
        LabelFactory factory = (labelFactory == null) ? defaultLabelFactory : labelFactory;
        return factory.newLabel(getContext());
    }

    public void addCustomNode(@StringRes int labelTextId, View target) {
        AndroidUtils.require(target, "target view cannot be null");

        TextView label = createLabel();
        label.setText(getContext().getString(labelTextId));
        // The label spans the full width with centered text, which LabelConnector relies on when
        // it works out where the text actually ends.
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER);
        addView(label);

        nodes.add(new LabelConnector(label, target));
        invalidate();
    }

    /**
     * Draws a horizontal segment at the start point's height, then a vertical one to the end
     * point. measure rewrites all four coordinates on each draw.
     */
    public class ConnectorNode {
        public final View fromView;
        public final View toView;
        public int startX;
        public int startY;
        public int endX;
        public int endY;

        public ConnectorNode(View fromView, View toView) {
            this.fromView = fromView;
            this.toView = toView;
        }

        public void draw(Canvas canvas) {
            measure();
            drawConnector(canvas);
        }

        public void drawConnector(Canvas canvas) {
            canvas.drawLine(startX, startY, endX, startY, hairlinePaint);
            canvas.drawLine(endX, startY, endX, endY, hairlinePaint);
        }

        public void measure() {
            // This overlay's window position is subtracted from both views' positions, turning
            // them into the canvas coordinates dispatchDraw draws in. For example, a target at
            // window x 300 inside an overlay at window x 100 gives x 200.
            int[] windowPos = new int[2];
            getLocationInWindow(windowPos);

            int[] coords = new int[2];
            fromView.getLocationInWindow(coords);
            coords[0] -= windowPos[0]; coords[1] -= windowPos[1];
            // The start point sits just right of the source view at its vertical middle; the end
            // point sits at the target's horizontal center, near its bottom.
            startX = coords[0] + fromView.getWidth() + lineInset;
            startY = coords[1] + fromView.getHeight() / 2;

            toView.getLocationInWindow(coords);
            coords[0] -= windowPos[0]; coords[1] -= windowPos[1];
            endX = coords[0] + toView.getWidth() / 2;
            endY = coords[1] + toView.getHeight() + lineOutset;
        }
    }

    public class LabelConnector extends ConnectorNode {
        /* Draws a short elbow next to the label text and a vertical line down
         * the label's height, then the regular connector to the target.
         */
        public LabelConnector(View fromView, View toView) { super(fromView, toView); }

        @Override
        public void draw(Canvas canvas) {
            measure();

            Rect cap = new Rect();
            TextView textView = (TextView) fromView;
            textView.getPaint().getTextBounds(
                    textView.getText().toString(), 0, textView.getText().length(), cap);
            // Moves the start from the label's right edge to just right of the centered text. For
            // a 1000px wide label with 400px of text, delta is 600 and startX moves 300 left, to
            // 700 plus the inset from the label's left.
            int delta = fromView.getWidth() - cap.width();
            startX -= delta / 2;

            // MULTILINE CONNECTOR
            int elbowSize = lineInset / 2;
            canvas.drawLine(startX, startY, startX + elbowSize, startY, hairlinePaint);
            startX += elbowSize;
            // Extends the vertical segment a full label height down from the label's middle, so
            // the horizontal run passes half a label height below the label.
            int labelBottom = startY + fromView.getHeight();
            canvas.drawLine(startX, startY, startX, labelBottom, hairlinePaint);
            startY = labelBottom;
            // Moves the end from near the target's bottom to 10dp above its top. Because measure
            // resets every coordinate on the next draw, these changes do not accumulate.
            endY -= toView.getHeight();
            drawConnector(canvas);
        }
    }

    public TextView addNode(CharSequence labelText, View target) {
        TextView label = createLabel();
        label.setText(labelText);
        // Unlike addCustomNode, this label only wraps its text, and its line starts from the
        // label's own right edge.
        label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label);

        ConnectorNode newNode = new ConnectorNode(label, target);
        nodes.add(newNode);
        invalidate();
        return label;
    }

    public TextView addNode(@StringRes int labelTextId, View target) {
        AndroidUtils.require(target, "target view cannot be null");
        return addNode(getContext().getString(labelTextId), target);
    }

    public void addBigText(@StringRes int labelTextId) {
        // Zero height with weight 1 makes this text take whatever vertical space the other
        // children leave; the size 24 is in sp.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1);

        TextView text = createLabel();
        text.setText(getContext().getString(labelTextId));
        text.setTextSize(24);
        text.setLayoutParams(layoutParams);
        text.setGravity(Gravity.CENTER);

        addView(text);
    }

    public List nodes = new ArrayList<ConnectorNode>();

    public TutorialView(Context context) {
        super(context);

        setVerticalOrientation();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVerticalOrientation();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setVerticalOrientation();
    }
    @TargetApi(21)
    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setVerticalOrientation();
    }

    public void setLabelFactory(LabelFactory newLabelFactory) { labelFactory = newLabelFactory; }
    public void setHairlineColor(@ColorInt int color) {
        hairlinePaint.setColor(color);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the connector lines land on top of the labels.
        super.dispatchDraw(canvas);

        Iterator<ConnectorNode> iter = nodes.iterator();
        while (iter.hasNext()) {
            ConnectorNode node = iter.next();
            node.draw(canvas);
        }
    }
}
