package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

public class CommentObject extends FensazoResponse {

    @SerializedName("user_id")
    public String userId;
    public String content;
    /**
     * Milliseconds since the epoch, like new Date().getTime().
     */
    @SerializedName("created_at")
    public long createdAt;
}
