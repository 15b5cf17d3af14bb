/*
 * SAX handler that copies the provisioning username and password from data elements into an
 * OnboardingData.
 */
package com.lanvino.common.controller.onboarding

import android.text.TextUtils
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class IpcoOnboardingHandler(private val mOnboardingData: OnboardingData) : DefaultHandler() {

	@Throws(SAXException::class)
	override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
		if(TextUtils.equals(localName, "data")) {
			//Find the "name" attribute
			val name: String? = attributes.getValue("name")
			val value: String?  = attributes.getValue("value")

			// Names match case-insensitively. A matching element without a value attribute stores
			// null, and a repeated name overwrites the earlier value.
			if(name.equals("provisioningUsername", ignoreCase = true)) {
				mOnboardingData.provisioningUserName = value
			}

			if(name.equals("provisioningPassword", ignoreCase = true)) {
				mOnboardingData.provisioningPassword = value
			}

		}
	}

	companion object {
		private const val TAG = "IpcoOnboardingHandler"
	}
}
