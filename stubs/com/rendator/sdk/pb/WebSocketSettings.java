// Stand-in for the SDK: WebSocket connection settings (the stand-in never opens the URL).
package com.rendator.sdk.pb;

public class WebSocketSettings {
	public String webSocketURL = "";
	public boolean logJSONPayload;

	public boolean isLogJSONPayload() {
		return logJSONPayload;
	}

	public void setLogJSONPayload(boolean logJSONPayload) {
		this.logJSONPayload = logJSONPayload;
	}
}
