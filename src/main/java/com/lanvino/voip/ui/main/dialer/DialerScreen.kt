/*
 * Runs the dialer screen: DialerPresenter owns the typed number and the account status, and this
 * screen only mirrors them. The number moves in a loop: a keypad tap or an edit of the field goes
 * to the presenter, the presenter fires NUMBER_CHANGED only when the number differs, and
 * showNumber writes the field only when its text differs, so the loop ends after one round.
 * Account changes come back as REFRESH_ACCOUNT_INFO. Voicemail either calls the only SIP account
 * at once or opens the account chooser, whose answer arrives in onNewMessage.
 */
package com.lanvino.voip.ui.main.dialer

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

/**
 * The dialer: the primary account's status, the number field, a keypad whose keys are tagged
 * with their Int position, the voicemail and the call buttons. A bundle with KEY_DIAL_NUMBER fills
 * the field.
 */
@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
open class DialerScreen<P : DialerPresenter> : AbstractScreen<P>() {

    @InjectView(R.id.dialer_account_status)
    protected var mAccountStatus: TextView? = null

    @InjectView(R.id.dialer_number)
    protected var mNumber: EditText? = null

    @InjectView(R.id.dialer_keypad)
    protected var mKeypad: RecyclerView? = null

    @Clickable
    @InjectView(R.id.dialer_delete)
    private var mDelete: View? = null

    @Clickable
    @InjectView(R.id.dialer_call)
    private var mCall: View? = null

    @Clickable
    @InjectView(R.id.dialer_voicemail)
    private var mVoicemail: View? = null

    /**
     * Every edit of the field goes to the presenter. For example, typing 5 after "12" sends "125",
     * the presenter fires NUMBER_CHANGED, and showNumber finds the field already holds "125", so
     * it does not call setText again.
     */
    private val mNumberWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            presenter.setNumberToDial(s?.toString() ?: "")
        }
    }

    /**
     * The cast is unchecked and holds only when P is DialerPresenter itself, so a subclass with a
     * narrower P has to override this.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out P> = DialerPresenter::class.java as Class<out P>

    override fun getTitle(): String? = getString(R.string.tDialer)

    @MainThread
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        initializeRecycler()
        // The watcher is attached before the bundle's number is shown, so setText in
        // takeNumberFrom also reaches the presenter, which by then already holds that number and
        // fires nothing.
        mNumber?.addTextChangedListener(mNumberWatcher)
        takeNumberFrom(mBundle)
    }

    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        // A bundle that arrives while the dialer is open replaces the typed number in the same way
        // as the opening bundle.
        takeNumberFrom(config)
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Subscribing comes first, so the presenter's events reach this screen. The field and the
        // status are then filled from the presenter, because a rebuilt view starts empty.
        presenter.subscribe(this)
        showNumber(presenter.numberToDial)
        updateAccountInfo()
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        // Unsubscribing comes before super, so no events reach the screen while it is stopped.
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // "as?" turns events of other enum types into null, and the null branch ignores them.
        when (event.type as? DialerPresenter.Events) {
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> updateAccountInfo()
            DialerPresenter.Events.NUMBER_CHANGED -> showNumber(event.data as String)
            // The error text may be null, because the voicemail path passes the controller's error
            // description unchanged.
            DialerPresenter.Events.SHOW_ERROR -> toastShort(event.data as String?)
            null -> {}
        }
    }

    /** Sets the keypad up: twelve keys in three columns. */
    protected open fun initializeRecycler() {
        val keypad = mKeypad ?: return
        // Twelve keys in three columns give four rows.
        keypad.layoutManager = GridLayoutManager(activity, 3)
        keypad.adapter = KeypadAdapter()
    }

    override fun onClick(v: View) {
        val tag = v.tag
        when {
            // Keys carry an Int tag and no id, so the tag test has to come before the id tests.
            // For example, tag 9 appends KEYS[9], which is "*".
            tag is Int -> presenter.appendToNumber(KEYS[tag])
            // The Boolean result is ignored, because failures reach the screen as SHOW_ERROR
            // events.
            v.id == R.id.dialer_call -> presenter.call()
            v.id == R.id.dialer_delete -> presenter.deleteLastDigit()
            v.id == R.id.dialer_voicemail -> callVoicemail()
            else -> super.onClick(v)
        }
    }

    /** With several SIP accounts, the account chooser asks whose voicemail, showing each one's new messages. */
    private fun callVoicemail() {
        val sipAccounts = presenter.voicemailAccounts
        if (sipAccounts.size > 1) {
            showScreenForResult(EScreenList.ACCOUNT_SELECT, Bundle().apply {
                putInt(AccountSelectScreen.KEY_FILTER, AccountSelectScreen.FILTER_SIP_ACTIVE)
                putBoolean(AccountSelectScreen.KEY_SHOW_BADGE_INFO, true)
            })
        } else {
            // With no SIP account this passes null, and the presenter shows the no-account error.
            presenter.callVoicemail(sipAccounts.firstOrNull())
        }
    }

    override fun onNewMessage(message: Bundle, from: IScreenEnum) {
        super.onNewMessage(message, from)
        if (from == EScreenList.ACCOUNT_SELECT) {
            // The chooser returns the selected account's Int id. The presenter reports no account
            // when the lookup gives null.
            presenter.callVoicemail(BriaGraph.accounts.getAccount(message.getInt(AccountSelectScreen.KEY_SELECTED_ACCOUNT)))
        }
    }

    protected fun updateAccountInfo() {
        val name = presenter.accountName
        val status = presenter.accountStatus
        // For example, the name "Work" and the status "Ready" show as "Work: Ready", and an empty
        // name shows the status alone.
        mAccountStatus?.text = if (name.isEmpty()) status else "$name: $status"
    }

    private fun takeNumberFrom(bundle: Bundle?) {
        val number = bundle?.getString(KEY_DIAL_NUMBER) ?: return
        // The key is removed so the same bundle cannot set the number a second time and overwrite
        // what the user has typed since.
        bundle.remove(KEY_DIAL_NUMBER)
        presenter.setNumberToDial(number)
        showNumber(number)
    }

    private fun showNumber(number: String) {
        val field = mNumber ?: return
        // Skipping an unchanged text keeps the cursor where it is and stops the watcher from
        // firing again.
        if (field.text.toString() != number) {
            field.setText(number)
            // After a programmatic change the cursor goes to the end, so further key taps extend
            // the number.
            field.setSelection(number.length)
        }
    }

    private inner class KeypadAdapter : RecyclerView.Adapter<KeyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyHolder {
            val key = Button(parent.context)
            key.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            key.textSize = 24f
            // Every key shares the screen as its click listener, and onClick tells keys apart by
            // the Int tag set in onBindViewHolder.
            key.setOnClickListener(this@DialerScreen)
            return KeyHolder(key)
        }

        override fun onBindViewHolder(holder: KeyHolder, position: Int) {
            holder.key.text = KEYS[position]
            holder.key.tag = position
        }

        override fun getItemCount(): Int = KEYS.size
    }

    private class KeyHolder(val key: Button) : RecyclerView.ViewHolder(key)

    companion object {
        /** The number to show in the dialer, in the bundle the dialer is opened with. */
        val KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER"

        /**
         * The order follows the keypad's rows, three keys each, and a position is both the tag and
         * the index back into this array.
         */
        private val KEYS = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")
    }
}
