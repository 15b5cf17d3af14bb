/*
 * Wraps one SDK remote-sync session, built from the given API and handler, and keeps a local
 * account list and the last applied settings in step with what is pushed to that session. The
 * handler is attached at construction, so connection-state events come back to
 * connectionStateUpdate. After dispose(), a state event of 0 or 3 unregisters the handler from the
 * API and detaches it.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.WebSocketSettings

class RemoteSyncConnection<H : SyncHandler>(
    private val sipRemoteSyncApi: SipRemoteSyncApi,
    val handler: H
) : ConnectionStateWatcher {

    /**
     * Created once per connection; the history helper and every sent request use this same
     * session.
     */
    private val sipSync = sipRemoteSyncApi.Create(handler)

    private val accountsInternal = arrayListOf<SyncAccount>()
    /**
     * A read-only view of the same list, so it reflects each later add, remove or configure.
     */
    val accounts: List<SyncAccount> = accountsInternal

    /**
     * Holds the settings last passed to ConfigureSettings; until configure() runs it is a default
     * instance, and isSameUrl compares against that.
     */
    private var settingsInternal: Remotesync.RemoteSyncSettings = Remotesync.RemoteSyncSettings()
    val historyBitsHelper = CallHistoryBitsHelper(sipSync)

    private var disposing: Boolean = false

    init {
        handler.attach(this)
    }

    fun connect() = sipSync.Connect()

    fun disconnect() = sipSync.Disconnect()

    /**
     * Duplicates are not filtered out, and the whole list is pushed to the session on each call.
     */
    fun addAccounts(accounts: List<SyncAccount>) {
        accountsInternal.addAll(accounts)
        sipSync.setAccounts(accountsInternal.map { it.account })
    }

    fun removeAccount(accounts: List<SyncAccount>) {
        // Keyed by account string, so internal entries sharing a string collapse into one.
        // Example: internal [A, B] and removing [B] gives A→[A], B→[B, B], so only A survives.
        val matched = accountsInternal.map { it.account to it }.toMap()
            .mapValues { mutableListOf(it.value) }.toMutableMap()
        accounts.forEach {
            if (matched.containsKey(it.account)) {
                matched[it.account]?.add(it)
            }
        }
        // accounts to remove got a second entry; keep only those left alone
        val pairs = matched.filter { it.value.size < 2 }
        with(accountsInternal) {
            clear()
            addAll(pairs.values.flatten())
        }
        sipSync.setAccounts(accountsInternal.map { it.account })
    }

    fun configure(settings: Settings): Unit = with(settings) {
        sipSync.ConfigureSettings(Remotesync.RemoteSyncSettings().apply {
            webSocketSettings = this@with.webSocketSettings
            accounts = this@with.accounts.map { it.account }
            clientDeviceInfo = this@with.deviceInfo
            password = this@with.password
        }.also { settingsInternal = it })
        accountsInternal.clear()
        // This is Settings.accounts through the with receiver; the list is replaced, not merged,
        // and needs no separate push because the settings already carry it.
        accountsInternal.addAll(accounts)
    }

    fun isSameUrl(url: String) = settingsInternal.webSocketSettings.let {
        url == it.webSocketURL
    }

    fun dispose() {
        // Set before disconnecting so that state events following the disconnect lead to cleanup.
        disposing = true
        sipSync.Disconnect()
    }

    fun send(request: SyncRequest) = request.send(sipSync)

    override fun connectionStateUpdate(event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
        // Only while disposing, and only for states 0 or 3; any other state leaves the handler
        // registered.
        if (disposing &&
            (event.currentState == 0 || event.currentState == 3)
        ) {
            sipRemoteSyncApi.removeHandler(handler)
            handler.detach()
        }
    }

    data class Settings(
        val webSocketSettings: WebSocketSettings,
        val deviceInfo: Remotesync.ClientDeviceInfo,
        val password: String,
        val accounts: List<SyncAccount>
    )
}
