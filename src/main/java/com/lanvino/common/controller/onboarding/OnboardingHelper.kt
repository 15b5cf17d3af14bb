/*
 * Builds the XML body of an onboarding request as a string from settings, device and locale data.
 * The register type picks the opening element. REGISTER writes a register element with optional
 * activation-code and push attributes, and REFRESH writes a login element that carries the user
 * and password. Both then take the same trailing device attributes and close the document.
 */
package com.lanvino.common.controller.onboarding

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Utils

object OnboardingHelper {
	fun generateXmlForRequest(
		mContext: Context,
		settings: Settings,
		username: String,
		pushtoken: String,
		password: String,
		registerType: OnboardingModule.Companion.RegisterType
	): String {
		val spid = settings.getStr(ESetting.ProvisioningSPID)
		val deviceType = if (Utils.Build.isTabletBuild(mContext)) "android.tablet" else "android.phone"

		val locale = AndroidUtils.getCurrentLocale(mContext)
		val language = locale.language
		val localeString = locale.toString()

		//build the request in XML
		val request = StringBuilder(200)
		if (registerType == OnboardingModule.Companion.RegisterType.REGISTER) {
			request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			request.append("<cpc_mobile version=\"1.0\">\n")
			request.append(" <register\n")

			// The activation code and the push attributes are each gated by their own setting, so
			// either block can be absent from the register element.
			if (settings.getBool(ESetting.DeviceRegNeedsActivationCode)) {
				val activationCode = settings.getStr(ESetting.ActivationCode)
				// htmlEncode escapes quotes, ampersands and angle brackets, so a value cannot end
				// its attribute early or open a new element.
				request.append("   activationCode=\"").append(TextUtils.htmlEncode(activationCode)).append("\"\n")
			}

			if (settings.getBool(ESetting.FeatureDeviceRegistration)) {
				request.append("   pushToken=\"").append(TextUtils.htmlEncode(pushtoken)).append("\"\n")
				request.append("   pushEnvironment=\"production\"\n")
				request.append("   pushServerType=\"GCM\"\n")
			}
		}
		if (registerType == OnboardingModule.Companion.RegisterType.REFRESH) {
			request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			request.append("<cpc_mobile version=\"1.0\">\n")
			request.append(" <login\n")
			request.append("   user=\"").append(TextUtils.htmlEncode(username)).append("\"\n")
			request.append("   password=\"").append(TextUtils.htmlEncode(password)).append("\"\n")
		}
		val os = BriaGraph.getDevice().firmwareVersion
		// These attributes continue whichever opening element was written, and the self-closing
		// tag ends it. For example, REFRESH yields <login user=… password=… uuid=… … /> inside
		// cpc_mobile.
		request.append("   uuid=\"").append(TextUtils.htmlEncode(username)).append("\"\n")
			.append("   man=\"Android\"\n")
			.append("   device=\"").append(TextUtils.htmlEncode(Build.MODEL)).append("\"\n")
			.append("   os=\"").append(TextUtils.htmlEncode(os)).append("\"\n")
			.append("   loc=\"").append(localeString).append("\"\n")
			.append("   lang=\"").append(language).append("\"\n")
			.append("   spid=\"").append(TextUtils.htmlEncode(spid)).append("\"\n")
			.append("   build=\"").append(TextUtils.htmlEncode(Utils.Build.getFullVersion(mContext))).append("\"\n")
			.append("   type=\"").append(TextUtils.htmlEncode(deviceType)).append("\"\n")
			.append(" />\n")
			.append("</cpc_mobile>\n")
		return request.toString()
	}
}
