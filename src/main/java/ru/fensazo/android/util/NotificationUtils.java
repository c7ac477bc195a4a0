/*
 * Posts and cancels the app's system notifications through one shared instance created when the
 * class loads. Download notifications go through the six-argument createNotification, tagged with
 * the package name. There the progress code chooses the display: -1 is plain, -2 and -3 mean
 * resume or reload, and 0 or more shows a bar. A positive extProgress adds an action button whose
 * broadcast carries that value. The overloads that need a new id take it from lastId. Push
 * notifications go through the eleven-argument createNotification, which may first download a
 * picture asynchronously and posts with the push title as the tag.
 */
package ru.fensazo.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.PreloadActivity;

public class NotificationUtils {
    /**
     * These are the actions set on the button broadcast: RELOAD_ACTION when progress is -2 or -3,
     * and CANCEL_ACTION otherwise.
     */
    public static final String CANCEL_ACTION = "Cancel";
    public static final String RELOAD_ACTION = "Reload";
    public static final String REFRESH_ACTION = "Refresh";
    /**
     * These are the extra keys on that broadcast: the notification id, the extProgress value and
     * msgTag.
     */
    public static final String NOTIFICATION_ID = "NotificationID";
    public static final String NOTIFICATION_EXT_ID = "NotificationExtID";
    public static final String NOTIFICATION_MESSAGE = "NotificationMessage";

    /**
     * Static, and assigned in the constructor; the overloads that take a string resource resolve
     * it through this context.
     */
    protected static Context context;
    /**
     * Built during class initialisation, so BaseFensazoApp.getAppContext() must already return a
     * context when the class is first used; otherwise the constructor's getSystemService call
     * throws NullPointerException.
     */
    public static final NotificationUtils INSTANCE = new NotificationUtils();

    public static NotificationUtils getInstance() {
        return INSTANCE;
    }

    protected NotificationManager manager;
    /**
     * Holds the last id handed out; each allocating overload pre-increments it, so the first id is
     * 1.
     */
    protected int lastId = 0;

    /**
     * Holds the (id, package name) pairs registered by putNotification, which cancelAll cancels.
     * Pair equality compares both parts, so contains and remove match by value.
     */
    protected ArrayList<Pair<Integer, String>> notifications = new ArrayList<>();

