/*
 * Shows the licence text on a wizard step and records acceptance. Two presenter flags let onCreate
 * choose between a WebView with JavaScript for HTML and a text view inside a scroll view.
 * Accepting stores the choice and moves to the next page, while declining sends the flow to
 * PAGE_KILL. The presenter is subscribed in onStart and unsubscribed in onStop.
 */
package com.lanvino.voip.ui.wizard.screens

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import androidx.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.EulaPresenter

@Layout(R.layout.wizard_permission_layout)
open class EulaScreen<Presenter : EulaPresenter> : AbstractPermissionScreen<Presenter>() {
    @SuppressLint("SetJavaScriptEnabled") @MainThread override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckBox!!.visibility = View.GONE
        if (presenter.requiresWebViewForEula()) {
            mScrollView!!.visibility = View.GONE
            mWebView!!.visibility = View.VISIBLE
            // The WebView path only takes HTML content. Turning it on without the HTML setting
            // throws an exception during onCreate.
            if (!presenter.requiresHtmlEula()) throw IllegalArgumentException("WebView EULA can be used only with HTML EULA setting enabled too")
            val settings: WebSettings = mWebView!!.getSettings()
            settings.setJavaScriptEnabled(true)
            mWebView!!.loadData(presenter.description, "text/html; charset=utf-8", "UTF-8")
        } else {
            mScrollView!!.visibility = View.VISIBLE
            mWebView!!.visibility = View.GONE
            // Without the WebView, HTML text is rendered through AndroidUtils.setHtml and any
            // other text is set as plain text.
            if (presenter.requiresHtmlEula()) AndroidUtils.setHtml(
                mDescription!!,
                presenter.description
            ) else mDescription!!.setText(presenter.description)
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        return EulaPresenter::class.java as Class<Presenter>
    }

    @MainThread override fun onClick(view: View) {
        super.onClick(view)
        when (view.getId()) {
            R.id.wizard_button_right -> {
                // Each button makes the other one unclickable before navigating, so a quick second
                // tap cannot send both accept and decline.
                mLeftButton!!.isClickable = false
                val pres: EulaPresenter = presenter
                pres.storeEula()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }

            R.id.wizard_button_left -> {
                mRightButton!!.isClickable = false
                coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
            }
        }
    }

    @MainThread override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // This is paired with unsubscribe in onStop, so events reach this screen only while it is
        // started.
        presenter.subscribe(this as IPresenterObserver)
    }

    @MainThread override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
}
