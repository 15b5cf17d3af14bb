package com.lanvino.common.controller.license;

/** How the installed build is licensed as a whole. */
public enum EBaseLicenseType {
    /** A build given away with every feature. */
    eFree,
    /** A time-limited evaluation build. */
    eTrial,
    /** A store build: features and the subscription are bought through the store's billing. */
    eAndroidMarket
}
