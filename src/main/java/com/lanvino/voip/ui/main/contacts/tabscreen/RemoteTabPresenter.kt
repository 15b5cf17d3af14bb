/*
 * Runs a remote directory contacts tab. On creation it picks one directory data provider by
 * feature checks (LDAP, then BroadWorks, then Genband) and subscribes to its callbacks, turning
 * each finished load into presenter events for the view. Search calls are forwarded to that
 * provider. The last clicked item is kept and packed into a Bundle when the details screen is
 * requested. onCreate must run before any method that reads dataProvider.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R

open class RemoteTabPresenter : AbstractPresenter() {

    /**
     * Set only by createDataProvider; because it is lateinit, reading it before that, or when no
     * feature branch matched, throws.
     */
    lateinit var dataProvider: IContactActionDataProvider<*>
    /**
     * Starts empty, so getActiveItemData puts a null CONTACT_ID until storeClickDesciptor is
     * called.
     */
    protected var activClickDescriptor: RemoteTabAdapter.ClickDescriptor = RemoteTabAdapter.ClickDescriptor(null, null)

    private val iExtendedFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            // Fires for every load whether or not isEmpty is true, refreshing the list before
            // visibility is set up.
            firePresenterEvent(Events.LIST_UPDATED)
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

        override fun onDataLoading() {
        }

        override fun addedItem() {

        }

        override fun removedItem(parentPostion: Int?, childPosition: Int?) {

        }

        override fun updatedItem(parentPosition: Int, childPosition: Int?) {

        }
    }

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        SHOW_TOAST,
        SETUP_VISIBILITY,
        SHOW_DETAILS_SCREEN
    }

    override fun onCreate() {
        super.onCreate()
        createDataProvider()
        // Must follow createDataProvider, since the listener is attached to the provider chosen
        // there.
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    fun createDataProvider() {
        // The first true check wins, so with both LDAP and BroadWorks active the LDAP provider is
        // used; the Genband branch throws if genbandContactModule is null.
        when {
            isLdapFeature() -> dataProvider = LdapDataProvider(BriaGraph.ldapModule, BriaGraph.settings)
            isBroadworksFeature() -> dataProvider = BroadworksDataProvider(BriaGraph.broadWorksModule)
            isGenbandFeature() -> dataProvider = GenbandDirectoryDataProvider(BriaGraph.genbandContactModule!!)
        }
    }

    open fun getActiveItemData(): Bundle {
        val bundle = Bundle()
        // Checks run in the same order as in createDataProvider so the type matches the provider;
        // for Genband the returned Bundle stays empty.
        when {
            isLdapFeature() -> {
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.LDAP)
                bundle.putString("CONTACT_ID", activClickDescriptor.item?.uniqueIdentifier)
            }
            isBroadworksFeature() -> {
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BROADWORKS)
                bundle.putString("CONTACT_ID", activClickDescriptor.item?.uniqueIdentifier)
            }
            isGenbandFeature() -> {
            }
        }
        return bundle
    }

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }

    fun isDataProviderLoading(): Boolean {
        // Cast throws if the chosen provider does not implement IFilterableDataProvider.
        return (dataProvider as IFilterableDataProvider<*>).isDataLoading
    }

    fun isDataProviderEmpty(): Boolean {
        return dataProvider.itemsCount == 0
    }

    fun getLoadingString(): String {
        return resources.getString(R.string.tContactsLoading)
    }

    fun getErrorDataString(): String {
        // errorDataString is used as a string resource id.
        return resources.getString(dataProvider.errorDataString)
    }

    /**
     * Each search call casts the provider to IRemotePerson and throws if it does not implement it.
     */
    open fun startRemoteProcess(query: CharSequence) {
        (dataProvider as IRemotePerson).startRemoteProcess(query)
    }

    open fun stopRemoteProcess() {
        (dataProvider as IRemotePerson).stopRemoteProcess()
    }

    open fun clearAllSearchData() {
        (dataProvider as IRemotePerson).clearAllSearchData()
    }

    private fun isLdapFeature(): Boolean {
        // LDAP counts only when both the feature setting and the enabled setting are true.
        return Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)
    }

    private fun isGenbandFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureGenband)
    }

    private fun isBroadworksFeature(): Boolean {
        // Unlike the other two checks, this reads module state rather than Settings.
        return BriaGraph.broadWorksModule.isBroadworksFullEnabled
    }

    /**
     * Overwrites the previous click, which getActiveItemData reads.
     */
    fun storeClickDesciptor(desc: RemoteTabAdapter.ClickDescriptor) {
        activClickDescriptor = desc
    }

}
