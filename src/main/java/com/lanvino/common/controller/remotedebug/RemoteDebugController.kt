package com.lanvino.common.controller.remotedebug

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Remote debugging: a help desk looks at the app's logs through the server that
 * ESetting.RemoteDebugUrl names. The brand must offer it (FeatureRemoteDebug).
 */
class RemoteDebugController(private val settings: ISettingsReader<ESetting>) {

    private val observers = SyncObservableDelegate<IRemoteDebugCtrlObserver>()

    val observable: IObservable<IRemoteDebugCtrlObserver>
        get() = observers

    fun remoteDebugEnabled(): Boolean =
        settings.getBool(ESetting.FeatureRemoteDebug) && settings.getStr(ESetting.RemoteDebugUrl).isNotBlank()
}
