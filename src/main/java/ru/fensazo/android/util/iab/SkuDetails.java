package ru.fensazo.android.util.iab;

/**
 * Store details of one product, as the billing library gives them.
 */
public class SkuDetails {
    public final com.android.billingclient.api.SkuDetails details;

    public SkuDetails(com.android.billingclient.api.SkuDetails details) {
        this.details = details;
    }

    public long getPriceAmountMicros() {
        return details.getPriceAmountMicros();
    }

    public String getPriceCurrencyCode() {
        return details.getPriceCurrencyCode();
    }
}
