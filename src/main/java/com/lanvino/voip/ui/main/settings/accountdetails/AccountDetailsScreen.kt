/*
 * Edits four account settings in text fields. The presenter is configured from the bundle in
 * onCreate, and again in onNewConfig; after each, the fields are refilled from it. Save sends all
 * four fields to the presenter. A SAVED event returns to the previous screen, and SHOW_ERROR shows
 * its message as a long toast. Events arrive only between onStart and onStop, while the screen is
 * subscribed.
 */
package com.lanvino.voip.ui.main.settings.accountdetails

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.annotation.MainThread

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** Creates an account from a template, or edits one: its name, user, password and domain. */
@Layout(R.layout.account_details_screen)
class AccountDetailsScreen : AbstractScreen<AccountDetailsPresenter>() {

    @InjectView(R.id.account_details_name)
    private var mName: EditText? = null

    @InjectView(R.id.account_details_user_name)
    private var mUserName: EditText? = null

    @InjectView(R.id.account_details_password)
    private var mPassword: EditText? = null

    @InjectView(R.id.account_details_domain)
    private var mDomain: EditText? = null

    @InjectView(R.id.account_details_save)
    @Clickable
    private var mSave: Button? = null

    override fun getPresenterClass(): Class<out AccountDetailsPresenter> = AccountDetailsPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAccount)

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode, template and account_id keys are read from this bundle; when it is null, the
        // presenter takes the edit path with id -1.
        presenter.setConfiguration(savedInstanceState)
        showValues()
    }

    @MainThread
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        // Replaces what the presenter points at and refills every field, so text typed but not
        // saved is lost.
        presenter.setConfiguration(bundle)
        showValues()
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // The screen goes back only once the presenter confirms the save; an error keeps it
            // open with the typed values.
            AccountDetailsPresenter.Events.SAVED -> mCoordinator.flow().goBack()
            // The event's data is the message that save passed along.
            AccountDetailsPresenter.Events.SHOW_ERROR -> toastLong(event.data as String?)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.account_details_save) {
            // All four fields are sent on each save, so unchanged settings are written again with
            // the text shown.
            presenter.save(mapOf(
                EAccountSetting.AccountName to mName?.text.toString(),
                EAccountSetting.UserName to mUserName?.text.toString(),
                EAccountSetting.Password to mPassword?.text.toString(),
                EAccountSetting.Domain to mDomain?.text.toString()))
        } else {
            // Any other clickable view is handled by the base screen.
            super.onClick(v)
        }
    }

    /**
     * Each field shows the account's value, or the template's for a new account, or an empty
     * string when neither has one.
     */
    private fun showValues() {
        mName?.setText(presenter.getValue(EAccountSetting.AccountName))
        mUserName?.setText(presenter.getValue(EAccountSetting.UserName))
        mPassword?.setText(presenter.getValue(EAccountSetting.Password))
        mDomain?.setText(presenter.getValue(EAccountSetting.Domain))
    }
}
