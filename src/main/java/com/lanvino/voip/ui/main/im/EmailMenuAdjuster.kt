/*
 * Fills a menu for one address with four entries in a fixed order: audio call, chat, video call
 * and email. Each label is a format string with the address inserted. The first three hand the
 * address to the screen's presenter, which must be a ConvPresenter or the click throws
 * ClassCastException. The email entry asks the screen itself to send the email.
 */
package com.lanvino.voip.ui.main.im

import android.view.Menu
import androidx.core.util.Consumer
import com.lanvino.common.ui.onClick
import com.lanvino.voip.R

internal class EmailMenuAdjuster(private val screen: ConvScreen<*>, private val address: String) :
    Consumer<Menu> {
    override fun accept(menu: Menu) {
        menu.add(String.format(screen.getString(R.string.tUrlOptionCall), address)).onClick {
            (screen.presenter as ConvPresenter).userWantsToAudioCall(address)
        }
        menu.add(String.format(screen.getString(R.string.tUrlOptionIM), address)).onClick {
            (screen.presenter as ConvPresenter).userWantsToChatWith(address)
        }
        menu.add(String.format(screen.getString(R.string.tUrlOptionVideo), address)).onClick {
            (screen.presenter as ConvPresenter).userWantsToVideoCall(address)
        }
        menu.add(String.format(screen.getString(R.string.tUrlOptionEmail), address)).onClick {
            screen.trySendEmailTo(address)
        }
    }
}
