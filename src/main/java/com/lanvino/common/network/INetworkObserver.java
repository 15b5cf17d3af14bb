/*
 * Declares a callback for network connect and disconnect events, with enums for link type, mobile
 * data generation and phone monitoring state.
 */
package com.lanvino.common.network;

import androidx.annotation.NonNull;

public interface INetworkObserver {
	void onNetworkConnected(@NonNull ENetworkType localType, @NonNull EMobileType mobileType);
	void onNetworkDisconnected();
	
	enum ENetworkType
	{
		NONE, WIFI, MOBILE, ETHERNET;
	}

	enum EMobileType
	{
		eNone, e3G, e3_5G, e3_75G, e4G, eCdma, eEvDo0, eEvDoA;
	}

	enum EPhoneMonitoring
	{
		AVAILABLE, LOST, POWEROFF, EMERGENCY
	}
}
