package ru.fensazo.android.iab.billing;

/**
 * The host of the billing manager, and what it knows of the user's purchases.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isPremiumPurchased();

    boolean isGoldMonthlySubscribed();

    boolean isGoldYearlySubscribed();

    boolean isGoldMonthlyFree3DaysSubscribed();

    boolean isTankFull();
}
