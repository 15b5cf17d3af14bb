/*
 * Genband dialer screen that supplies its presenter class. When the Genband call mode screen sends
 * a string under the expected key, the screen passes it to the presenter to refresh the number to
 * dial.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
class GenbandDialerScreen : DialerScreen<GenbandDialerPresenter>() {

    override fun getPresenterClass(): Class<GenbandDialerPresenter> {
        return GenbandDialerPresenter::class.java
    }

    @MainThread
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
    }

    override fun onNewMessage(bundle: Bundle, sender: IScreenEnum) {
        super.onNewMessage(bundle, sender)
        // Other senders, or a bundle without the key, get only the base handling. A non-String
        // value under the key would fail the cast.
        if (sender === EScreenList.GENBAND_CALL_MODE_SCREEN &&
                bundle.containsKey("")) {
            (presenter as GenbandDialerPresenter).fireToRefreshNumberToDial(bundle[""] as String)
        }
    }
}
