/*
 * Builds the rows of a list of account templates, and checks whether a template picked from that
 * list may be used to add an account. onCreate registers an observer that reloads the list when
 * templates change or when provider (ITSP) loading finishes. A failed provider load schedules
 * reloads with a growing delay. reloadItems rebuilds mItems from generic, branded and ITSP
 * templates, filtered by feature settings, and dataProvider hands mItems to the view by position.
 * verifySelection takes a position in that same list, and filterBy narrows only the provider rows
 * by name.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.text.TextUtils
import androidx.annotation.MainThread
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.acctemplates.EItspParserResult
import com.lanvino.common.controller.settings.acctemplates.IAccountTemplatesObserver
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.kotlin.ListUtils
import com.lanvino.voip.R
import java.util.Locale

class AccountTemplateListPresenter : AbstractPresenter() {
    /**
     * Cleared and refilled on every reload and read directly by dataProvider, so positions include
     * header and info rows and change after each reload.
     */
    private val mItems: MutableList<AccountTemplateListItemData> = mutableListOf()

    /**
     * clean does nothing, so the rows stay until the next reload replaces them.
     */
    val dataProvider: ISimpleDataProvider<AccountTemplateListItemData> = object : ISimpleDataProvider<AccountTemplateListItemData> {
        override fun getItemsCount() = mItems.size
        override fun getItemAt(position: Int) = mItems[position]
        override fun clean() {}
    }
    private var mSearchString: String? = null
    /**
     * Counts provider-load failures since the last resetRetryCount call; it also decides whether
     * the provider header shows progress.
     */
    var mRetryCount = 0
        private set
    val settings: Settings
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val billingCtrl: BillingCtrl
        get() = BriaGraph.billingCtrl
    private val mAccountTemplatesObserver: IAccountTemplatesObserver = object : IAccountTemplatesObserver {
        override fun onAccTemplatesListChanged() {
            reloadItems()
        }

        // Success posts a reload, and Failure fires ITSP_LOADING_FAILED and may schedule a reload;
        // any other result is only logged.
        override fun onItspResult(result: EItspParserResult) {
            Log.i(TAG, "ITSP Result is " + result.name.uppercase(Locale.getDefault()))
            when (result) {
                EItspParserResult.Success -> post(Runnable { reloadItems() })
                EItspParserResult.Failure -> {
                    firePresenterEvent(Events.ITSP_LOADING_FAILED)
                    // With MAX_RETRY_COUNT at 5, failures one to five schedule reloads after 500,
                    // 1000, 1500, 2000 and 2500 ms, and any later failure only fires the event.
                    if (mRetryCount < MAX_RETRY_COUNT) {
                        mRetryCount++
                        reLoadAfterDelay(mRetryCount)
                    }
                }

                else -> {}
            }
        }
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()
        // Paired with clearing the observer in onDestroy, so the provider stops calling back into
        // this presenter after it is destroyed.
        settings.accountTemplatesProvider.setAccountTemplatesObserver(mAccountTemplatesObserver)
    }

    @MainThread
    override fun onDestroy() {
        settings.accountTemplatesProvider.setAccountTemplatesObserver(null)
        super.onDestroy()
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Each new subscriber gets a freshly built list and a LIST_RELOADED event.
        reloadItems()
    }

    private fun reLoadAfterDelay(retryCount: Int) {
        // The delay grows linearly with the attempt, for example 3 * 500 = 1500 ms.
        val delayMillis = retryCount * 500
        post(Runnable { reloadItems() }, delayMillis)
    }

    private fun reloadItems() {
        // The resulting order is a section header with generic and branded templates, then the
        // provider header with an optional info row and providers, and finally generic templates
        // when they are set to appear last.
        mItems.clear()

        val showGenericAccountsAtTheEnd = settings.getBool(ESetting.FeatureShowGenericAccLast)
        val genericAccounts = filterTemplates(getAccountTemplates(EAccTemplateType.Generic)).toMutableList()
        val brandedAccounts = filterTemplates(getAccountTemplates(EAccTemplateType.Branded)).sortedBy { it.name.lowercase(Locale.getDefault()) }.toMutableList()

        val itspAccounts = filterTemplates(getAccountTemplates(EAccTemplateType.Itsp)).sortedBy { it.name.lowercase(Locale.getDefault()) }.toMutableList()

        // Clearing after filtering hides generic templates at both possible positions.
        if(settings.getBool(ESetting.FeatureHideGenericAcc)) {
            genericAccounts.clear()
        }

        var templates: MutableList<AccountTemplateListItemData> = mutableListOf()
        if (!showGenericAccountsAtTheEnd) {
            templates.addAll(genericAccounts.map { AccountTemplateListItemData.Template(context, it) })
        }

        templates.addAll(brandedAccounts.map { AccountTemplateListItemData.Template(context, it) })

        // The first header is added only if that section has at least one row.
        if (templates.any()) {
            mItems.add(AccountTemplateListItemData.Header(getString(R.string.tAccountTemplatesSectionHeaderNoTemplate)))
            mItems.addAll(templates)
        }

        // Recorded before templates is replaced, because the generic-at-end step needs to know
        // whether the first header exists.
        val noTemplatesAdded = templates.isEmpty()
        templates = ArrayList()
        if (settings.getBool(ESetting.FeatureItsp)) {
            // Progress shows while no provider has arrived and retries remain; once mRetryCount
            // reaches MAX_RETRY_COUNT it stops even if the list is still empty.
            val showProgress = itspAccounts.isEmpty() && mRetryCount < MAX_RETRY_COUNT
            templates.add(AccountTemplateListItemData.HeaderWithProgress(getString(R.string.tAccountTemplatesSectionHeaderProviders), showProgress))

            // A null or empty search string shows every provider; only provider names are
            // searched, never generic or branded ones.
            val filteredProviders = if (!TextUtils.isEmpty(mSearchString)) {
                ListUtils.filter(itspAccounts) { accountTemplate ->
                    containsIgnoreCase(
                        accountTemplate.name,
                        mSearchString!!
                    )
                }
            } else {
                itspAccounts
            }

            // The info row appears only for a non-empty search that matches nothing.
            if (!TextUtils.isEmpty(mSearchString) && filteredProviders.isEmpty()) {
                templates.add(AccountTemplateListItemData.Info(getString(R.string.tNoProvider)))
            }

            templates.addAll(filteredProviders.map { AccountTemplateListItemData.Template(context, it) })
        }

        mItems.addAll(templates)

        if (showGenericAccountsAtTheEnd) {
            // For example, with FeatureItsp off and two branded templates, templates is empty and
            // noTemplatesAdded is false, so the generic rows join the branded section without a
            // second header.
            if (genericAccounts.any()) {
                // A separate header is needed unless the generic accounts directly follow the template section
                if (templates.any() || noTemplatesAdded) {
                    mItems.add(AccountTemplateListItemData.Header(getString(R.string.tAccountTemplatesSectionHeaderNoTemplate)))
                }

                mItems.addAll(genericAccounts.map { AccountTemplateListItemData.Template(context, it) })
            }
        }

        // Fired after mItems is complete, so a listener reading dataProvider sees the new rows.
        firePresenterEvent(Events.LIST_RELOADED)
    }

    /**
     * Keeps the input order. XMPP templates need IMPS on and XMPP not hidden, SMS API templates
     * need FeatureSMSApi, and types other than XMPP, SIP and SMS API are dropped. SIP templates
     * are always kept when generic, but non-generic ones are dropped when
     * FeatureProvisioningLoginOptions is set.
     */
    private fun filterTemplates(accountTemplates: List<AccountTemplate>): List<AccountTemplate> {
        val templates = ArrayList<AccountTemplate>(accountTemplates.size)

        val isImpsEnabled = settings.getBool(ESetting.FeatureImps)
        val isXmppEnabled = !settings.getBool(ESetting.FeatureHideXmppAcc)

        val hideSipAccounts = settings.getBool(ESetting.FeatureProvisioningLoginOptions)
        val smsApiEnabled = settings.getBool(ESetting.FeatureSMSApi)
        for (index in accountTemplates.indices) {
            when (val accountTemplate = accountTemplates[index]) {
                else -> {
                    if (accountTemplate.templateType == EAccTemplateType.Generic) {
                        if (accountTemplate.accountType == EAccountType.Xmpp) {
                            if (isImpsEnabled && isXmppEnabled) {
                                templates.add(accountTemplate)
                            }
                        } else if (accountTemplate.accountType == EAccountType.Sip) {
                            templates.add(accountTemplate)
                        } else if (accountTemplate.accountType == EAccountType.SmsApi && smsApiEnabled) {
                            templates.add(accountTemplate)
                        }
                    } else {
                        if (accountTemplate.accountType == EAccountType.Xmpp) {
                            if (isImpsEnabled && isXmppEnabled) {
                                templates.add(accountTemplate)
                            }
                        } else if (accountTemplate.accountType == EAccountType.Sip) {
                            if (!hideSipAccounts) {
                                templates.add(accountTemplate)
                            }
                        } else if(accountTemplate.accountType == EAccountType.SmsApi && smsApiEnabled) {
                            templates.add(accountTemplate)
                        }
                    }
                }
            }
        }

        return templates
    }

    fun verifySelection(index: Int): VerifySelectionResult {
        // index is a position in mItems, so header or info rows are not templates and yield an
        // Error result.
        val accountTemplate: AccountTemplate = (dataProvider.getItemAt(index) as? AccountTemplateListItemData.Template)?.let {
            it.accountTemplate
        } ?: run {
            CrashInDebug.with(TAG, "Invalid item: " + dataProvider.getItemAt(index))
            return VerifySelectionResult.Error("Invalid item")
        }

        val isImpsSupported = settings.getBool(ESetting.FeatureImps)
        val isImpEnabled = settings.getBool(ESetting.ImPresence)
        val isImpsFeaturePurchased = billingCtrl.isPurchased(EBillingItem.IMPSFeature)
        val autoBuyImps = settings.getBool(ESetting.FeatureAutoBuyImps)
        val isTrialMode = LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial
        val maxAccounts = settings.getInt(ESetting.MaxAccounts)
        val maxSipAccounts = settings.getInt(ESetting.MaxSipAccounts)
        val maxXmppAccounts = settings.getInt(ESetting.MaxXmppAccounts)
        val sipAccounts = accounts.getAccounts(AccountsFilter.SIP).size
        val xmppAccounts = accounts.getAccounts(AccountsFilter.XMPP).size
        // The total counts only SIP and XMPP accounts, so other account kinds do not count toward
        // MaxAccounts.
        val totalAccounts = sipAccounts + xmppAccounts

        // The overall limit is checked first. For example, with MaxAccounts 3 and two SIP plus one
        // XMPP account, even a SIP template gets the limit error.
        return if (totalAccounts >= maxAccounts) {
            VerifySelectionResult.Error(getString(R.string.tLimitOfAccountsReachedSimple))
        } else when(accountTemplate.accountType) {
            EAccountType.Sip -> if(sipAccounts >= maxSipAccounts) {
                VerifySelectionResult.Error(getString(R.string.tNotPossibleToAddSipAccount, maxSipAccounts))
            } else {
                VerifySelectionResult.Verified(accountTemplate)
            }

            // The XMPP checks run in order: IMPS support, the XMPP limit, purchase, then IM
            // presence; the first one that fails decides the message.
            EAccountType.Xmpp -> if(!isImpsSupported) {
                Log.e(TAG, "verifySelection - XMPP account selected, but IMPS feature is turned off")
                VerifySelectionResult.Error(getString(R.string.tUnknownError))
            } else if(xmppAccounts >= maxXmppAccounts) {
                VerifySelectionResult.Error(getString(R.string.tNotPossibleToAddXmppAccount, maxXmppAccounts))
            } else if(!isTrialMode && !autoBuyImps && !isImpsFeaturePurchased) {
                VerifySelectionResult.Error(getString(R.string.tXmppPremiumFeatureAlert))
            } else if(!isImpEnabled) {
                VerifySelectionResult.Error(getString(R.string.tXmppEnableIMPSAlert))
            } else VerifySelectionResult.Verified(accountTemplate)

            else -> VerifySelectionResult.Verified(accountTemplate)
        }
    }

    fun filterBy(searchString: String) {
        // Setting the string triggers an immediate reload with the narrowed provider rows.
        mSearchString = searchString
        reloadItems()
    }

    fun resetFilter() {
        // No reload happens here; the full provider list appears on the next reload.
        mSearchString = null
    }

    fun resetRetryCount() {
        // Re-enables retries after failures and lets the provider header show progress again while
        // the list is empty.
        mRetryCount = 0
    }

    private fun getAccountTemplates(vararg templateTypes: EAccTemplateType): List<AccountTemplate> {
        return settings.accountTemplatesProvider.getAccountTemplates(*templateTypes)
    }

    sealed class Events : IPresenterEventTypeEnum {
        object LIST_RELOADED : Events()
        object ITSP_LOADING_FAILED : Events()
    }

    /**
     * Verified carries the chosen template; Error carries a message string, localized in most
     * cases.
     */
    sealed class VerifySelectionResult {
        class Verified(val template: AccountTemplate) : VerifySelectionResult()
        class Error(val text: String) : VerifySelectionResult()
    }

    companion object {
        private const val TAG = "AccountTemplateListPresenter"
        /**
         * Shared by all presenter instances and changeable from outside, so changing it alters the
         * retry limit and the progress rule everywhere.
         */
        var MAX_RETRY_COUNT = 5
        /**
         * Returns false for a null or empty name or an empty search string; otherwise it
         * lowercases both with the default locale and tests for a substring match.
         */
        private fun containsIgnoreCase(str: String?, searchStr: String): Boolean {
            if (TextUtils.isEmpty(str)) {
                return false
            }

            return if (TextUtils.isEmpty(searchStr)) {
                false
            } else str?.lowercase(Locale.getDefault())?.contains(searchStr.lowercase(Locale.getDefault())) == true
        }
    }
}
