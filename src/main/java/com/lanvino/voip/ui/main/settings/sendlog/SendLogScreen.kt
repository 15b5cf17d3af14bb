/*
 * A click on the send view asks the presenter for a chooser built from the typed text and starts
 * it from the screen's activity; other clicks go to the base screen.
 */
package com.lanvino.voip.ui.main.settings.sendlog

import android.view.View
import android.widget.EditText

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** A problem description, sent through an app the user picks. */
@Layout(R.layout.send_log_screen)
@StayUnderKeyboard
class SendLogScreen : AbstractScreen<SendLogPresenter>() {

    @InjectView(R.id.send_log_text)
    private var mText: EditText? = null

    @Clickable
    @InjectView(R.id.send_log_send)
    private var mSend: View? = null

    override fun getPresenterClass(): Class<SendLogPresenter> = SendLogPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tSendLog)

    override fun onClick(v: View) {
        if (v.id == R.id.send_log_send) {
            // A missing view or text gives an empty description, and the report still carries the
            // app version.
            activity.startActivity(presenter.createReportIntent(mText?.text?.toString() ?: ""))
        } else {
            super.onClick(v)
        }
    }
}
