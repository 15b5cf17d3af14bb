/*
 * Derives push-to-talk availability from boolean settings and the current network type, and
 * exposes each result both as an Observable and as a blocking snapshot. The enabled, PTT-only,
 * channels and one-to-one streams build on each other through combineLatest, so a change to any
 * underlying setting flows into every dependent flag. Network type is tracked separately: the
 * observer attached in init pushes a fresh Wi-Fi check into a BehaviorSubject on every connect or
 * disconnect, and destroy must be called to detach it.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.rx.BoolSettingRxObservable
import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class PushToTalk(private val settings: Settings, private val networkModule: NetworkModule) {
    /**
     * Each setting wrapper provides the observable that drives the derived streams below.
     */
    private val pushToTalkEnabledRxSetting = BoolSettingRxObservable(settings, ESetting.PushToTalkEnabled)
    private val pushToTalkChannelsEnabledRxSetting = BoolSettingRxObservable(settings, ESetting.PushToTalkChannelsEnabled)
    private val pushToTalkOneToOneEnabledRxSetting = BoolSettingRxObservable(settings, ESetting.PushToTalkOneToOneEnabled)
    private val pushToTalkOnlyRxSetting = BoolSettingRxObservable(settings, ESetting.PushToTalkOnly)

    /**
     * Starts at false only so subscribers always have a value; init replaces it with the real
     * check right away.
     */
    private val networkConnectionTypeSupportsPttSubject = BehaviorSubject.createDefault(false)

    /**
     * Ignores the callback arguments and re-reads connectionType, so the subject always reflects
     * the module's current state.
     */
    private val networkModuleObserver = object : INetworkObserver {
        override fun onNetworkDisconnected() {
            networkConnectionTypeSupportsPttSubject.onNext(networkConnectionTypeSupportsPtt)
        }

        override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) {
            networkConnectionTypeSupportsPttSubject.onNext(networkConnectionTypeSupportsPtt)
        }
    }

    init {
        // The observer is kept in a field, so this object holds a strong reference to it for as
        // long as it lives.
        networkModule.attachWeakObserver(networkModuleObserver)
        networkConnectionTypeSupportsPttSubject.onNext(networkConnectionTypeSupportsPtt)
    }

    fun destroy() {
        networkModule.detachObserver(networkModuleObserver)
    }

    val isEnabledObservable: Observable<Boolean>
        get() {
            // FeaturePushToTalk is read once per emission of the enabled setting, so changing only
            // that flag does not trigger a new value.
            return pushToTalkEnabledRxSetting.observable
                    .map { currentEnabled ->
                        settings.getBool(ESetting.FeaturePushToTalk) && currentEnabled
                    }
        }

    val isEnabled: Boolean
        get() = isEnabledObservable.blockingFirst()

    val pttOnlyObservable: Observable<Boolean>
        get() {
            return Observables.combineLatest(isEnabledObservable, pushToTalkOnlyRxSetting.observable)
                    .map { (isPttEnabled, pttOnly) ->
                        isPttEnabled && pttOnly
                    }
        }

    val pttOnly: Boolean
        get() = pttOnlyObservable.blockingFirst()

    val areChannelsEnabledObservable: Observable<Boolean>
        get() {
            // PTT-only forces channels on: enabled true, channels false, pttOnly true gives true.
            return Observable.combineLatest(
                    isEnabledObservable,
                    pushToTalkChannelsEnabledRxSetting.observable,
                    pttOnlyObservable,
                    Function3 { pttEnabled: Boolean, channelsEnabled: Boolean, pttOnly: Boolean ->
                        pttEnabled && (pttOnly || channelsEnabled)
                    }
            )
        }

    val areChannelsEnabled: Boolean
        get() = areChannelsEnabledObservable.blockingFirst()

    val isOneToOneEnabledObservable: Observable<Boolean>
        get() {
            // PTT-only forces one-to-one off: enabled true, oneToOne true, pttOnly true gives
            // false.
            return Observable.combineLatest(
                    isEnabledObservable,
                    pushToTalkOneToOneEnabledRxSetting.observable,
                    pttOnlyObservable,
                    Function3<Boolean, Boolean, Boolean, Boolean> { pttEnabled, oneToOneEnabled, pttOnly ->
                        pttEnabled && !pttOnly && oneToOneEnabled
                    }
            )
        }

    val isOneToOneEnabled: Boolean
        get() = isOneToOneEnabledObservable.blockingFirst()

    val networkConnectionTypeSupportsPtt: Boolean
        get() = networkModule.connectionType == ENetworkType.WIFI

    val networkConnectionTypeSupportsPttObservable: Observable<Boolean>
        get() = networkConnectionTypeSupportsPttSubject
                .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                .distinctUntilChanged()
}
