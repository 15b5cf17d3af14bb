/*
 * Call-log list presenter that, on each screen resume, sends one put of a new, empty CallLogEntity
 * through mCallLogApi. It keeps that subscription so that the next resume, an unsubscribe or a
 * destroy can cancel it, and it switches off four per-item menu actions.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter

import io.reactivex.disposables.Disposable

class BroadWorksCallLogListPresenter : CallLogListPresenter() {

    private var mDisposable: Disposable? = null

    fun onScreenResumed() {
        // Cancel any put left over from an earlier resume, so only one subscription is held at a
        // time.
        mDisposable?.dispose()
        mDisposable = mCallLogApi.put(
            CallLogEntity()
        ).subscribe(
            { l: Long -> },
            { e: Throwable? ->
                Log.w(
                    "BroadWorksCallLogListPresenter",
                    "Error ",
                    e
                )
            })
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mDisposable?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable?.dispose()
    }

    /**
     * The four menu checks ignore position and always report disabled.
     */
    override fun isMenuUpdateContactEnabled(position: Int): Boolean {
        return false
    }

    override fun isMenuAddContactEnabled(position: Int): Boolean {
        return false
    }

    override fun isMenuSendImEnabled(position: Int): Boolean {
        return false
    }

    override fun isMenuTransferCallEnabled(position: Int): Boolean {
        return false
    }

    companion object {
        private const val TAG = "BroadWorksCallLogListPresenter"
    }
}
