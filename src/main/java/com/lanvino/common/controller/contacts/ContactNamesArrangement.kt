package com.lanvino.common.controller.contacts

/**
 * How a contact's name parts are put together for display; the raw value is the one stored in
 * the ContactDisplayOrder setting.
 */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(0),
    LastNameThenFirstName(1);

    companion object {
        /** An unknown value falls back to first name then last name. */
        @JvmStatic
        fun fromRawIntValue(value: Int): ContactNamesArrangement =
            values().firstOrNull { it.rawValue == value } ?: FirstNameThenLastName
    }
}
