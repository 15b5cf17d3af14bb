package com.lanvino.common.util;

/** A web page shown as an extra tab or settings entry, as provisioning describes it. */
public class CustomWebTab {
    public String title;
    public String icon;
    public String url;
    public boolean enabled;
    public int index;
}
