/*
 * Static helpers that show a one-button alert about subscribing, with the message picked from the
 * profile status and from whether the issue was bought. The three open methods only fix the flags
 * passed to showSubscribeDialog. That method does nothing for a null context and sends users with
 * skipAuth set to the login dialog instead.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.object.FensazoProfileObject;

public final class SubscribeButtonLayout {
    public static void openArticleSubscribeDialog(Context context) {
        showSubscribeDialog(context, true, false);
    }

    public static void openMagazineSubscribeDialog(Context context) {
        showSubscribeDialog(context, false, false);
    }

    public static void openMagazineSubscribeDialog(Context context, boolean paid) {
        showSubscribeDialog(context, false, paid);
    }

    /**
     * Used as the OK listener by method reference; it is empty because an AlertDialog button
     * dismisses the dialog by itself.
     */
    public static void onDialogButtonClick(DialogInterface dialog, int which) {
        // nothing to do, the dialog closes itself
    }

    public static void showSubscribeDialog(Context context, boolean showArticlesRestrictions,
                                           boolean purchasedIssue) {
        if (context == null) {
            return;
        }
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(context);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LightAlertDialogStyle);
        int messageId;

        // The order of checks matters: status 4 is tested first, so it wins even when
        // purchasedIssue is true, while status 0 with purchasedIssue true still gets the premium
        // text because the second branch comes before the third.
        if (FensazoProfileObject.getStatus().intValue() == 4) {
            messageId = R.string.subscribed_try_and_buy;
        } else if (FensazoProfileObject.getStatus().intValue() == 1 || purchasedIssue) {
            messageId = R.string.subscribe_premium_dialog_text;
        } else if (FensazoProfileObject.getStatus().intValue() == 0) {
            messageId = R.string.subscribe_dialog_text;
        } else {
            messageId = R.string.subscribed_no_charge;
        }

        AlertDialog dialog = builder
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, SubscribeButtonLayout::onDialogButtonClick)
                .show();
        // The message view is looked up only after show(), since the dialog builds its content
        // views when it is first shown.
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }


}
