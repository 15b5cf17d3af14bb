package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import androidx.annotation.StringRes
import com.lanvino.common.R
import java.io.Serializable

/** A telephone entry of a vCard: the number, its type flags, and whether it is the preferred one. */
data class VCardPhoneNumber(
    val number: String,
    val phoneTypes: Set<Type>,
    val isPreferred: Boolean
) : Serializable {

    /** The vCard TEL type flags, each with the label shown for it. */
    enum class Type(@StringRes private val label: Int) {
        Fax(R.string.tWorkFax),
        PagerVCard(R.string.tPager),
        Cell(R.string.tPhoneTypeMobile),
        Video(R.string.tVideoNumber),
        Bbs(R.string.tPhoneTypeOther),
        Modem(R.string.tPhoneTypeOther),
        Isdn(R.string.tPhoneTypeOther),
        Pcs(R.string.tPhoneTypeOther),
        Home(R.string.tHome),
        Work(R.string.tPhoneTypeWork),
        Voice(R.string.tPhoneTypeMain);

        fun getName(context: Context): String = context.getString(label)
    }
}