    public NotificationUtils() {
        context = BaseFensazoApp.getAppContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public int createNotification(@StringRes int message) {
        return createNotification(context.getString(message));
    }

    public int createNotification(final String message) {
        // progress -1 and extProgress -1 give no bar and no button, just a plain notification
        // under a new id.
        createNotification(message, ++lastId, -1, null, -1, -1);
        return lastId;
    }

    public void createNotification(final String message, int id, final String msgTag, int extId, boolean isReloadButtonVisible) {
        // The flag maps to progress -2 (resume label) or -3 (reload label). extId is passed as
        // extProgress, so the button appears only when extId is positive. The push-id slot gets
        // -1, so the tap intent carries no push extras.
        createNotification(message, id, isReloadButtonVisible ? -2 : -3, msgTag, -1, extId);
    }

    public void createNotification(@StringRes int message, int id, final String msgTag, int extId, boolean isReloadButtonVisible) {
        createNotification(context.getString(message), id, isReloadButtonVisible ? -2 : -3, msgTag, -1, extId);
    }

    /**
     * extProgress -1 leaves out the button. A progress of 0 or more shows the bar, while -1, -2 or
     * -3 shows none.
     */
    public void createNotification(@StringRes int message, int id, int progress) {
        createNotification(context.getString(message), id, progress, null, -1, -1);

    }

    /**
     * extId becomes extProgress, so a positive extId adds a cancel button unless progress is -2 or
     * -3.
     */
    public void createNotification(String message, int id, int progress, int extId) {
        createNotification(message, id, progress, null, -1, extId);

    }

    public int createProgressNotification(@StringRes int message, int progress) {
        return createProgressNotification(context.getString(message), progress);
    }

    public int createProgressNotification(String message, int progress) {
        // The caller's progress is passed as extProgress, not as the bar value. The bar gets 0, so
        // it is indeterminate and ongoing, and a positive argument adds a Cancel button carrying
        // that argument as NOTIFICATION_EXT_ID. For example, createProgressNotification(msg, 7)
        // posts id lastId+1 with a moving bar and a Cancel action carrying 7.
        createNotification(message, ++lastId, 0, null, -1, progress);
        return lastId;
    }

    public int createPushNotification(String message, String msgTag, int extId) {
        // msgTag and extId reach the tap intent only when msgTag is non-null and extId is not -1.
        createNotification(message, ++lastId, -1, msgTag, extId, -1);
        return lastId;
    }

    public synchronized void cancel(int id) {
        // The tag half is the package name, which matches what putNotification stores and the tag
        // the six-argument createNotification posts under.
        final Pair<Integer, String> pair = new Pair(id, BaseFensazoApp.getAppContext().getPackageName());
        if (notifications.contains(pair)) {
            notifications.remove(pair);
        }
        // The manager cancel runs even when the id was never tracked.
        manager.cancel(BaseFensazoApp.getAppContext().getPackageName(), id);
    }

    public synchronized void cancelAll() {
        // For each tracked entry, the notification is cancelled and a new download_rly_cancel
        // notice is posted under a fresh id. So three tracked downloads leave three such notices,
        // and their ids are not tracked.
        for (Pair<Integer, String> pair : notifications) {
            manager.cancel(pair.second, pair.first);
            createNotification(R.string.download_rly_cancel);
        }
        notifications.clear();
    }

    /**
     * Registers an id for cancelAll and ignores duplicates; it posts nothing.
     */
    public void putNotification(final int id) {
        final Pair<Integer, String> pair = new Pair(id, BaseFensazoApp.getAppContext().getPackageName());
        if (!notifications.contains(pair)) {
            notifications.add(pair);
        }
    }

    public void createNotification(final String message, final int notificationId, final int progress,
                                   final String msgTag, int extId, int extProgress) {
        final Intent intent;
        // Only a push, meaning a non-null msgTag and an extId other than -1, adds fromPush and
        // pushId; both branches open PreloadActivity.
        if (msgTag != null && extId != -1) {
            intent = new Intent(context, PreloadActivity.class);
            intent.putExtra("fromPush", msgTag);
            intent.putExtra("pushId", String.valueOf(extId));
        } else {
            intent = new Intent(context, PreloadActivity.class);
        }

        // The channel id is the package name, so on Android O and later these notifications
        // share one channel.
        String channelId = context.getPackageName();
        // The tap PendingIntent uses the notification id as its request code with
        // FLAG_CANCEL_CURRENT, so reposting the same id replaces the earlier intent and its
        // extras.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setTicker(message)
            .setContentText(message)
            .setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)) // ビルダーにタッチした時の動作を設定
            .setWhen(System.currentTimeMillis())
            .setContentTitle(context.getString(R.string.appl_name));

        // The button is added only for a positive extProgress; the -1 passed by the plain
        // overloads skips it.
        if (extProgress > 0) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            // ActionButton
            Intent actionIntent = new Intent();
            PendingIntent actionPendingIntent;
            NotificationCompat.Action action;
            // -2 and -3 both send RELOAD_ACTION; the switch below changes only the label and icon.
            if (progress == -3 || progress == -2) {
                actionIntent.setAction(RELOAD_ACTION);
            } else {
                actionIntent.setAction(CANCEL_ACTION);
            }
            // msgTag may be null here; it is stored as given.
            actionIntent.putExtra(NOTIFICATION_EXT_ID, extProgress);
            actionIntent.putExtra(NOTIFICATION_ID, notificationId);
            actionIntent.putExtra(NOTIFICATION_MESSAGE, msgTag);

