package com.lanvino.voip.ui.main.settings.sendlog

import android.content.Intent
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

/**
 * Builds the report the user sends: the description and the app's version, handed to any app
 * that sends text. The log goes to logcat only, so no log file is attached.
 */
class SendLogPresenter : AbstractPresenter() {

    fun createReportIntent(description: String): Intent {
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tSendLogSubject))
                .putExtra(Intent.EXTRA_TEXT, description.trim() + "\n\n" +
                        getString(R.string.tVersion) + " " + Utils.Build.getVersion(context))
        return Intent.createChooser(send, getString(R.string.tSendLog))
    }
}
