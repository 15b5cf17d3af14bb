/*
 * Keeps a BroadWorks enterprise contact list and BroadWorks account credentials in step with the
 * account registration state. When the BroadWorks feature setting is on, the constructor waits for
 * the controller observable to emit on the main thread. It then stores the billing and
 * service-management controllers and only after that registers for account state changes. When the
 * chosen SIP account registers, its XSI credentials are written into the account and all
 * BroadWorks data is reloaded. Separately, reloadContactData pages the enterprise directory on a
 * worker thread, swaps in a sorted list and notifies attached observers.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.Collections

class BroadworksModule(val settings: Settings, val context: Context, private val accounts: IAccounts, observableController: Observable<Any?>) : IAccountsStateObserver, IObservable<IBroadworksObserver> {

    private val TAG = "BroadworksModule"

    /**
     * Observers are held weakly through attachWeakObserver, so a listener that is no longer
     * referenced elsewhere stops receiving updates without a detach.
     */
    private val m_observableAdapter = SyncObservableDelegate<IBroadworksObserver>()

    /**
     * Volatile so that readers on other threads see the list reference the reload thread assigns.
     */
    @Volatile
    private var mAllData = ArrayList<BWContactDataObject>()
    /**
     * Non-null while a reload is running, and reloadContactData returns early in that case. It is
     * checked on the caller's thread and cleared on the worker thread.
     */
    private var mRunningReloadContactDataThread: Thread? = null
    private lateinit var mBWServiceMgtCtrl: BWServiceMgtController
    private lateinit var mBillingCtrl: IBillingCtrlActions
    private lateinit var mControllersDisposable: Disposable

    init {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // With the feature off, nothing subscribes, so the lateinit controllers stay unset and
            // this module never attaches as a state observer.
            mControllersDisposable = observableController
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        mBillingCtrl = BriaGraph.billingCtrl as IBillingCtrlActions
                        mBWServiceMgtCtrl = BriaGraph.bwServiceMgtController
                        // Attached only after both controllers are assigned, so onStateChanged,
                        // which calls mBWServiceMgtCtrl, cannot run before it is set.
                        accounts.attachStateObserver(this@BroadworksModule)
                    },
                    { error -> Log.e(TAG, "Failed to load controllers", error) })
        }
    }

    /**
     * Example: feature and BroadWorksEnabled on with a free or trial license gives true without
     * asking billing. A paid license without FeatureAutoBuyBW falls through to the purchase check,
     * which needs mBillingCtrl to have been received.
     */
    val isBroadworksFullEnabled: Boolean
        get() {
            return if (!settings.getBool(ESetting.FeatureBroadWorks) || !settings.getBool(ESetting.BroadWorksEnabled)) {
                false
            } else if (LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eFree || LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial || settings.getBool(ESetting.FeatureAutoBuyBW)) {
                true
            } else mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature)
        }

    /**
     * Looks up the account whose nickname is stored in BroadWorksAccountId and falls back to the
     * primary account. It returns null only when the feature is off.
     */
    @get:Throws(BroadWorksException::class)
    val broadWorksAccount: Account?
        get() {
            if (settings.getBool(ESetting.FeatureBroadWorks)) {
                var account: Account? = accounts.getAccountByNickname(settings.getStr(ESetting.BroadWorksAccountId))
                if (account == null) {
                    account = accounts.primaryAccount
                    if (account == null) {
                        throw BroadWorksException("No BroadWorks and no primary account defined.")
                    } else {
                        // Persists the fallback's nickname, so later calls find the same account
                        // directly even if the primary account changes.
                        settings.set(ESetting.BroadWorksAccountId, account.nickname)
                    }
                }
                return account
            }
            return null
        }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {

    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Ignores everything except a SIP account reaching Registered while BroadWorks is fully
        // enabled.
        if (account.type !== EAccountType.Sip || state !== ERegistrationState.Registered || !isBroadworksFullEnabled) {
            return
        }
        try {
            val bwAccount = broadWorksAccount
            // The non-null assertion holds because isBroadworksFullEnabled already required the
            // feature setting, and broadWorksAccount throws rather than returning null when the
            // feature is on.
            if (account.id == bwAccount!!.id) {
                var user = settings.getStr(ESetting.BroadWorksXsiUsername)
                var password = settings.getStr(ESetting.BroadWorksXsiPassword)
                // Each field falls back on its own. An XSI username with an empty XSI password
                // yields that username paired with the provisioning password.
                if (TextUtils.isEmpty(user)) {
                    user = settings.getStr(ESetting.ProvisioningUsername)
                }
                if (TextUtils.isEmpty(password)) {
                    password = settings.getStr(ESetting.ProvisioningPassword)
                }
                if (user != null && password != null) {
                    val data = bwAccount.data
                    val transaction = data.transaction
                    transaction[EAccountSetting.BwUserName] = user
                    transaction[EAccountSetting.BwPassword] = password
                    // Credentials are committed to the account before the reload, so the reload
                    // reads the updated values.
                    accounts.updateAccount(bwAccount, transaction)
                    mBWServiceMgtCtrl.reloadAllBroadWorksData()
                }
            }
        } catch (e: BroadWorksException) {
            Log.i(TAG, e.message)
        }
    }

    fun clearAllCollections() {

    }

    /**
     * This is the live list, not a copy. A reload replaces it with a new list on its own thread.
     */
    val fullData: ArrayList<BWContactDataObject>
        get() {
            return mAllData
        }

    /**
     * Does a case-insensitive scan returning the first match. A null id matches nothing and gives
     * null. The loop reads mAllData once, so a concurrent swap does not disturb it.
     */
    fun getBWContactByID(id: String?): BWContactDataObject? {
        Log.i(TAG, "getBWContactByID $id")
        for (user in mAllData) {
            if (user.getUserID() != null && user.getUserID().equals(id, ignoreCase = true)) {
                return user

            }
        }
        return null
    }

    fun reloadContactData() {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            if (mRunningReloadContactDataThread != null) {
                Log.i(TAG, "reloadContactData: in progress, return")
                return
            }
            try {
                // Throws BroadWorksException, caught below, when no BroadWorks or primary account
                // exists. In that case no thread is started.
                val broadWorksAccount = this.broadWorksAccount!!

                mRunningReloadContactDataThread =
                    Thread(Runnable {
                        val tempArrayList = ArrayList<BWContactDataObject>()
                        var iFirst = 1
                        // Placeholder total that only lets the loop start. The first page replaces
                        // it with the server's total.
                        var iTotal = 10
                        // Page size requested per call.
                        var iLength = 100
                        // Load the enterprise directory page by page until all records are read
                        while (iFirst <= iTotal) {
                            try {
                                Log.i(TAG, "reloadContactData: start load page i=$iFirst")
                                val result =
                                    BroadWorksConnectionManager.loadEnterprise(
                                        broadWorksAccount.getStr(EAccountSetting.BwUserName),
                                        broadWorksAccount.getStr(EAccountSetting.Domain),
                                        broadWorksAccount.getStr(EAccountSetting.BwPassword),
                                        Settings.get(context).getStr(ESetting.BroadWorksXsiServer),
                                        iFirst, iLength
                                    )
                                Log.i(
                                    TAG,
                                    "reloadContactData: page i=" + result.startIndex + ", n=" + result.numberOfRecords + " of " + result.totalAvailableRecords + " records was successfully loaded"
                                )
                                // Example with 250 records: pages start at 1, 101 and 201. The
                                // last page returns 50, so iFirst becomes 251, which exceeds 250
                                // and ends the loop.
                                iFirst = result.startIndex + result.numberOfRecords
                                iTotal = result.totalAvailableRecords
                                tempArrayList.addAll(BroadWorksObjectConversion.toDataObjects(result))
                            } catch (e: BroadWorksException) {
                                e.printStackTrace()
                                // A failed page ends paging. Pages already loaded still replace
                                // the list below. A failed first page keeps the existing list.
                                if (iFirst == 1) {
                                    mRunningReloadContactDataThread = null
                                    return@Runnable
                                }
                                break
                            }
                        }
                        // Results are built off to the side and sorted by BWContactDataObject's
                        // own ordering, so mAllData changes only in this swap.
                        Collections.sort(tempArrayList)
                        mAllData = tempArrayList
                        Log.i(TAG, "reloadContactData: complete, size is=" + mAllData.size)
                        // Observers are notified from this reload thread, not the main thread.
                        fireOnBWContactListUpdated()
                        // Cleared last, so a new reload cannot start before this one has published
                        // and notified.
                        mRunningReloadContactDataThread = null
                    }, "ReloadContactDataThread")
                mRunningReloadContactDataThread?.start()
            } catch (e: BroadWorksException) {
                Log.i(TAG, e.message)
            }
        }
    }

    private fun fireOnBWContactListUpdated() {
        notifyObserver { observer -> observer.onBWContactListUpdated() }
    }

    private fun notifyObserver(notification: INotificationAction<IBroadworksObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    override fun attachWeakObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.detachObserver(observer)
    }

    fun startDirectorySearch() {
        // Only re-sends the list-updated notification for the current list. It does not reload.
        fireOnBWContactListUpdated()
    }

    fun stopDirectorySearch() {

    }

    /**
     * Builds a new list of ten entries, test0 through test9, on each access. Every constructor
     * argument of an entry is that same string.
     */
    val fakeList: ArrayList<BWContactDataObject>
        get() {
            val list = ArrayList<BWContactDataObject>()
            var com1: BWContactDataObject
            for (i in 0..9) {
                val userId = "test$i"
                com1 = BWContactDataObject(userId, userId, userId, userId, userId, userId, userId, userId, userId, userId, userId, userId)
                list.add(com1)
            }
            return list
        }
}
