/*
 * Models the signed-in user's profile as parsed from server JSON and keeps one shared copy in a
 * static field, stored under the preferences key "my_profile". getInstance loads that copy lazily
 * unless skipAuth is set, in which case it hands out an empty in-memory profile, and the two save
 * overloads replace the shared copy and set skipAuth. Static shortcuts such as getStatus,
 * getCredit and getBigPhotoUrl read the cached copy directly without loading it, so they give
 * defaults while nothing is cached. Instance helpers pick photos, look up social account ids,
 * build a display name and format the phone.
 */
package ru.fensazo.android.api.object;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.AndroidUtils;

/**
 * @description object for save and retrieve my own profile
 */

public class FensazoProfileObject extends FensazoResponse {

    public static final String VK = "vkontakte";
    public static final String FB = "facebook";
    public static final String GOOGLE = "google";
    public static final String YANDEX = "yandex";
    /**
     * Starts true and stays true until a profile is saved with save(FensazoProfileObject), or
     * save(false) is called.
     */
    public static boolean skipAuth = true;

    @SerializedName("username")
    public String username;

    public long id;
    public List<Integer> categories;

    @SerializedName("social_accounts")
    public Set<SocialAccountObject> socialAccounts;

    @SerializedName("birth_date")
    public String birthDate;

    @SerializedName("avatar_first_letter")
    public String avatarLetter;

    @SerializedName("operator_code_name")
    public String operatorCode;

    @SerializedName("country_id")
    public Integer countryId;

    @SerializedName("city_id")
    public Integer cityId;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String sex;
    public String phone;

    @SerializedName("empty_password")
    public String emptyPassword;

    public String email;

    public Integer credit;

    public Integer status;

    @SerializedName("content_distribution_model")
    public Integer distributionModel;

    public ArrayList<ImageObject> photo;

    /**
     * Returns the sourceId of the first social account whose source equals code, or "" when there
     * is none or socialAccounts is null; with several matches the Set's iteration order decides
     * which one wins.
     */
    public String getSourceId(String code) {

        if (socialAccounts == null) return "";

        for (SocialAccountObject obj : socialAccounts)
            if (obj.source.equals(code)) return obj.sourceId;

        return "";
    }

    /**
     * Same lookup as getSourceId, but returns the userId field turned into text by appending it to
     * an empty string.
     */
    public String getUserId(String code) {

        if (socialAccounts == null) return "";

        for (SocialAccountObject obj : socialAccounts)
            if (obj.source.equals(code)) return obj.userId + "";

        return "";
    }

    /**
     * Prefers the image of type "m", otherwise takes the second list entry, or the only one. A null
     * or empty list gives "".
     */
    public static String getBigImage(List<ImageObject> photos) {

        // Null is checked before the loop, while the empty check can wait because the loop simply
        // does nothing on an empty list.
        if (photos == null) return "";

        for (ImageObject img : photos)
            if ("m".equals(img.type)) {
                return img.url;
            }

        if (photos.isEmpty()) return "";

        // Example: types "s" and "l" with no "m" give the "l" URL at index 1, and a one-entry list
        // gives the URL at index 0.
        return photos.size() > 1 ? photos.get(1).url : photos.get(0).url;
    }

    /**
     * Appends a random UUID as the _zzz query parameter, using & when the URL already has a query
     * and ? otherwise, so every call yields a different URL; an empty result is returned
     * unchanged.
     */
    public String getPhoto() {
        String res = getBigImage(photo);

        if (res.isEmpty()) return res;

        return res.contains("?") ? res + "&_zzz=" + UUID.randomUUID() : res + "?_zzz=" + UUID.randomUUID();
    }

    /**
     * Shared cached profile, written by getInstance and both save overloads and read directly by
     * the static getters below.
     */
    private static FensazoProfileObject instance;

    public FensazoProfileObject() {

    }

    /**
     * With skipAuth it creates an empty profile once and never reads preferences; otherwise it
     * returns the cached copy, or reads "my_profile" and falls back to an empty profile with an
     * empty category list when nothing is stored. After save(false) the cache is null, so the next
     * call rereads storage.
     */
    public static FensazoProfileObject getInstance() {
        if (instance != null && !skipAuth)
            return instance;

        if (skipAuth) {
            if (instance == null) {
                instance = new FensazoProfileObject();
                instance.categories = new ArrayList<>();
            }
        } else {
            instance = SharedPreferencesAPI.getObjectApi("my_profile", FensazoProfileObject.class);
            if (instance == null) {
                instance = new FensazoProfileObject();
                instance.categories = new ArrayList<>();
            }
        }

        return instance;
    }

    /**
     * Drops the cached profile and sets skipAuth, then passes the now-null field to saveObject for
     * "my_profile". With true, getInstance then builds a fresh empty profile; with false, it
     * rereads storage.
     */
    public static void save(boolean skipAuth) {
        instance = null;
        FensazoProfileObject.skipAuth = skipAuth;

        SharedPreferencesAPI.saveObject("my_profile", instance);
    }

    /**
     * Makes the given profile the cached one and turns skipAuth off so getInstance returns it,
     * then stores it under "my_profile".
     */
    public static void save(FensazoProfileObject profileObject) {
        instance = profileObject;
        skipAuth = false;
        SharedPreferencesAPI.saveObject("my_profile", profileObject);
    }

