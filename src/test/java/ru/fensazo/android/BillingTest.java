/*
 * Signs in as the user carla and calls MainActivity's billing manager directly. One test checks
 * that the subscription dialog gets BILLING_UNAVAILABLE, with no plans, no premium and no
 * subscribe request. The other test passes a purchase built by hand to handlePurchases. It then
 * checks that premium is set and that the backend received the subscribe call.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Collections;

import host.AppTest;
import ru.fensazo.android.activity.MainActivity;

public class BillingTest extends AppTest {

    /**
     * Returns the top activity left by carla(), which is expected to be MainActivity.
     */
    private MainActivity signIn() {
        carla();
        return (MainActivity) phone.top();
    }

    @Test
    public void subscriptionDialogGetsTheStoresUnavailableAnswer() {
        MainActivity main = signIn();

        main.showAcquireFragment();
        phone.settle();

        assertTrue(screen().contains("Premium subscription"));
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, main.billingManager.getBillingClientResponseCode());
        assertTrue(main.acquireFragment.plans.isEmpty());
        assertFalse(main.isPremiumPurchased());
        // backend.requests() lists the calls the backend received, so this checks that no
        // subscribe call was made.
        assertFalse(backend.requests().toString().contains("subscribe-by-google-play"));
    }

    @Test
    public void purchaseMarkedPaidReachesTheBackendsSubscribeCall() throws Exception {
        MainActivity main = signIn();
        // The JSON marks the purchase acknowledged and auto-renewing, and its product is
        // subscription_monthly.
        Purchase paid = new Purchase("{\"productId\":\"subscription_monthly\",\"purchaseToken\":\"t1\","
                + "\"autoRenewing\":true,\"acknowledged\":true}", "signature");

        main.billingManager.handlePurchases(Collections.singletonList(paid));
        phone.settle();

        assertTrue(main.isPremiumPurchased());
        assertTrue(backend.requests().toString(), backend.requests().stream()
                .anyMatch(r -> r.startsWith("mdg/user.subscribe-by-google-play?") && r.contains("subscription_id=subscription_monthly")));
    }
}
