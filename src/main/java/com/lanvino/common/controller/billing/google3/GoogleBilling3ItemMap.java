/*
 * Maps billing items to SKU strings and back, using one static table filled once when the class
 * loads. getSku looks an item up directly, getItem scans the table in reverse, and getAllSkus
 * copies the values into a fresh set.
 */
package com.lanvino.common.controller.billing.google3;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleBilling3ItemMap {

	private static final String TAG = "GoogleBilling3ItemMap";
	private static EnumMap<EBillingItem, String> mSKUs = new EnumMap<>(EBillingItem.class);

	static {
		mSKUs.put(EBillingItem.AMRWBCodec,					"amrwb");
		mSKUs.put(EBillingItem.BroadWorksFeature,	        "broadworks");
		mSKUs.put(EBillingItem.G729Codec,					"g729ac");
		mSKUs.put(EBillingItem.IMPSFeature,					"imps");
		mSKUs.put(EBillingItem.VideoFeature,				"video");

		mSKUs.put(EBillingItem.SubscriptionLicenseMonthly,	"submonthly");
		mSKUs.put(EBillingItem.SubscriptionLicenseAnnual,	"subannual");
	}

	/**
	 * Returns null for any item that has no entry in the table.
	 */
	public static String getSku(EBillingItem nItem) {
		return mSKUs.get(nItem);
	}

	static Set<String> getAllSkus() {
		return new HashSet<>(mSKUs.values());
	}

	@Nullable
	public static EBillingItem getItem(String sku) {
		// A linear scan; a null or unknown sku matches no value, so the miss is logged and null is
		// returned.
		for (final Map.Entry<EBillingItem, String> itemEntry : mSKUs.entrySet()) {
			if (itemEntry.getValue().equals(sku)) {
				return itemEntry.getKey();
			}
		}
		Log.e(TAG, "getItem - Invalid SKU: " + sku);
		return null;
	}
}
