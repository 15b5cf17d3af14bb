/*
 * Holds either an existing account or a template, chosen by setConfiguration, which must run
 * before getValue or save. getValue reads from whichever is set. The first save of a template
 * creates the account, and later saves update it. Each save writes all given values in one
 * transaction and reports back by event: SAVED on success, or SHOW_ERROR with a message.
 */
package com.lanvino.voip.ui.main.settings.accountdetails

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/**
 * One account's main settings. With mode "create" the account is made from the template that
 * "template" names; otherwise the account "account_id" is edited.
 */
class AccountDetailsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        SAVED,
        SHOW_ERROR
    }

    private var mTemplate: AccountTemplate? = null
    private var mAccount: Account? = null

    val isCreating: Boolean get() = mAccount == null

    fun setConfiguration(bundle: Bundle?) {
        if (bundle?.getString("mode") == "create") {
            val name = bundle.getString("template")
            mAccount = null
            // If the name matches no template, mTemplate is null, getValue gives empty strings,
            // and save reports tUnknownError.
            mTemplate = BriaGraph.settings.accountTemplatesProvider.getAccountTemplates().firstOrNull { it.name == name }
        } else {
            // A missing bundle or key gives id -1. If getAccount returns null, both fields are
            // null and the screen behaves as for an unknown template.
            mAccount = BriaGraph.accounts.getAccount(bundle?.getInt("account_id", -1) ?: -1)
            mTemplate = null
        }
    }

    /** The value the account, or for a new one its template, holds. */
    fun getValue(setting: EAccountSetting): String = (mAccount?.getStr(setting) ?: mTemplate?.getStr(setting)) ?: ""

    fun save(values: Map<EAccountSetting, String>) {
        var account = mAccount
        if (account == null) {
            val template = mTemplate ?: return firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tUnknownError))
            val result = BriaGraph.accounts.createAccount(template)
            account = result.account ?: return firePresenterEvent(Events.SHOW_ERROR, result.error)
            // Kept, so that a second save updates this account instead of creating another.
            mAccount = account
        }
        val transaction = account.data.transaction
        // Every value goes into one transaction, which a single updateAccount call applies.
        values.forEach { (setting, value) -> transaction.set(setting, value) }
        BriaGraph.accounts.updateAccount(account, transaction)
        firePresenterEvent(Events.SAVED)
    }
}
