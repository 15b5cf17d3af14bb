/*
 * SAX handler that fills an OnboardingData from each element of an onboarding response as the
 * element is parsed.
 */
package com.lanvino.common.controller.onboarding

import android.text.TextUtils
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class AiratelOnboardingHandler(private val mOnboardingData: OnboardingData) : DefaultHandler() {

	@Throws(SAXException::class)
	override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
		super.startElement(uri, localName, qName, attributes)

		//looking for
		// - wipe data
		// - success flag
		// - phone id

		if (localName == "data") {
			// isWipe is set only by a data element named wipeData (case-insensitive) with value
			// true, and nothing sets it back to false.
			val name: String? = attributes.getValue("name")
			val value: String?  = attributes.getValue("value")

			if (name.equals("wipeData",ignoreCase = true) && value.equals("true",ignoreCase = true)) {
				mOnboardingData.isWipe = true
			}
		}

		var i = 0
		val count = attributes.length

		// Any element carrying a success attribute sets isSuccess, not only data elements;
		// parseBoolean gives false for anything but a case-insensitive "true", so a later
		// success="no" clears an earlier true.
		while (i < count) {
			val attrName = attributes.getLocalName(i)
			val attrValue = attributes.getValue(i)
			if (attrName == AIRA_SUCCESS) mOnboardingData.isSuccess = java.lang.Boolean.parseBoolean(attrValue)
			i++
		}

		// Any element with a "value" attribute but the wipe-data flag overwrites phoneId, so the last
		// one parsed wins.
		val phoneId = attributes.getValue("value")
		if (!TextUtils.isEmpty(phoneId) && !attributes.getValue("name").equals("wipeData", ignoreCase = true)) {
			mOnboardingData.setAiratelPhoneId(phoneId)
		}
	}

	companion object {
		private const val TAG = "AiratelOnboardingHandler"
		private const val AIRA_SUCCESS = "success"
	}
}
