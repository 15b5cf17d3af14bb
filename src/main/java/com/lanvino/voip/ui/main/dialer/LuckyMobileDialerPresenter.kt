package com.lanvino.voip.ui.main.dialer

/**
 * The dialer of the Wi-Fi-only brand: its screen checks Wi-Fi through the base presenter's
 * isWifiOnlyRegistration and noWiFiConnectivity.
 */
class LuckyMobileDialerPresenter : DialerPresenter()
