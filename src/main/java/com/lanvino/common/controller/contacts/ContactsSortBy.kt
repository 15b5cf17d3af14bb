package com.lanvino.common.controller.contacts

/**
 * Which name part the contact lists sort by; the raw value is the one stored in the
 * ContactSortOrder setting.
 */
enum class ContactsSortBy(val rawValue: Int) {
    FirstName(0),
    LastName(1);

    companion object {
        /** An unknown value falls back to sorting by first name. */
        @JvmStatic
        fun fromRawIntValue(value: Int): ContactsSortBy =
            values().firstOrNull { it.rawValue == value } ?: FirstName
    }
}
