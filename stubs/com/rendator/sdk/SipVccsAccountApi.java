// Stand-in for the SDK: the conference (VCCS) account API; only its link-parsing result so far.
package com.rendator.sdk;

public class SipVccsAccountApi {

	public static class CrackVCCSURLResult {
		public String outWebSocketURL = "";
		public String outServerName = "";
		public String outConferenceCode = "";
	}
}
