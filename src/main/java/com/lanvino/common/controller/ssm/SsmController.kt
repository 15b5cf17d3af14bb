package com.lanvino.common.controller.ssm

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Simplified service messages: an announcement page that a service provider publishes. This build
 * has no source of such messages, so they are off and no announcement is ever available.
 */
class SsmController {

    interface IObserver {
        fun onSsmUpdate(ssmUpdate: SsmUpdate)
    }

    private val observers = SyncObservableDelegate<IObserver>()

    @Volatile
    private var announcementRead = true

    fun getObservable(): IObservable<IObserver> = observers

    fun areSimplifiedServiceMessagesEnabled(): Boolean = false

    fun isAnnouncementAvailable(): Boolean = false

    fun isAnnouncementRead(): Boolean = announcementRead

    fun getCurrentAnnouncementLink(): String = ""

    fun setAnnouncementRead(read: Boolean) {
        if (announcementRead == read) return
        announcementRead = read
        observers.notifyObservers { it.onSsmUpdate(SsmUpdate(ANNOUNCEMENT_ID)) }
    }

    companion object {
        const val ANNOUNCEMENT_ID = 0
    }
}
