package ru.fensazo.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.fensazo.android.R;

/**
 * Glide loading of remote icons, and a letter avatar for when there is none.
 */
public class ImageUtils {

    /**
     * Loads url into target. The listener hears about the load by url: its resource is the url
     * and its target is null. Its return value is handed back to Glide, so false lets Glide update
     * the view itself.
     */
    public static void loadImage(Context context, String url, ImageView target, int placeholderResId, final RequestListener<String> listener) {
        Glide.with(context)
                .load(url)
                .placeholder(placeholderResId)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> t, boolean isFirstResource) {
                        return listener.onLoadFailed(e, model, null, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> t, DataSource dataSource, boolean isFirstResource) {
                        return listener.onResourceReady(url, model, null, dataSource, isFirstResource);
                    }
                })
                .into(target);
    }

    /**
     * Letter avatar: a 32dp circle in the app's green with the first character of text,
     * uppercased, in white; "?" for an empty text.
     */
    public static Drawable getTextDrawable(String text, Context context) {
        final String letter = text.isEmpty() ? "?" : text.substring(0, 1).toUpperCase();
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                super.onDraw(shape, canvas, paint);
                Rect bounds = getBounds();
                textPaint.setTextSize(bounds.height() / 2f);
                // The canvas starts at the bounds' corner; the baseline goes half the text height
                // below the centre.
                canvas.drawText(letter, bounds.width() / 2f, (bounds.height() - textPaint.descent() - textPaint.ascent()) / 2, textPaint);
            }
        };
        drawable.getPaint().setColor(ContextCompat.getColor(context, R.color.button_green));
        drawable.setIntrinsicWidth(AndroidUtils.dpToPx(32));
        drawable.setIntrinsicHeight(AndroidUtils.dpToPx(32));
        return drawable;
    }
}
