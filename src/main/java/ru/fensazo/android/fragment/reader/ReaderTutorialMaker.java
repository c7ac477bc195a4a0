/*
 * Builds a tutorial overlay for the reader screen when run and removes it on tap. It creates a
 * TutorialView whose top padding is one and a half toolbar heights. It adds labelled nodes for the
 * article-mode view, the tts view, the first three toolbar menu items, a text block and the
 * magazine preview, then attaches it to the parent of anchorView. Tapping the overlay detaches it
 * and runs onDismiss.
 */
package ru.fensazo.android.fragment.reader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.TutorialView;

/**
 * run reads the toolbar height and children, so the padding and menu nodes come out as intended
 * only once the toolbar has been laid out; before layout the height is 0.
 */
final class ReaderTutorialMaker implements Runnable {

    public final Activity activity;
    public final View articleModeView;
    public final View ttsView;
    public final View anchorView;
    public final Toolbar toolbar;
    public final Runnable onDismiss;
    public final View magazinePreviewView;

    public ReaderTutorialMaker(Activity activity, View anchorView, Toolbar toolbar, View articleModeView, View ttsView, View magPreviewView,
                               Runnable onDismiss) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.toolbar = toolbar;
        this.articleModeView = articleModeView;
        this.ttsView = ttsView;
        this.magazinePreviewView = magPreviewView;
        this.onDismiss = onDismiss;
    }

    @Override
    public void run() {
        final String fontFamilyAvenir = activity.getString(R.string.font_avenir_next);
        final int dp8 = AndroidUtils.dpToPx(8);
        // Every label the TutorialView creates gets this font and 8dp padding.
        TutorialView.LabelFactory labelFactory = c -> createLabel(fontFamilyAvenir, dp8, c);

        int padding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        final int hairlineColor = ContextCompat.getColor(activity, R.color.brighter);
        TutorialView tutorialView = new TutorialView(activity);
        // Top padding is 1.5 toolbar heights: a 112px toolbar gives 168px.
        tutorialView.setPadding(padding, (int) (toolbar.getHeight() * 1.5), padding, 0);
        tutorialView.setHairlineColor(hairlineColor);
        tutorialView.setLabelFactory(labelFactory);
        ActionMenuView actionMenuView = null;
        // The first ActionMenuView child holds the menu items; labels are tied to its children 0,
        // 1 and 2 by position, so reordering the menu changes which item each label marks.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ActionMenuView) {
                actionMenuView = (ActionMenuView) v;
                break;
            }
        }
        tutorialView.addNode(R.string.article_mode, articleModeView);
        tutorialView.addNode(R.string.tts, ttsView);
        // Without a menu the three menu nodes are skipped and the rest of the tutorial still
        // shows.
        if (actionMenuView == null) {
            Log.wtf("ReaderController", "menu is null O_o");
        } else {
            tutorialView.addNode(R.string.favourite, actionMenuView.getChildAt(0));
            tutorialView.addNode(R.string.bookmark, actionMenuView.getChildAt(1));
            tutorialView.addNode(R.string.table_of_contents, actionMenuView.getChildAt(2));
        }
        tutorialView.addBigText(R.string.reader_tutorial_text);
        tutorialView.addCustomNode(R.string.magazine_predprosmotr, magazinePreviewView);
        // Filler 192 pixels high, not dp, closes the overlay.
        View filler = new View(activity);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 192);
        filler.setLayoutParams(layoutParams);
        tutorialView.addView(filler);
        // With no anchor the overlay is built but never attached, so onDismiss never runs.
        if (anchorView != null) {
            tutorialView.setOnClickListener(this::onOverlayTapped);
            try {
                ((ViewGroup) anchorView.getParent()).addView(tutorialView);
            } catch (Exception e) {
                Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
        }
    }

    /**
     * setTextSize with a bare float uses sp, so labels are 18sp with equal padding on all sides.
     */
    public static TextView createLabel(String fontFamily, int padding, Context context) {
        CustomTextView customTextView = new CustomTextView(context);
        customTextView.setCustomFont(context, fontFamily, 0);
        customTextView.setTextSize(18F);
        int p = padding;
        customTextView.setPadding(p, p, p, p);
        return customTextView;
    }

    /**
     * Removes the overlay from its parent, then notifies the owner; a null view is ignored.
     */
    public final void onOverlayTapped(View tutorialOverlay) {
        if (tutorialOverlay != null) {
            ((ViewGroup) tutorialOverlay.getParent()).removeView(tutorialOverlay);
            onDismiss.run();
        }
    }
}
