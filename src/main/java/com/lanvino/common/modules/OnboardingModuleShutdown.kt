/*
 * Shutdown action that calls destroy() on an OnboardingModule built by OnboardingModuleProvider.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingModule

internal object OnboardingModuleShutdown : (OnboardingModule) -> Unit {
    override fun invoke(it: OnboardingModule) = it.destroy()
}
