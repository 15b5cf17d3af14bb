package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import io.reactivex.functions.Consumer
import java.util.concurrent.ExecutorService

/**
 * Runs when the account connects and rebuilds its room state from scratch, so nothing from an
 * earlier connection survives.
 */
internal class AccountConnectedRunnable(private val api: ChatRoomApiImpl,
                               private val xmppAccount: XmppAccount) : Runnable {

    override fun run() {
        // Reset any previous connection state for this account first.
        api.resetAccountState(xmppAccount)
        // Also make sure to scrap all old cache of rooms for this account.
        api.clearCacheForAccount(xmppAccount)

        Log.d("ChatRoomApi", "accountConnected ${xmppAccount.userAtDomain}")
        api.activeAccounts.add(xmppAccount)
        if (api.joinedRoomSyncApis.containsKey(xmppAccount)) {
            api.joinedRoomSyncApis.remove(xmppAccount)
        }

        // Each connection gets a new sync API for this account, which replaces any earlier one in
        // the map.
        val apiImpl = JoinedRoomSyncApiImpl(xmppAccount, api.imExecutorService as ExecutorService, api.chatRepo)
        api.joinedRoomSyncApis[xmppAccount] = apiImpl
        api.syncDisposables.put(xmppAccount, apiImpl.joinRoomsListChangedObservable()
            .subscribe(joinRoomsListChangedConsumer(), { e ->
                Log.e("ChatRoomApi", "on Error:", e)
            }))
        // The fetch starts only after the subscription is stored, so the consumer is already
        // attached when list changes arrive.
        apiImpl.fetchAndUpdate()
    }

    /**
     * The joined rooms stored on the server are applied at once when the account's room service
     * is known; otherwise they wait in pendingRoomSyncing until the service is announced.
     */
    private fun joinRoomsListChangedConsumer(): Consumer<List<JoinedRoomData>> = Consumer { rooms ->
        api.imExecutorService.execute {
            if (api.isServiceAvailable(xmppAccount.userAtDomain)) {
                api.applyServerData(rooms, xmppAccount)
            } else {
                api.pendingRoomSyncing[xmppAccount] = rooms.toMutableList()
            }
        }
    }
}
