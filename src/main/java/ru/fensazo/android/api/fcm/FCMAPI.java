/*
 * Manages push registration with the backend. register takes the FCM token cached under
 * "pushToken" or asks Firebase for one asynchronously. sendRegistrationToServer then stores the
 * token and posts it with the device id, and subscribeTopics fetches the allowed topic set into
 * "gcmAllowedTopics", which MyFcmListenerService reads to filter topic messages. unregister
 * removes the stored token and tells the server to stop pushes. Server calls are enqueued and
 * their results are only logged.
 */
package ru.fensazo.android.api.fcm;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.util.AndroidUtils;

public class FCMAPI {

	public static void resubscribeTopics(String freshToken) throws IOException {
		subscribeTopics(freshToken);
	}

	public static void unregisterPush() {
		// The local token is removed before the server call, so the next register fetches a token
		// from Firebase even if this request fails.
		SharedPreferencesAPI.remove("pushToken");
		FensazoApi.getApi().unregisterForPushes(AndroidUtils.getDeviceId(), FensazoTokenObject.getInstance().getToken())
				.enqueue(new Callback() {
					@Override
					public void onResponse(Call call, retrofit2.Response response) {
						Log.d("unregister_push", "success");
					}

					@Override
					public void onFailure(Call call, Throwable t) {
						Log.e("unregister_push", "fail");
					}
				});
	}

	public static void subscribeTopics(String freshToken) {
		FensazoTokenObject fensazoTokenObject = FensazoTokenObject.getInstance();
		// Without a signed-in user token no topics are requested, and the stored set stays as it
		// was.
		if (fensazoTokenObject == null) return;

		FensazoApi.getApi().pushTopics(0, fensazoTokenObject.getToken())
				.enqueue(new Callback() {

					// The topics given are the ones MyFcmListenerService lets through.
					@Override public void onResponse(Call call, retrofit2.Response response) {
						// A reply with no body leaves the previously stored set untouched.
						if (response.body() != null) SharedPreferencesAPI.saveStringSet("gcmAllowedTopics", (Set<String>) response.body());
					}

					@Override public void onFailure(Call call, Throwable t) {
						t.printStackTrace();
					}
				});
	}

	public static void register() {
		register(null);
	}

	public interface SimpleCallback {
		void call();
	}

	public static void sendRegistrationToServer(String token) {

		// The token is saved before sending, and the server result is only logged. A stored token
		// therefore does not mean registration succeeded. fensazoToken is null when no user token
		// exists.
		SharedPreferencesAPI.saveString("pushToken", token);
		FensazoTokenObject fensazoTokenObject = FensazoTokenObject.getInstance();
		String fensazoToken = fensazoTokenObject != null ? fensazoTokenObject.getToken() : null;

		FensazoApi.getApi().registerForPushes(token, AndroidUtils.getDeviceId(), fensazoToken)
				.enqueue(new Callback() {
					@Override
					public void onResponse(Call call, retrofit2.Response response) {
						Log.i("FCM", response.toString());
					}

					@Override
					public void onFailure(Call call, Throwable t) {
						Log.d("FCM", t.toString());
					}
				});
	}

	public static void unregister() {
		unregister(null);
	}

	public static void register(SimpleCallback callback) {
		try {
			String token = SharedPreferencesAPI.getString("pushToken");
			// A null cached token means the Firebase path is taken. The callback then runs only
			// after the token task succeeds, and never on failure.
			if (token == null) {
				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(Task<String> task) {
								if (!task.isSuccessful()) {
									Log.w("FCM", "FCM registration token failed", task.getException());
									return;
								}

								// Get new FCM registration token
								String result = task.getResult();
								sendRegistrationToServer(result);
								try {
									resubscribeTopics(result);
								} catch (IOException e) {
									e.printStackTrace();
								}

								if (callback != null) {
									callback.call();
								}
							}
						});
			} else {
				sendRegistrationToServer(token);
				subscribeTopics(token);
				// In the cached branch the callback runs immediately, before the enqueued requests
				// finish.
				if (callback != null) {
					callback.call();
				}
			}
		} catch (Exception e) {
			Log.d("FCM", "Failed to complete token refresh " + e.getMessage());
			// Any exception thrown while starting registration clears the tokenSentToServer flag
			// and still runs the callback.
			SharedPreferencesAPI.saveBoolean("tokenSentToServer", false);
			if (callback != null) {
				callback.call();
			}
		}
	}

	public static void unregister(SimpleCallback callback) {
		try {
			unregisterPush();
		} catch (Exception e) {
			Log.d("FCM", "Failed to complete token refresh " + e.getMessage());
			SharedPreferencesAPI.saveBoolean("tokenSentToServer", false);
		}
		// The callback runs whether or not unregisterPush threw.
		if (callback != null) {
			callback.call();
		}
	}
}
