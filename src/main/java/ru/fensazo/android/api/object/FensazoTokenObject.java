/*
 * Holds the authentication token reply and keeps one copy in a static field, loaded lazily from
 * the preferences key "TOKEN", written back by either save method and removed by clear. Static
 * getters go through getInstance and return fixed fallbacks when nothing is stored: 0 for status,
 * -1 for app id, "" for user id and username. getCurToken checks FensazoProfileObject.skipAuth
 * first and returns null in that mode, so the token and profile state are read together.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class FensazoTokenObject extends FensazoResponse {

    public static final int USER_STATUS_INACTIVE = 0;
    public static final int USER_STATUS_ACTIVE = 1;
    public static final int USER_STATUS_SUSPENDED = 2;
    public static final int USER_STATUS_TRY_AND_BUY = 4;
    public static final int USER_STATUS_PREMIUM = 6;

    /**
     * Stays null while nothing is stored, so each getInstance call retries the read; clear sets it
     * back to null.
     */
    private static FensazoTokenObject fensazoToken;

    public Integer credit;

    /**
     * Absolute expiry time in milliseconds, computed by the instance save() from expire, which is
     * in seconds.
     */
    public Long expirationMoment;

    int expire;
    @SerializedName("user_id")
    String userId;
    @SerializedName("username")
    String username;
    String token;
    @SerializedName("app_id")
    public Integer appId;
    public Integer status;
    @SerializedName("registration")
    public int firstLogin;
    @SerializedName("type")
    Integer type;

    public boolean fromAuth = false;

    public FensazoTokenObject() {
    }

    public static FensazoTokenObject getInstance() {

        if (fensazoToken == null)
            fensazoToken = SharedPreferencesAPI.getObjectApi("TOKEN", FensazoTokenObject.class);

        return fensazoToken;
    }

    public static Integer getStatus() {

        if (getInstance() == null) return 0;

        return getInstance().status != null ? getInstance().status : 0;

    }

    public static Integer getCredit() {
        if (getInstance() == null) return null;
        return getInstance().credit;
    }

    public long getExpirationMoment() {
        return expirationMoment;
    }

    public static void clear() {
        fensazoToken = null;
        SharedPreferencesAPI.remove("TOKEN");
    }

    public String getToken() {
        return token;
    }

    public int getExpire() {
        return expire;
    }

    public static String getCurToken() {

        if (FensazoProfileObject.skipAuth) return null;

        if (getInstance() == null) return "";

        return getInstance().getToken();
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public static String getCurUserId() {

        if (getInstance() == null) return "";

        return getInstance().getUserId();
    }

    public static String getCurUsername() {

        if (getInstance() == null) return "";

        return getInstance().getUsername();
    }

    public static Integer getAppId() {

        if (getInstance() == null) return -1;

        return getInstance().appId != null ? getInstance().appId : -1;
    }

    /**
     * No stored token gives 0, while a stored token without a type gives 1.
     */
    public static Integer getType() {

        if (getInstance() == null) return 0;

        return getInstance().type != null ? getInstance().type : 1;
    }

    @Override
    public String toString() {
        return "FensazoTokenObject(" + token + ")";
    }

    /**
     * Stores the object as it is, so expirationMoment keeps whatever value it already has.
     */
    public static void save(FensazoTokenObject fensazoToken) {
        FensazoTokenObject.fensazoToken = fensazoToken;
        SharedPreferencesAPI.saveObject("TOKEN", fensazoToken);
    }

    /**
     * Unlike the static save, this also stamps expirationMoment, so expire 3600 gives now plus
     * 3,600,000 ms. The stamp comes before saveObject so that the stored copy carries it.
     */
    public void save() {

        fensazoToken = this;

        expirationMoment = System.currentTimeMillis() + expire * 1000L;

        SharedPreferencesAPI.saveObject("TOKEN", this);
    }
}
