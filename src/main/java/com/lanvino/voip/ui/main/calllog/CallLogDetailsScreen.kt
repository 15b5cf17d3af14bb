/*
 * Screen that shows call-log details with the calllog_list_screen layout and is backed by
 * CallLogDetailsPresenter. The delete, save, share and play record buttons pass the item position
 * straight to the presenter. A GO_UP presenter event makes the screen navigate up through the
 * coordinator's flow. Incoming messages can carry a filter type, which replaces the presenter's
 * current filter type.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

@Layout(R.layout.calllog_list_screen)
class CallLogDetailsScreen : CallLogAbstractScreen<CallLogDetailsPresenter>() {
    companion object {
        private val TAG = "CallLogDetailsScreen"
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIgnoreUpButton = true
    }

    @MainThread
    override fun onStart(restoredSavedInstanceState: Bundle?) {
        super.onStart(restoredSavedInstanceState)
        // The presenter is started only after the base screen's onStart has run, and it receives
        // the restored state.
        presenter.onScreenStart(restoredSavedInstanceState)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // Uses an identity comparison, so the event's type must be the same object as
        // CallLogDetailsPresenter.Events.GO_UP.
        if (event.type === CallLogDetailsPresenter.Events.GO_UP) {
            mCoordinator.flow().goUp()
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // The safe cast yields null when the key is absent or holds another type, and in that case
        // the filter is left unchanged.
        val type = message.getSerializable("FILTER_CALL_TYPE") as? CallLogFilter.FilterType
        if (type != null) {
            // copyWithType keeps the current query. For example, a filter of ALL with query "ann"
            // plus a MISSED message becomes MISSED with "ann".
            presenter.filter = presenter.filter.copyWithType(type)
        }
        // The filter is updated before the base handler sees the message.
        super.onNewMessage(message, sender)
    }

    override fun onCallButtonClicked(position: Int) {
    }

    override fun onContactButtonClicked(position: Int) {
    }

    override fun onItemDeleteRecordButtonClicked(position: Int) {
        presenter.onItemDeleteCallRecordButtonClicked(position)
    }

    override fun onItemSaveRecordButtonClicked(position: Int) {
        presenter.onItemSaveCallRecordButtonClicked(position)
    }

    override fun onItemShareRecordButtonClicked(position: Int) {
        presenter.onItemShareCallRecordButtonClicked(position)
    }

    override fun onItemPlayRecordButtonClicked(position: Int) {
        presenter.onItemPlayCallRecordButtonClicked(position)
    }

    override fun onGroupClicked(position: Int) {
    }

    override fun getPresenterClass() = CallLogDetailsPresenter::class.java
}
