package ru.fensazo.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;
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
        return TextDrawable.builder()
                .beginConfig().width(AndroidUtils.dpToPx(32)).height(AndroidUtils.dpToPx(32)).textColor(Color.WHITE).toUpperCase().endConfig()
                .round().build(text.isEmpty() ? "?" : text.substring(0, 1), ContextCompat.getColor(context, R.color.button_green));
    }
}
