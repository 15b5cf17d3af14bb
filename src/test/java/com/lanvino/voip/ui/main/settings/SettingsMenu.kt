package com.lanvino.voip.ui.main.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.Host
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/** What the settings tests do as the user: open the settings menu and tap its rows. */
object SettingsMenu {

    /** The settings menu, then its row that shows the text, scrolling down to it as the user would. */
    fun open(main: Activity, text: String) {
        (main as AbstractActivity).newScreenManager.coordinator!!.flow().goTo(EScreenList.SETTINGS)
        Host.await("the settings item $text") {
            Host.visibleTexts(main).contains(text).also { if (!it) main.findViewById<RecyclerView>(R.id.settings_screen_list)?.scrollBy(0, 100) }
        }
        click(main, text)
    }

    /** The screen of the activity, once it is shown. */
    fun shown(main: Activity, screen: EScreenList): AbstractScreen<*>? =
        (main as AbstractActivity).newScreenManager.getScreen(screen)?.takeIf { it.isVisible }

    /** Clicks the list row that shows the text. */
    fun click(activity: Activity, text: String) {
        fun find(view: View): View? {
            if (view is TextView && view.isShown && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var row: View? = find(activity.window.decorView)
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
    }
}
