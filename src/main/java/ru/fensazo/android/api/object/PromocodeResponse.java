/*
 * Promo code reply whose raw type string is mapped lazily to the Type enum. getSku is valid only
 * for subscriptions, and getEndTime converts the end moment from seconds.
 */
package ru.fensazo.android.api.object;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("unused")
public class PromocodeResponse extends FensazoResponse {

    public enum Type {
        FREE,
        SUBSCRIPTION,
    }

    int renewable;
    int active;
    String type;

    @SerializedName("last_paid_at")
    long lastPaidAt;

    /**
     * Read from the JSON key "endingAt" in seconds; getEndTime multiplies it by 1000 as a long to
     * get milliseconds.
     */
    @SerializedName("endingAt")
    long endsAt;

    String period;

    String sku;

    @Nullable
    Integer tnb;

    private Type actualType;

    public Date getEndTime() {

        return new Date(endsAt * 1000);
    }

    /**
     * Throws IllegalStateException for FREE or unknown types.
     */
    public String getSku() {
        if (getType() != Type.SUBSCRIPTION)
            throw new IllegalStateException("not a subscription");

        return sku;
    }

    /**
     * Caches the mapped type. An unknown string maps to null, which is not cached, so it is mapped
     * again on each call.
     */
    public Type getType() {
        if (actualType == null) {
            actualType = figureTypeOut();
        }

        return actualType;
    }

    private Type figureTypeOut() {
        // unknown values map to null
        switch (type) {
            case "free":
                return Type.FREE;
            case "subscription":
                return Type.SUBSCRIPTION;
            default:
                return null;
        }
    }

    /**
     * Adds the sku for subscriptions, the raw end seconds for free codes, and "broken" when the
     * type is unknown.
     */
    @Override
    public String toString() {
        Type type = getType();

        String addendum;
        if (type == Type.SUBSCRIPTION) {
            addendum = "sku=" + sku;
        } else if (type == Type.FREE) {
            addendum = "ends=" + endsAt;
        } else {
            addendum = "broken";
        }

        return "PromocodeResponse(type=" + type + ", " + addendum + ")";
    }
}
