/*
 * Mutable holder that the onboarding SAX handlers fill while parsing; phoneId can be set only
 * through setAiratelPhoneId.
 */
package com.lanvino.common.controller.onboarding

class OnboardingData {
	var isWipe: Boolean = false
	var isSuccess: Boolean = false
	var phoneId: String? = null
		private set


	var provisioningUserName: String? = null
	var provisioningPassword: String? = null

	fun setAiratelPhoneId(airatelPhoneId: String) {
		this.phoneId = airatelPhoneId
	}
}
