/*
 * Base for wizard pages that ask for a permission or a choice, sharing one layout of logo, title,
 * description, two buttons, a checkbox and optional web or scroll content. The view fields carry
 * injection and colour annotations and start null. onCreate dereferences several of them with !!,
 * so they must be filled before super.onCreate returns here. Subclasses supply a presenter whose
 * logo, title, description and button labels are copied into the views once, at creation, and then
 * handle clicks themselves.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.MainThread
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter

abstract class AbstractPermissionScreen<Presenter : AbstractPermissionPresenter> : AbstractWizardScreen<Presenter>() {
	@InjectView(R.id.wizard_top_container)
	@ColorView(back = ESetting.ColorNavBar, tag = 5)
	protected var mTopContainer: RelativeLayout? = null

	@InjectView(R.id.wizard_button_container)
	@ColorView(back = ESetting.ColorNavBar, tag = 5)
	protected var mButtonContainer: RelativeLayout? = null

	@InjectView(R.id.wizard_logo)
	@ColorView(fore = ESetting.ColorSegControl, tag = 9)
	protected var mLogo: ImageView? = null

	@InjectView(R.id.wizard_title)
	@ColorView(fore = ESetting.ColorSegControl)
	protected var mTitle: TextView? = null

	@InjectView(R.id.wizard_desc)
	protected var mDescription: TextView? = null

	@Clickable
	@InjectView(R.id.wizard_button_right)
	@ColorView(fore = ESetting.ColorSegControl, tag = 9)
	protected var mRightButton: Button? = null

	@Clickable
	@InjectView(R.id.wizard_button_left)
	@ColorView(fore = ESetting.ColorSegControl, tag = 9)
	protected var mLeftButton: Button? = null

	@Clickable
	@InjectView(R.id.backdoor)
	@ColorView(fore = ESetting.ColorSegControl)
	protected var mBackdoor: TextView? = null

	@Clickable
	@InjectView(R.id.wizard_dont_ask_again)
	protected var mCheckBox: CheckBox? = null

	@InjectView(R.id.wizard_content_webview)
	@ColorView
	protected var mWebView: WebView? = null

	@InjectView(R.id.wizard_content_scroller)
	@ColorView
	protected var mScrollView: ScrollView? = null
	
	/**
	 * Returns true for every value of willGoToParent, and neither subclass shown overrides it.
	 */
	@MainThread
	override fun onBackPressed(willGoToParent: Boolean) = true

	@MainThread
	override fun onCreate(aSavedInstanceState: Bundle?) {
		super.onCreate(aSavedInstanceState)

		// Resolving the drawable against a theme built from WizardLogoStyle makes the logo's
		// themed attributes follow that style instead of the activity's own theme.
		val wrapperTheme = ContextThemeWrapper(activity, R.style.WizardLogoStyle).theme
		mLogo!!.setImageDrawable(resources.getDrawable((presenter as AbstractPermissionPresenter).logo, wrapperTheme))
		mTitle!!.text = (presenter as AbstractPermissionPresenter).tittle
		mDescription!!.text = (presenter as AbstractPermissionPresenter).description
		// Button labels are set only here, so a presenter whose labels change later would need the
		// views updated elsewhere.
		mLeftButton!!.text = (presenter as AbstractPermissionPresenter).labelLeft
		mRightButton!!.text = (presenter as AbstractPermissionPresenter).labelRight

	}

}
