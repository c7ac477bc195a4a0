package ru.fensazo.android.iab.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscriptions through the Play billing client. The listener hears only what the client reports:
 * purchases go to it only from a successful query or purchase flow, and only those in the
 * purchased state.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Response code while the client has not answered the connection yet.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    public final Activity activity;
    public final BillingUpdatesListener listener;
    public final BillingClient billingClient;
    public int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClientResponseCode = billingResult.getResponseCode();
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    /**
     * 0 (OK) once connected, the client's error code when the connection failed, -1 before.
     */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * The client answers on a worker thread; the listener hears on the main thread.
     */
    public void querySkuDetails(List<String> skus, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) ->
                activity.runOnUiThread(() -> responseListener.onSkuDetailsResponse(billingResult, list)));
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                activity.runOnUiThread(() -> handlePurchases(list));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A cancelled or failed flow changes nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list);
        }
    }

    /**
     * Acknowledges new purchases (unacknowledged ones are refunded by the store after three days)
     * and passes on those that are paid; pending ones are left out.
     */
    public final void handlePurchases(List<Purchase> list) {
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase);
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult -> {
                    });
                }
            }
        }
        listener.onPurchasesUpdated(purchased);
    }
}
