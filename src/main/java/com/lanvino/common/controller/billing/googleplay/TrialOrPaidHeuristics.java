/*
 * Guesses whether a subscription is still in trial or already paid, and records the answer as two
 * analytics user properties. Each public entry point sends the purchase time to a date test and
 * the order ID to a format test. Any exception from either test is caught and reported. If the
 * date step fails, the order ID step is skipped.
 */
package com.lanvino.common.controller.billing.googleplay;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import org.jetbrains.annotations.NotNull;

public class TrialOrPaidHeuristics {

	private static final String TAG = "TrialOrPaidHeuristics";
	private static final long SECOND_IN_MILLIS = 1000L;
	private static final long MINUTE_IN_MILLIS = 60L * SECOND_IN_MILLIS;
	private static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
	/**
	 * Equals 86,400,000 ms and is used to turn elapsed time into whole days.
	 */
	private static final long DAY_IN_MILLIS = 24L * HOUR_IN_MILLIS;


	public static void setSubscribedUserPropertyInFirebase(@NotNull final Purchase purchase) {
		if (purchase == null) return;
		try {
			setUsingMethod1(purchase.getPurchaseTime());
			setUsingMethod2(purchase.getOrderId());
		} catch (Exception exc) {
			CrashInDebug.with(TAG, exc);
		}
	}

	public static void setSubscribedUserPropertyInFirebase(final GoogleBilling3Purchase billingPurchase) {
		if (billingPurchase == null) return;
		try {

			// TextUtils.equals accepts nulls, so a null item type also returns here; only "subs"
			// purchases are recorded.
			if(!TextUtils.equals(billingPurchase.getItemType(), "subs"))
				return;

			setUsingMethod1(billingPurchase.getPurchaseTime());
			setUsingMethod2(billingPurchase.getOrderId());
		} catch (Exception exc) {
			Log.fail(TAG, "", exc);
		}
	}

	private static void setUsingMethod2(final String orderId) {
		final Boolean isPaid = determinePaidFromOrderId(orderId);
		// A null verdict is stored as a null property value rather than as either label.
		Analytics.setUserProperty("Subscription Status 2",	isPaid == null ? null : isPaid ? "subscribed" : "trial");
	}

	private static void setUsingMethod1(final long iPurchaseTime) {
		final long CurrentTime = System.currentTimeMillis();
		final boolean isPaid = determinePaidFromDates(iPurchaseTime, CurrentTime);
		Analytics.setUserProperty("Subscription Status 1", 	isPaid ? "subscribed" : "trial");
	}


	public static boolean determinePaidFromDates(final long purchaseTime,
												 final long currentTime) {
		final long duration = currentTime - purchaseTime;
		// Integer division truncates. 14 days 23 hours gives 14, which means trial; 15 days gives
		// 15, which means paid. A purchase time in the future gives zero or less, which also means
		// trial.
		final long durationInDays = duration / DAY_IN_MILLIS;
		return durationInDays > 14;
	}

	public static Boolean determinePaidFromOrderId(@Nullable final String orderId) {
		if(orderId == null)
			return null;

		// Only IDs that start with "GPA." are judged. Shorter than 24 characters gives null,
		// exactly 24 gives trial (false), and longer gives paid (true).
		if(!orderId.startsWith("GPA."))
			return null;

		if(orderId.length() < 24)
			return null;

		if(orderId.length() == 24)
			return false;

		return true;
	}
}
