package com.lanvino.common.uiframework.helpers.badges;

/**
 * The places in the UI that carry a badge.
 */
public enum BadgeId {
    CONTACTS,
    SETTINGS
}
