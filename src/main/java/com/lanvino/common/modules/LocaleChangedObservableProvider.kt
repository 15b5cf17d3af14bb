/*
 * Creates the LocaleChangedObservable for the application and registers
 * LocaleChangedObservableShutdown, which calls its shutdown(), as its shutdown action.
 */
package com.lanvino.common.modules

import com.lanvino.common.localization.LocaleChangedObservable

internal object LocaleChangedObservableProvider : () -> LocaleChangedObservable {
    override fun invoke() = with(BriaGraph) {
        LocaleChangedObservable(application = application).registerForShutdown(LocaleChangedObservableShutdown)
    }
}
