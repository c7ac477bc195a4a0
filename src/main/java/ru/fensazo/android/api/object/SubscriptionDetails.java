/*
 * Turns a subscription's period string and its store SKU pricing into display text: a localized
 * unit label, a month count, a per-month price and a whole-period price. Each method switches on
 * the same five period values ("weekly", "monthly", "3_months", "6_months", "annually"). Prices
 * are read from skuDetails in micros, divided by one million and formatted with the SKU's own
 * currency code. An unmatched period yields null, zero or the "unknown" string, depending on the
 * method.
 */
package ru.fensazo.android.api.object;

import android.content.res.Resources;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import ru.fensazo.android.R;
import ru.fensazo.android.util.iab.SkuDetails;

public final class SubscriptionDetails extends FensazoResponse {

	/**
	 * Source of the price in micros and of the currency code. When it is null, both price methods
	 * return early without formatting.
	 */
	public SkuDetails skuDetails;
	public String period;
	public String sku;

	public String getUnit(Resources resources) {
		switch (this.period) {
			case "weekly":
				return resources.getString(R.string.unit_1_week);
			case "monthly":
				return resources.getString(R.string.unit_1_month);
			case "3_months":
				return resources.getString(R.string.unit_3_months);
			case "6_months":
				return resources.getString(R.string.unit_6_months);
			case "annually":
				return resources.getString(R.string.unit_1_year);
		}
		return null;
	}

	/**
	 * Weekly and monthly both give 1, so this is a count of months with weeks rounded up to one.
	 * An unmatched period gives 0.
	 */
	public int getPeriods() {
		switch (this.period) {
			case "weekly":
			case "monthly":
				return 1;
			case "3_months":
				return 3;
			case "6_months":
				return 6;
			case "annually":
				return 12;
		}
		return 0;
	}

	public CharSequence getMonthPrice(Resources resources) {
		if (skuDetails == null) return "";
		// Converts micros to currency units, e.g. 2,990,000 micros becomes 2.99.
		double price = skuDetails.getPriceAmountMicros() / 1_000_000.0;
		switch (this.period) {
			case "weekly":
				// Scales a weekly price by 4.345 weeks per month, so 1.00 per week becomes 4.345
				// before formatting.
				price *= 4.345;
				break;
			case "monthly":
				break;
			case "3_months":
				price /= 3;
				break;
			case "6_months":
				price /= 6;
				break;
			case "annually":
				price /= 12;
				break;
			default:
				return resources.getString(R.string.unknown);
		}

		try {
			final NumberFormat formatter = NumberFormat.getCurrencyInstance();
			formatter.setCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()));
			// For amounts of 100 or more, fraction digits are dropped and rounding goes up, so
			// 149.20 shows as 150. Smaller amounts keep the currency's default fraction digits.
			if (price >= 100) {
				formatter.setRoundingMode(RoundingMode.UP);
				formatter.setMinimumFractionDigits(0);
				formatter.setMaximumFractionDigits(0);
			}

			CharSequence val = formatter.format(price);
			return String.format(Locale.getDefault(), resources.getString(R.string.subscription_price_month), val);
		} catch (Throwable e) {
			e.printStackTrace();
			return resources.getString(R.string.unknown);
		}
	}

	public CharSequence getPeriodPrice(Resources resources) {
		// Unlike getMonthPrice, which gives an empty string, missing SKU details here give the
		// unknown text.
		if (skuDetails == null) return resources.getString(R.string.unknown);
		int stringId;
		switch (this.period) {
			case "monthly":
				// Monthly yields an empty string because its whole-period price would equal the
				// per-month price.
				return "";
			case "weekly":
				stringId = R.string.subscription_price_week;
				break;
			case "3_months":
				stringId = R.string.subscription_price3;
				break;
			case "6_months":
				stringId = R.string.subscription_price6;
				break;
			case "annually":
				stringId = R.string.subscription_price12;
				break;
			default:
				return resources.getString(R.string.unknown);
		}

		try {
			// Uses the full price for the whole period with no division, and the same rounding
			// rule as getMonthPrice.
			double price = skuDetails.getPriceAmountMicros() / 1_000_000.0;
			final NumberFormat formatter = NumberFormat.getCurrencyInstance();
			formatter.setCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()));
			if (price >= 100) {
				formatter.setRoundingMode(RoundingMode.UP);
				formatter.setMinimumFractionDigits(0);
				formatter.setMaximumFractionDigits(0);
			}

			CharSequence val = formatter.format(price);
			return String.format(Locale.getDefault(), resources.getString(stringId), val);
		} catch (Throwable e) {
			e.printStackTrace();
			return resources.getString(R.string.unknown);
		}
	}
}