    /**
     * Parses birthDate with the app's DATE_BACK format; a null field or a string that fails to
     * parse gives null.
     */
    public Date getBirthDate() {
        if (birthDate == null) return null;
        try {
            return BaseFensazoApp.DATE_BACK.parse(birthDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Writes the date in the same DATE_BACK format that getBirthDate parses.
     */
    public void setBirthDate(@NonNull Date date) {
        birthDate = BaseFensazoApp.DATE_BACK.format(date);
    }

    /**
     * Reads only the cached copy without calling getInstance; gives 0 when nothing is cached or
     * status is null.
     */
    public static Integer getStatus() {
        return instance != null && instance.status != null ? instance.status : 0;
    }

    public static Integer getCredit() {
        return instance != null && instance.credit != null ? instance.credit : 0;
    }

    /**
     * Same pattern as getStatus and getCredit, but the default is 1 instead of 0.
     */
    public static Integer getDistributionModel() {
        return instance != null && instance.distributionModel != null ? instance.distributionModel : 1;
    }

    /**
     * Parses num with RU as the default region, used when the number has no leading + country
     * code, and prints it in international format; input that cannot be parsed throws
     * NumberParseException.
     */
    public static String formatPhone(String num) throws NumberParseException {
        final PhoneNumberUtil u = PhoneNumberUtil.getInstance();
        return u.format(u.parse(num, "RU"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    @Override
    public String toString() {

        // Returns the first non-empty of: username, first and last name joined by a space, either
        // name alone, email, formatted phone, and otherwise "". A phone that fails to parse also
        // gives "" after its stack trace is printed.
        if (!TextUtils.isEmpty(username)) return username;

        boolean hasFirstName = !TextUtils.isEmpty(firstName);
        boolean hasLastName = !TextUtils.isEmpty(lastName);

        if (hasFirstName && hasLastName) return firstName + " " + lastName;
        else if (hasFirstName) return firstName;
        else if (hasLastName) return lastName;
        else if (!TextUtils.isEmpty(email)) return email;
        else if (!TextUtils.isEmpty(phone))
            try {
                return formatPhone(phone);
            } catch (NumberParseException e) {
                e.printStackTrace();
                return "";
            }

        return "";
    }

    public boolean hasPhoto() {
        return photo != null && photo.size() > 0;
    }

    /**
     * Returns null rather than "" when no profile is cached; otherwise the UUID-suffixed URL from
     * getPhoto.
     */
    public static String getBigPhotoUrl() {
        return instance != null ? instance.getPhoto() : null;
    }

    public static String getAvatarLetter() {
        return instance != null ? instance.avatarLetter : null;
    }

    public static String getOperatorCode() {
        return instance != null ? instance.operatorCode : null;
    }

    /**
     * The loop keeps overwriting found, so if several accounts share the code only the last one in
     * iteration order is removed.
     */
    public void removeSocial(final String code) {
        SocialAccountObject found = null;

        for (SocialAccountObject obj : socialAccounts)
            if (obj.source.equals(code)) found = obj;

        if (found != null) socialAccounts.remove(found);

    }

    /**
     * Replaces null text fields with "" and turns a zero country or city id into null.
     */
    public void removeNulls() {

        if (firstName == null) firstName = "";

        if (lastName == null) lastName = "";

        if (sex == null) sex = "";

        if (birthDate == null) birthDate = "";

        if (cityId != null && cityId == 0) cityId = null;

        if (countryId != null && countryId == 0) countryId = null;
    }


    /**
     * Compares id, location ids, names, email, sex, birthDate, phone, emptyPassword, categories,
     * social accounts and photos. Username, avatar letter, operator code, credit, status and
     * distribution model are ignored, and hashCode uses the same field set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FensazoProfileObject that = (FensazoProfileObject) o;

        if (id != that.id) return false;
        if (!Objects.equals(countryId, that.countryId)) return false;
        if (!Objects.equals(cityId, that.cityId)) return false;
        if (!AndroidUtils.eq(firstName, that.firstName)) return false;
        if (!AndroidUtils.eq(lastName, that.lastName)) return false;
        if (!AndroidUtils.eq(email, that.email)) return false;
        if (!AndroidUtils.eq(sex, that.sex)) return false;
        if (!AndroidUtils.eq(birthDate, that.birthDate)) return false;
        if (!AndroidUtils.eq(phone, that.phone)) return false;
        if (!AndroidUtils.eq(emptyPassword, that.emptyPassword)) return false;
        if (categories != null ? !categories.equals(that.categories) : that.categories != null)
            return false;
        if (socialAccounts != null ? !socialAccounts.equals(that.socialAccounts) : that.socialAccounts != null)
            return false;
        return photo != null ? photo.equals(that.photo) : that.photo == null;
    }

    @Override
    public int hashCode() {
        // Builds the hash in a long with the multiply-by-31 chain, which may wrap on overflow.
        long result = id * 31L + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (sex != null ? sex.hashCode() : 0);
        result = 31 * result + (birthDate != null ? birthDate.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (countryId != null ? countryId : 0);
        result = 31 * result + (cityId != null ? cityId : 0);
        result = 31 * result + (emptyPassword != null ? emptyPassword.hashCode() : 0);
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (socialAccounts != null ? socialAccounts.hashCode() : 0);
        result = 31 * result + (photo != null ? photo.hashCode() : 0);

        // The remainder keeps the magnitude below 100000000 before the cast to int; a negative
        // long gives a negative remainder.
        return (int) (result % 100000000L);
    }
}
