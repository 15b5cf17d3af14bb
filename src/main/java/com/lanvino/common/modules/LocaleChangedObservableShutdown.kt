/*
 * Shutdown action that calls shutdown() on a LocaleChangedObservable.
 * LocaleChangedObservableProvider registers it.
 */
package com.lanvino.common.modules

import com.lanvino.common.localization.LocaleChangedObservable

internal object LocaleChangedObservableShutdown : (LocaleChangedObservable) -> Unit {
    override fun invoke(it: LocaleChangedObservable) = it.shutdown()
}
