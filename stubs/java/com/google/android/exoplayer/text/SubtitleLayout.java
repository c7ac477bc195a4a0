/*
 * All cues are joined into one bottom-centred TextView text, while ExoPlayer paints each cue
 * itself.
 */
package com.google.android.exoplayer.text;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

// Stands for ExoPlayer 1.x's SubtitleLayout: shows the current cues, one a line, at the bottom.
public final class SubtitleLayout extends TextView {
    private int cueBackgroundColor = CaptionStyleCompat.DEFAULT.backgroundColor;

    public SubtitleLayout(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void setCues(List<Cue> cues) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Cue cue : cues) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(cue.text);
        }
        text.setSpan(new BackgroundColorSpan(cueBackgroundColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(text);
    }

    public void setStyle(CaptionStyleCompat style) {
        setTextColor(style.foregroundColor);
        // The window colour fills this whole view, while ExoPlayer fills only the window behind
        // the cues.
        setBackgroundColor(style.windowColor);
        cueBackgroundColor = style.backgroundColor;
        // Only the drop shadow edge is drawn; a radius of 0 draws none.
        setShadowLayer(style.edgeType == 2 ? 2 : 0, 2, 2, style.edgeColor);
        setTypeface(style.typeface);
    }

    public void setFixedTextSize(int unit, float size) {
        setTextSize(unit, size);
    }
}
