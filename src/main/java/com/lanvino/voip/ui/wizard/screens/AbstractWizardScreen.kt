package com.lanvino.voip.ui.wizard.screens

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import io.reactivex.disposables.Disposable

/**
 * Base of the wizard pages that WizardCoordinatorScreen shows one after the other. A page moves on
 * with coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT).
 */
abstract class AbstractWizardScreen<Presenter : AbstractPresenter> : AbstractScreen<Presenter>() {

    protected fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    companion object {
        /** Alpha of a page button that is switched off. */
        const val FADED_ALPHA = 0.5f
        const val FULL_ALPHA = 1.0f
    }
}
