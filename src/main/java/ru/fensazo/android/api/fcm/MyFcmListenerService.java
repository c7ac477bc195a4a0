/*
 * Turns incoming FCM messages into local notifications. Topic messages are dropped unless the
 * topic is in the set stored by FCMAPI.subscribeTopics. For the remaining messages, the data keys
 * select issue, article or URL targets by type, and title, body, tag, color and icon are resolved
 * before NotificationUtils builds the notification. onNewToken stores a refreshed token and
 * registers it with the server.
 */
package ru.fensazo.android.api.fcm;

import android.graphics.Color;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.NotificationUtils;

public class MyFcmListenerService extends FirebaseMessagingService {

	public static final String GCM_BODY = "gcm.notification.body";
	public static final String GCM_TITLE = "gcm.notification.title";
	public static final String GCM_ICON = "gcm.notification.icon";
	public static final String GCM_COLOR = "gcm.notification.color";
	public static final String GCM_TAG = "gcm.notification.tag";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		Map<String, String> data = message.getData();

		// Only topic messages are filtered; messages from any other sender skip the check.
		// Example: "/topics/news" yields "news", which must equal a stored entry exactly.
		if (from.startsWith("/topics/")) {
			String topic = from.substring("/topics/".length());
			boolean isAllowed = false;
			for (String allowedTopic : SharedPreferencesAPI.getStringSet("gcmAllowedTopics")) {
				if (allowedTopic.equals(topic)) {
					isAllowed = true;
					break;
				}
			}

			if (!isAllowed) {
				return;
			}
		}

		String collapseKey = message.getCollapseKey();

		String pushId = "-1";
		if (message.getMessageId() != null) {
			pushId = message.getMessageId();
		}

		String type = data.get("type");
		// "-1" and "" stay as the values passed on for unknown types or missing keys. kzissue
		// fills only issue_id, kzarticle fills both ids, and kzurl fills only url_web.
		String issue_id = "-1";
		String article_id = "-1";
		String url_web = "";

		if (type != null && type.equals("kzissue")) {
			if (data.get("id") != null) {
				issue_id = data.get("id");
			}
		} else
		if (type != null && type.equals("kzarticle")) {
			if (data.get("id") != null) {
				article_id = data.get("id");
			}
			if (data.get("issue_id") != null) {
				issue_id = data.get("issue_id");
			}
		} else
		if (type != null && type.equals("kzurl")) {
			if (data.get("url") != null) {
				url_web = data.get("url");
			}
		}

		// null until a notification payload gives them (getTitle() and getBody() may return null
		// too), so the null checks below fall back to the data keys and defaults.
		String gcmTitle = null;
		if (message.getNotification() != null) {
			gcmTitle = message.getNotification().getTitle();
		}

		String gcmBody = null;
		if (message.getNotification() != null) {
			gcmBody = message.getNotification().getBody();
		}

		String gcmIcon = "";
        // image_src is consulted only when a notification payload exists without an icon.
        // Data-only messages keep the empty icon unless gcm.notification.icon is set.
        if (message.getNotification() != null) {

            if (message.getNotification().getIcon() != null) {
                gcmIcon = message.getNotification().getIcon();
            } else if (data.get("image_src") != null) {
                gcmIcon = data.get("image_src");
            }
        }

		int gcmColor = getColor(R.color.notification_background_color);
		// The data "text" key is the last body fallback, with the app name used when that key is
		// absent.
		String defaultToastMessage = data.get("text") != null ? data.get("text").toString() : getString(R.string.appl_name);


		// Precedence for each field: the notification payload, then the data key, then the
		// default. An unrecognised color string falls back to the default color.
		NotificationUtils.getInstance().createPushNotification(gcmTitle != null ? gcmTitle : data.get(GCM_TITLE) != null ? data.get(GCM_TITLE).toString() : getString(R.string.appl_name),
                gcmBody != null ? gcmBody : data.get(GCM_BODY) != null ? data.get(GCM_BODY).toString() : defaultToastMessage,
                data.get(GCM_TAG) != null ? data.get(GCM_TAG).toString() : getApplicationContext().getPackageName() + "_pushes",
                data.get(GCM_COLOR) != null ? parseColorOrDefault(data.get(GCM_COLOR).toString(), gcmColor) : gcmColor,
                data.get(GCM_ICON) != null ? data.get(GCM_ICON).toString() : gcmIcon,
                type,
                pushId,
                issue_id,
                article_id,
                url_web
        );

	}

	/**
	 * Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB". Malformed input such as "#12"
	 * throws IllegalArgumentException and an empty string throws StringIndexOutOfBoundsException,
	 * and both give the default.
	 */
	private static int parseColorOrDefault(String color, int defaultColor) {
		try {
			return Color.parseColor(color);
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
			return defaultColor;
		}
	}

	/**
	 * Topics are not re-requested here; the token is only stored and posted.
	 */
	@Override public void onNewToken(String s) {
		Log.d("Firebase Listener", "Refreshed token: " + s);
		SharedPreferencesAPI.saveString("pushToken", s);
		FCMAPI.sendRegistrationToServer(s);
	}
}
