/*
 * Shows the about layout with the presenter's version line. The line is set once in onCreate, and
 * the screen never subscribes to the presenter.
 */
package com.lanvino.voip.ui.main.settings.about

import android.os.Bundle
import android.widget.TextView

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** The app's name and version. */
@Layout(R.layout.about_screen)
class AboutScreen : AbstractScreen<AboutPresenter>() {

    @InjectView(R.id.about_version)
    private var mVersion: TextView? = null

    override fun getPresenterClass(): Class<AboutPresenter> = AboutPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tAboutApp)

    @MainThread
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // If the view was not injected, mVersion is null and no text is set.
        mVersion?.text = presenter.versionName
    }
}
