/*
 * Builds OnboardingModule from the application, settings, provisioning and
 * PushMessageDispatcher.observable. OnboardingModuleShutdown is registered to destroy it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingModule

internal object OnboardingModuleProvider : () -> OnboardingModule {
    override fun invoke() = with(BriaGraph) {
        OnboardingModule(
            mContext = application,
            settings = settings,
            provisioning = provisioning,
            pushMessageDispatcherObservable = PushMessageDispatcher.observable,
        ).registerForShutdown(OnboardingModuleShutdown)
    }
}
