/*
 * Dialog of subscription plans filled from the store's details for the fixed product ids.
 * onManagerReady stores the provider, runs the query and refills the shared plans list; the
 * adapter shows that list and is told of the change only if onCreateDialog has already built it.
 * buy uses the stored provider, so onManagerReady must run before any tap.
 */
package ru.fensazo.android.iab.skulist;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.iab.billing.BillingProvider;
import ru.fensazo.android.util.iab.SkuDetails;

/**
 * Lists the store's subscription plans with their period and prices; a tap on a plan that is not
 * in the purchase list starts its purchase flow. The plans are asked for in onManagerReady.
 */
public class SubscriptionFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The products whose purchases MainActivity looks for.
     */
    public static final List<String> SKUS = Arrays.asList("subscription_monthly", "subscription_monthly_free_3_days", "subscription_yearly");

    /**
     * This same list instance backs the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    public final List<SubscriptionDetails> plans = new ArrayList<>();
    /**
     * Raw list that is expected to hold Purchase objects; while it is null, buy never blocks a
     * purchase.
     */
    public List purchases;
    public BillingProvider billingProvider;
    public ArrayAdapter<SubscriptionDetails> adapter;

    /**
     * May be called at any time; buy reads the latest list.
     */
    public void setPurchaseList(List purchases) {
        this.purchases = purchases;
    }

    public void onManagerReady(BillingProvider provider) {
        billingProvider = provider;
        provider.getBillingManager().querySkuDetails(SKUS, (billingResult, list) -> {
            // Cleared first so a repeated query does not list the plans twice.
            plans.clear();
            // With no store answer the list is null and the dialog stays empty.
            if (list != null) {
                for (com.android.billingclient.api.SkuDetails details : list) {
                    SubscriptionDetails plan = new SubscriptionDetails();
                    plan.sku = details.getSku();
                    // For example "P1M" becomes "monthly".
                    plan.period = getPeriod(details.getSubscriptionPeriod());
                    // Wraps the store object; buy later takes it back from the details field to
                    // start the flow.
                    plan.skuDetails = new SkuDetails(details);
                    plans.add(plan);
                }
            }
            // Null until onCreateDialog runs, and then the new adapter reads plans as they are.
            // The billing manager delivers this callback on the main thread, so the adapter may be
            // touched here.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The store's ISO 8601 period under the name SubscriptionDetails uses; others stay as given.
     */
    public static String getPeriod(String isoPeriod) {
        // isoPeriod must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (isoPeriod) {
            case "P1W":
                return "weekly";
            case "P1M":
                return "monthly";
            case "P3M":
                return "3_months";
            case "P6M":
                return "6_months";
            case "P1Y":
                return "annually";
        }
        // For example "P2M" is returned unchanged.
        return isoPeriod;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each row has two lines: text1 shows the plan's unit, and text2 shows the month price and
        // the period price joined by a space.
        adapter = new ArrayAdapter<SubscriptionDetails>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, plans) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SubscriptionDetails plan = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(plan.getUnit(getResources()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(TextUtils.concat(plan.getMonthPrice(getResources()), " ", plan.getPeriodPrice(getResources())));
                return view;
            }
        };
        // The click index maps straight into plans because the adapter is backed by that same
        // list.
        return new AlertDialog.Builder(requireContext(), R.style.LightAlertDialogStyle)
                .setTitle(R.string.premium_subscription)
                .setAdapter(adapter, (dialog, which) -> buy(plans.get(which)))
                .create();
    }

    public final void buy(SubscriptionDetails plan) {
        // If any purchase's product list contains the plan's id, the tap does nothing, so a plan
        // already owned is not bought again.
        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getSkus().contains(plan.sku)) {
                    return;
                }
            }
        }
        // Passes the Play billing details kept inside the wrapper made in onManagerReady.
        billingProvider.getBillingManager().initiatePurchaseFlow(plan.skuDetails.details);
    }
}
