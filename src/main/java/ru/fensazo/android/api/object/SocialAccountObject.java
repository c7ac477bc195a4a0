/*
 * Ties a source and its source id to a user id; the JSON keys are snake_case.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

public class SocialAccountObject {
    public String source;
    @SerializedName("source_id")
    public String sourceId;
    @SerializedName("user_id")
    public String userId;
}
