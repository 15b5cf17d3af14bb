/*
 * Models the rows of an account template list as a sealed set of kinds: headers, a header with a
 * progress flag, info text, and template rows with a display name and icon URI.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.util.AndroidUtils

sealed class AccountTemplateListItemData() {
    /* simple subtitile header */
    data class Header(val text: String): AccountTemplateListItemData()

    /* simple subtitile header with progressbar */
    data class HeaderWithProgress(val text: String, val showProgressIndicator: Boolean): AccountTemplateListItemData()

    data class Info(val text: String): AccountTemplateListItemData()

    data class Template(val text: String, val iconUri: String): AccountTemplateListItemData() {
        constructor(context: Context, accountTemplate: AccountTemplate): this(AndroidUtils.replaceStringResource(context, accountTemplate.name), accountTemplate.iconUrl) {
            this.accountTemplate = accountTemplate
        }

        /**
         * Set only by the secondary constructor, so reading it on a Template built with the
         * primary constructor or with copy throws. Since it is outside the primary constructor,
         * equals and hashCode ignore it.
         */
        lateinit var accountTemplate: AccountTemplate
    }
}