            // The notification id is the request code, so each notification keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            actionPendingIntent = PendingIntent.getBroadcast(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int drawable;
            String title;
            // -3 gives the reload label, -2 the resume-download label, and any other value the
            // cancel label, each with its drawable.
            switch (progress) {
                case -3:
                    drawable = R.drawable.reload;
                    title = context.getResources().getString(R.string.reload);
                    break;
                case -2:
                    drawable = R.drawable.reload;
                    title = context.getResources().getString(R.string.resume_download);
                    break;
                default:
                    drawable = R.drawable.cancel;
                    title = context.getResources().getString(R.string.cancel);
                    break;
            }
            action = new NotificationCompat.Action(drawable, title, actionPendingIntent);
            builder.addAction(action);
        }

        // Only a progress of 0 or more shows a bar; the codes -1, -2 and -3 leave it out.
        if (progress >= 0) {
            builder.setOngoing(true); // 進行中(スライドさせたりできない)
            // Reposts under the same id update the bar without sounding or vibrating again.
            builder.setOnlyAlertOnce(true);
            // The value is a percentage of 100, and exactly 0 shows an indeterminate bar. For
            // example, 45 fills 45 of 100, while 0 shows the moving bar instead of an empty one.
            builder.setProgress(100, progress, progress == 0); // プログレスバー表示
        }
        // Creating a channel whose id already exists does not add a second one, so every download
        // post can safely re-register the shared package-name channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.appl_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.appl_name));
            channel.setShowBadge(true);
            channel.canShowBadge();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{
                100, 200, 300, 400, 500
            });
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        android.app.Notification notification = builder.build();
        // Posting again with the same tag and id replaces the earlier notification, which is how
        // progress updates move the bar.
        manager.notify(BaseFensazoApp.getAppContext().getPackageName(), notificationId, notification);
    }

    public int createPushNotification(String message, String msgTag, String title, int extId, String extUrl, String customerId, String pushUID,
                                      String issueId, String articleId, String url) {
        // Posts with priority 100 as the notification id and the title as the tag, and returns
        // lastId unchanged because this path allocates none. Two pushes with the same title
        // therefore replace each other.
        createNotification(message, msgTag, title, extId, extUrl, customerId, pushUID, 100, issueId, articleId, url);
        return lastId;
    }

    public void createNotification(final String message, final String msgTag, final String title, int extId, final String extUrl, final String customerId,
                                   final String pushUID, final int priority, final String issueId, final String articleId, final String url) {

        // The try covers only work on the calling thread; exceptions raised inside the download
        // callbacks happen later and are not caught here.
        try {
            // With an image URL, nothing is posted until the download answers. On failure, or
            // when the image cannot be decoded, the push is posted without it.
            if (extUrl != null && !extUrl.equals("")) {
                AndroidUtils.getBitmapFromURL(extUrl, new Callback() {
                    public void onFailure(Call call, IOException ex) {
                        ex.printStackTrace();
                        // Reposts the same push with extUrl null, which takes the image-less
                        // branch instead of downloading again.
                        createNotification(message, msgTag, title, extId, null, customerId, pushUID, priority, issueId, articleId, url);
                    }

                    public void onResponse(Call call, Response response) throws IOException {

                        final Intent intent;
                        // Push extras are added only when customerId is set and pushUID is
                        // non-null and not the string "-1"; otherwise a tap just opens
                        // MainActivity.
                        if (customerId != null && pushUID != null && !pushUID.equals("-1")) {
                            intent = new Intent(context, MainActivity.class);
                            intent.putExtra("fromPush", customerId);
                            intent.putExtra("pushId", pushUID);
                            intent.putExtra("pushIssueId", issueId);
                            intent.putExtra("pushArticleId", articleId);
                            intent.putExtra("url", url);
                            intent.putExtra("title", message);
                            intent.putExtra("body", msgTag);
                        } else {
                            intent = new Intent(context, MainActivity.class);
                        }


                        // The whole body is read into memory before decoding.
                        byte[] bytes = response.body().bytes();

                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bm == null) {
                            createNotification(message, msgTag, title, extId, null, customerId, pushUID, priority, issueId, articleId, url);
                            return;
                        }

                        // The limit is 100 dp converted to pixels; a picture within it on both
                        // sides keeps its size.
                        final int maxLength = AndroidUtils.dpToPx(100);
                        if (bm.getWidth() > maxLength || bm.getHeight() > maxLength) {
                            // The longer side is set to maxLength and the other side keeps the
                            // aspect ratio. For example, 600x400 becomes 300x200 and 400x800
                            // becomes 150x300.
                            final boolean wide = bm.getWidth() >= bm.getHeight();
                            int maxWidth = wide ? maxLength : Math.max(1, maxLength * bm.getWidth() / bm.getHeight());
                            // Integer division truncates; for example, 1000x333 with a limit of
                            // 300 gives 300x99.
                            int maxHeight = wide ? maxLength * bm.getHeight() / bm.getWidth() : maxLength;
                            final Bitmap scaled = Bitmap.createScaledBitmap(bm, maxWidth, maxHeight, true);
                            bm.recycle();
                            bm = scaled;
                        }

                        // The channel id comes from the current time in milliseconds, so on
                        // Android O and later each push with a picture registers its own channel.
                        String channelId = String.valueOf(new Date().getTime());
                        // The current time serves as the request code, so each push keeps its own
                        // extras instead of FLAG_UPDATE_CURRENT overwriting an earlier push's.
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setContentText(msgTag)
                            .setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)) // ビルダーにタッチした時の動作を設定
                            .setLargeIcon(bm)
                            .setContentTitle(message);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            android.app.NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.appl_name), NotificationManager.IMPORTANCE_HIGH);
                            channel.setDescription(context.getString(R.string.appl_name));
                            channel.setShowBadge(true);
                            channel.canShowBadge();

                            channel.enableLights(true);
                            channel.enableVibration(true);
                            channel.setVibrationPattern(new long[]{
                                100, 200, 300, 400, 500
                            });
                            manager.createNotificationChannel(channel);
                            builder.setChannelId(channelId);
                        }
                        android.app.Notification notification = builder.build();
                        // The tag is the push title and the id is priority, which is 100 from
                        // createPushNotification. Because the tag is not the package name,
                        // cancel(int) does not reach these notifications.
                        manager.notify(title, priority, notification);
                        bm.recycle();
                    }
                });
            } else {
                // Without an image URL the push is posted at once; the intent extras follow the
                // same rule as in onResponse.
                final Intent intent;
                if (customerId != null && pushUID != null && !pushUID.equals("-1")) {
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("fromPush", customerId);
                    intent.putExtra("pushId", pushUID);
                    intent.putExtra("pushIssueId", issueId);
                    intent.putExtra("pushArticleId", articleId);
                    intent.putExtra("url", url);
                    intent.putExtra("title", message);
                    intent.putExtra("body", msgTag);
                } else {
                    intent = new Intent(context, MainActivity.class);
                }

                // The launcher icon serves as the large icon in place of a downloaded picture.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                String channelId = String.valueOf(new Date().getTime());
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bm)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setContentText(msgTag)
                    .setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)) // ビルダーにタッチした時の動作を設定
                    .setContentTitle(message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.app.NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.appl_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.appl_name));
                    channel.setShowBadge(true);
                    channel.canShowBadge();

                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{
                        100, 200, 300, 400, 500
                    });
                    manager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                }
                android.app.Notification notification = builder.build();
                // Uses the same title-tag and priority-id scheme as the picture path.
                manager.notify(title, priority, notification);
            }
        } catch (Exception ex) {
            // Any synchronous failure is logged and the push is not posted.
            ex.printStackTrace();
        }
    }
}
