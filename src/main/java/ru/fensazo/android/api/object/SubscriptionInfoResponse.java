/*
 * Keeps the user's subscription state in a static instance backed by shared preferences under
 * "SubscriptionInfo". save replaces the cached instance and persists it, while get loads it from
 * preferences on first access. isActive treats a past end time as inactive and status 3 as active.
 * isSubscriptionActive combines that result with the profile's status.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class SubscriptionInfoResponse extends FensazoResponse {

	private static SubscriptionInfoResponse instance;

	public boolean active;
	public int status;
	public int source;
	@SerializedName("ending_at")
	public Long endsAt;

	public static void save(SubscriptionInfoResponse info) {
		instance = info;
		// A missing end time becomes 0, which isActive treats as no expiry.
		if (instance != null && instance.endsAt == null) instance.endsAt = 0L;
		SharedPreferencesAPI.saveObject("SubscriptionInfo", info);
	}

	public static SubscriptionInfoResponse get() {
		if (instance == null)
			instance = SharedPreferencesAPI.getObjectApi("SubscriptionInfo", SubscriptionInfoResponse.class);
		return instance;
	}

	public static Integer getStatus() {
		// Reads only the cached instance and never loads from preferences, so it returns null
		// until get or save has run.
		if (instance == null) return null;
		return instance.status;
	}

	public boolean isActive() {
		// endsAt is in seconds and is compared with the current time in seconds. For example,
		// endsAt 1000 with now at 2000 s clears the flag.
		if (active && endsAt > 0 && endsAt < System.currentTimeMillis() / 1000)
			active = false;
		if (status == 3)
			active = true;
		return active;
	}

	private static boolean isAYCRSubscriptionActive() {
		if (instance == null) return false;

		return instance.isActive();
	}

	/**
	 * True when a profile with a non-null status exists and either the cached subscription is
	 * active or the profile status is 1, 4 or 6. The cached check reads the static instance
	 * directly and does not call get.
	 */
	public static boolean isSubscriptionActive() {
		return FensazoProfileObject.getInstance() != null && FensazoProfileObject.getInstance().status != null &&
				(isAYCRSubscriptionActive() ||
						FensazoProfileObject.getInstance().status.intValue() == 1 ||
						FensazoProfileObject.getInstance().status.intValue() == 4 ||
						FensazoProfileObject.getInstance().status.intValue() == 6);
	}


}
