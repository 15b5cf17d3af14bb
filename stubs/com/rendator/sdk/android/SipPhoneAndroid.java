// Stand-in for the SDK: the Android phone object.
package com.rendator.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.XmppAccount;

/** Follows the device's connectivity: when the data network goes, its accounts' registrations and connections drop. */
public class SipPhoneAndroid extends SipPhone {

	private final Context context;

	public SipPhoneAndroid(Context context) {
		this.context = context;
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (!networkUp()) {
					SipAccount.networkLost(SipPhoneAndroid.this);
					XmppAccount.networkLost(SipPhoneAndroid.this);
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected boolean networkUp() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Context getContext() {
		return context;
	}
}
