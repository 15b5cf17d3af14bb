/*
 * Backs a multi-select picker for choosing buddies to add to a chat room. The picker builds a
 * filterable provider over the XMPP buddy list, sorted with the buddy comparator. It forwards the
 * online-status filter and the already-present member ids straight to that provider. Between
 * onSubscribe and onUnsubscribe, buddy and network observers are attached: list updates and
 * network changes trigger a refilter, while presence changes and removals become index-carrying
 * presenter events that the screen maps onto adapter notifications.
 */
package com.lanvino.voip.ui.shared.pickers

import androidx.annotation.MainThread
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

class ChatRoomMembersPickerPresenter : AbstractAdvancedPickerPresenter<Buddy>() {
    
    private val mNetworkModule: NetworkModule
    private val mBuddyCtrlObserver: BuddyCtrlObserver
    private val mNetworkObserver: NetworkObserver
    /**
     * Created on the first getChipsDataProvider call and then reused for the presenter's lifetime.
     */
    private val mChatRoomMembersPickerChipsProvider: ChatRoomMembersPickerChipsProvider by lazy { ChatRoomMembersPickerChipsProvider() }

    enum class ChatRoomMembersPickerPresenterEvents : IPresenterEventTypeEnum {
        PRESENCE_CHANGED,  /* Long(index) */
        BUDDY_REMOVED /* Long(index) */
    }


    /**
     * These three getters read from the graph on every access rather than caching a reference.
     */
    private val buddies: Buddies
        private get() = BriaGraph.buddies

    private val xmppBuddies: XmppBuddies
        private get() = BriaGraph.xmppBuddies

    private val buddyComparator: BuddyComparator
        private get() = BriaGraph.getBuddyComparator()

    init {
        mNetworkModule = BriaGraph.networkModule
        mBuddyCtrlObserver = BuddyCtrlObserver()
        mNetworkObserver = NetworkObserver()
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Attached only after super.onSubscribe(), and detached in onUnsubscribe, so the observers
        // fire only while the screen is subscribed.
        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        mNetworkModule.attachWeakObserver(mNetworkObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        mNetworkModule.detachObserver(mNetworkObserver)
    }

    override fun createDataProvider(): IFilterableDataProvider<Buddy>? {
        // specificDataProvider casts dataProvider back to ChatRoomMembersPickerProvider, so this
        // method must keep returning that type or every filter setter will throw
        // ClassCastException.
        return ChatRoomMembersPickerProvider(xmppBuddies, buddyComparator) as IFilterableDataProvider<Buddy>
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<Buddy> {
        return mChatRoomMembersPickerChipsProvider
    }

    private val specificDataProvider: ChatRoomMembersPickerProvider
        get() = dataProvider as ChatRoomMembersPickerProvider

    /**
     * Returns the chosen buddies unchanged; the screen's onDataProcessed receives this list and
     * reads each Buddy's identifiers.
     */
    override fun processDataInBackground(data: List<Buddy>): Any {
        return data
    }

    fun setOnlineStatusFilter(onlineStatus: BuddyAvailability) {
        specificDataProvider.onlineStatus = onlineStatus
    }

    fun setMembers(fixedMembers: Set<String>) {
        specificDataProvider.setAlreadyPresentBuddyIds(fixedMembers)
    }

    fun isNetworkAvailable(): Boolean {
        // Only NONE counts as offline; any other connection type, cellular included, reports the
        // network as available.
        return mNetworkModule.connectionType !== INetworkObserver.ENetworkType.NONE
    }

    inner class BuddyCtrlObserver : Buddies.IObserver {
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // Under the Online filter a presence change can add or drop rows, so the whole list is
            // refiltered. Under any other filter the rows stay put and only matching rows are
            // redrawn. For example, a buddy sitting at index 3 fires PRESENCE_CHANGED with 3L.
            if (specificDataProvider.onlineStatus === BuddyAvailability.Online) {
                refilter()
            } else {
                // Linear scan over the filtered items. An event fires for every index whose
                // uniqueIdentifier matches, not just the first.
                for (i in 0 until dataProvider.itemsCount) {
                    val existingBuddy: Buddy = dataProvider.getItemAt(i)
                    if (buddy.uniqueIdentifier == existingBuddy.uniqueIdentifier) {
                        firePresenterEvent(ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED, i.toLong())
                    }
                }
            }
        }

        override fun onBuddyListUpdated() {
            refilter()
        }

        /**
         * No refilter here; the screen removes the row at each reported index itself.
         */
        override fun onBuddyRemoved(buddy: Buddy) {
            for (i in 0 until dataProvider.itemsCount) {
                val existingBuddy: Buddy = dataProvider.getItemAt(i)
                if (buddy.uniqueIdentifier == existingBuddy.uniqueIdentifier) {
                    firePresenterEvent(ChatRoomMembersPickerPresenterEvents.BUDDY_REMOVED, i.toLong())
                }
            }
        }
    }

    inner class NetworkObserver : INetworkObserver {
        /**
         * Connect and disconnect both refilter the list.
         */
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
            refilter()
        }

        override fun onNetworkDisconnected() {
            refilter()
        }
    }
}
