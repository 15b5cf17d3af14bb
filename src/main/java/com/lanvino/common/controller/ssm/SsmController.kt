package com.lanvino.common.controller.ssm

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import java.util.EnumSet

/**
 * Simplified service messages: an announcement page that the service provider publishes through
 * provisioned settings (SsmEnabled, SsmAnnouncementLink). The link of the announcement last read is
 * kept in SsmReadAnnouncementLink, so a new link is unread. Observers hear of every change.
 */
class SsmController(private val settings: Settings) : ISettingsObserver {

    interface IObserver {
        fun onSsmUpdate(ssmUpdate: SsmUpdate)
    }

    private val observers = SyncObservableDelegate<IObserver>()

    init {
        settings.attachWeakObserver(this, EnumSet.of(ESetting.SsmEnabled, ESetting.SsmAnnouncementLink, ESetting.SsmReadAnnouncementLink))
    }

    fun getObservable(): IObservable<IObserver> = observers

    fun areSimplifiedServiceMessagesEnabled(): Boolean = settings.getBool(ESetting.SsmEnabled)

    fun isAnnouncementAvailable(): Boolean = getCurrentAnnouncementLink().isNotEmpty()

    fun isAnnouncementRead(): Boolean = settings.getStr(ESetting.SsmReadAnnouncementLink) == getCurrentAnnouncementLink()

    fun getCurrentAnnouncementLink(): String = settings.getStr(ESetting.SsmAnnouncementLink) ?: ""

    fun setAnnouncementRead(read: Boolean) {
        settings.set(ESetting.SsmReadAnnouncementLink, if (read) getCurrentAnnouncementLink() else "")
    }

    override fun onSettingsChanged(changed: Set<ESetting>) {
        observers.notifyObservers { it.onSsmUpdate(SsmUpdate(ANNOUNCEMENT_ID)) }
    }

    companion object {
        const val ANNOUNCEMENT_ID = 0
    }
}
