/*
 * Presents the push-to-talk mute options as clickable buttons. Each button calls the matching
 * presenter method and then closes the hosting dialog. Clicks on the root view are timed, and a
 * long enough run of rapid clicks opens a dialog showing the PTT conversations' debug text.
 */
package com.lanvino.voip.ui.ptt

import android.app.AlertDialog
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

@Layout(R.layout.ptt_mute_choices)
class PttMuteChoicesScreen : AbstractScreen<PttMuteChoicesPresenter>() {

    @InjectView(R.id.ptt_mute_5_button) @Clickable private lateinit var mute5Button: Button
    @InjectView(R.id.ptt_mute_10_button) @Clickable private lateinit var mute10Button: Button
    @InjectView(R.id.ptt_mute_15_button) @Clickable private lateinit var mute15Button: Button
    @InjectView(R.id.ptt_mute_until_i_turn_back_on_button) @Clickable private lateinit var muteUntilITurnBackOnButton: Button
    @InjectView(R.id.ptt_mute_choices_root) @Clickable private lateinit var rootView: View

    /**
     * Starts at the time the screen was created, so a root click within a second of creation
     * already counts as quick.
     */
    private var lastRootViewClick: Instant = Clock.systemUTC().instant()
    private var debugViewCounter = 0

    override fun getPresenterClass(): Class<PttMuteChoicesPresenter> {
        return PttMuteChoicesPresenter::class.java
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.ptt_mute_5_button -> {
                presenter.mute5()
                dismissScreenHolderDialog()
            }
            R.id.ptt_mute_10_button -> {
                presenter.mute10()
                dismissScreenHolderDialog()
            }
            R.id.ptt_mute_15_button -> {
                presenter.mute15()
                dismissScreenHolderDialog()
            }
            R.id.ptt_mute_until_i_turn_back_on_button -> {
                presenter.muteUntilITurnBackOn()
                dismissScreenHolderDialog()
            }
            R.id.ptt_mute_choices_root -> rootViewClicked()// easter egg - if user clicks rootView a lot, show some debug info
        }
    }

    private fun rootViewClicked() {
        val now = Clock.systemUTC().instant()

        // Quick means less than one second after the previous root click. A gap of exactly one
        // second counts as slow and resets the counter.
        val quicklyClicked = now < lastRootViewClick.plus(Duration.ofSeconds(1))

        // Updated on every root click, so the one-second window is measured between consecutive
        // clicks, not from the first click of a run.
        lastRootViewClick = now

        if (quicklyClicked) {
            // Trace: a slow click leaves the counter at 0, then nine quick clicks raise it to 9
            // and open the dialog. The counter is not reset after that, so each further quick
            // click opens another dialog.
            debugViewCounter++

            if (debugViewCounter >= 9) {
                showDebugInfoDialog()
            }
        } else {
            debugViewCounter = 0
        }
    }

    private fun showDebugInfoDialog() {
        // Selectable monospace text lets the debug output be read and copied. Because the dialog
        // is not cancelable, it closes only through the dismiss button.
        val textView = TextView(activity)
        textView.text = BriaGraph.pttConversations.getDebugInfos()
        textView.typeface = Typeface.MONOSPACE
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        textView.setTextIsSelectable(true)

        AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(textView)
                .setNegativeButton(R.string.tDismiss, null)
                .create()
                .show()
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }
}
