package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

// Logs failures while loading a contact photo
internal object PhotoLoadErrorLogger : Consumer<Throwable> {
    /**
     * The throwable may be null. It is logged under the ContactEditPresenter tag.
     */
    override fun accept(throwable: Throwable?) {
        Log.d("ContactEditPresenter", "Load photo failed", throwable)
    }
}
