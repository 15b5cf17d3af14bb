package com.lanvino.common.util;

/**
 * Constants shared across the app.
 */
public final class GlobalConstants {

    private GlobalConstants() {
    }

    /**
     * The kinds of contact list (tab) a contact comes from.
     */
    public enum EContactsFilterType {
        CONTACTS,
        BUDDIES,
        FAVORITES,
        FRIENDS,
        DIRECTORY,
        BROADWORKS,
        LDAP,
        TEAM,
        PTT,
        UNKNOWN
    }
}
