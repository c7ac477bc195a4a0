// Stands for the TextDrawable library's TextDrawable: a letter drawn on a coloured shape.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The text paint keeps the default typeface, while the library's builder defaults to
     * sans-serif-light.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final boolean round;
    private final int width;
    private final int height;

    private TextDrawable(Builder builder, String text, int color) {
        this.text = builder.toUpperCase ? text.toUpperCase() : text;
        this.round = builder.round;
        this.width = builder.width;
        this.height = builder.height;
        shapePaint.setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (round) {
            canvas.drawOval(new RectF(r), shapePaint);
        } else {
            canvas.drawRect(r, shapePaint);
        }
        // Text half as high as the shorter side, centred on the shape.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int textColor = android.graphics.Color.WHITE;
        private boolean toUpperCase;
        private boolean round;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder round() {
            this.round = true;
            return this;
        }

        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
