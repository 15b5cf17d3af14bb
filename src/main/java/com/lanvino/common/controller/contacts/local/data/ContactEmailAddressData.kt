package com.lanvino.common.controller.contacts.local.data

import android.provider.ContactsContract.CommonDataKinds.Email
import java.io.Serializable

/** One e-mail address of a phone contact, with its contacts-provider type and custom label. */
data class ContactEmailAddressData @JvmOverloads constructor(
    var email: String,
    var type: Type = Type.HOME,
    var label: String? = null
) : Serializable {

    /** The contacts provider's e-mail types; rawType is the stored TYPE value. */
    enum class Type(val rawType: Int) {
        CUSTOM(Email.TYPE_CUSTOM),
        HOME(Email.TYPE_HOME),
        WORK(Email.TYPE_WORK),
        OTHER(Email.TYPE_OTHER),
        MOBILE(Email.TYPE_MOBILE);

        companion object {
            /** An unknown stored value counts as OTHER. */
            @JvmStatic
            fun fromRawType(rawType: Int): Type = values().firstOrNull { it.rawType == rawType } ?: OTHER
        }
    }
}
