// Stand-in for the SDK: the Android phone object.
package com.rendator.sdk.android;

import android.content.Context;

import com.rendator.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {

	private final Context context;

	public SipPhoneAndroid(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
