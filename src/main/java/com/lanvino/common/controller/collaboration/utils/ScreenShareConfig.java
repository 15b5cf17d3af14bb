package com.lanvino.common.controller.collaboration.utils;

/** Where the screen share of the monitored conference is shown. */
public class ScreenShareConfig {
    private final String mUrl;

    public ScreenShareConfig(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
