package com.lanvino.common.controller.license.features;

/** Features that a licence grants. */
public enum EFeature {
    /** Instant messaging and presence. */
    IMPS,
    Video
}
