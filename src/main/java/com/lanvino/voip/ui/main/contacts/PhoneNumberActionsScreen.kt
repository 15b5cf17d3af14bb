/*
 * Shows its presenter's list of actions for one phone number and passes taps back to it as row
 * indexes. onCreate wires the adapter to the presenter's data provider before handing over the
 * bundle's configuration. After that, the presenter drives the screen through events.
 * REFRESH_SCREEN redraws the list and title, and SHOW_INFO shows a toast. SHOW_DIALER and
 * GO_TO_CHAT close the sheet and navigate, and DISMISS_DIALOG only closes it. The screen is
 * subscribed to the presenter from onStart to onStop.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The actions offered for one phone number (call, prefix call, video, transfer, SMS, call back),
 * shown as a bottom sheet by the contact, buddy and call-history screens. The bundle holds
 * KEY_SELECTED_ACCOUNT, KEY_PHONE_NUMBER, KEY_CONTACT_NAME and KEY_CONTACT_TYPE.
 */
@Layout(R.layout.phone_number_actions_screen)
class PhoneNumberActionsScreen : AbstractScreen<PhoneNumberActionsPresenter>(), OnRecyclerItemClickListener {

    /**
     * Every use goes through ?., so a title view that was not injected is skipped instead of
     * failing.
     */
    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null

    @InjectView(R.id.phone_number_actions_recycler)
    private lateinit var mRecyclerView: RecyclerView

    private val mAdapter = IconizedListAdapter()

    override fun getPresenterClass(): Class<PhoneNumberActionsPresenter> = PhoneNumberActionsPresenter::class.java

    override fun getTitleView(): TextView? = mTitleView

    /** The account the actions use, shown only when there is more than one to choose from. */
    override fun getTitle(): String? = if (presenter.isAccountPickerVisible) presenter.activeAccountName else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rows are read straight from the presenter's provider, so the list only redraws when
        // REFRESH_SCREEN calls notifyDataSetChanged.
        mAdapter.dataProvider = presenter.listDataProvider
        mAdapter.showIcons = true
        mAdapter.setOnItemClickListener(this)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        // A bundle without an account index gives -1, and missing number, name or type reach the
        // presenter as null.
        presenter.setConfiguration(
            mBundle.getInt("KEY_SELECTED_ACCOUNT", -1),
            mBundle.getParcelable<PhoneNumber>("KEY_PHONE_NUMBER"),
            mBundle.getString("KEY_CONTACT_NAME"),
            mBundle.getSerializable("KEY_CONTACT_TYPE") as Contact.Type?)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    /**
     * The index goes to the presenter unchanged, so row positions must match the presenter's
     * action list.
     */
    override fun onItemClick(item: View?, index: Int) {
        presenter.onActionSelected(index)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // An event whose type is not this enum makes the cast throw ClassCastException.
        when (event.type as PhoneNumberActionsPresenter.Events) {
            PhoneNumberActionsPresenter.Events.REFRESH_SCREEN -> {
                mAdapter.notifyDataSetChanged()
                updateTitle()
                // title is read again after updateTitle, so the view hides whenever getTitle
                // returns null, that is, when the account picker is not visible.
                mTitleView?.visibility = if (title == null) View.GONE else View.VISIBLE
            }
            PhoneNumberActionsPresenter.Events.SHOW_INFO -> {
                val data = event.data
                // An Int goes to the Int overload of toastLong, and any other data is cast to
                // String?.
                if (data is Int) toastLong(data) else toastLong(data as String?)
            }
            PhoneNumberActionsPresenter.Events.SHOW_DIALER -> {
                // The sheet is closed before navigating, and the event data becomes the target
                // screen's bundle.
                dismissScreenHolderDialog()
                coordinator.flow(event.data as Bundle?).goTo(EScreenList.DIALER)
            }
            PhoneNumberActionsPresenter.Events.GO_TO_CHAT -> {
                dismissScreenHolderDialog()
                coordinator.flow(event.data as Bundle?).goTo(EScreenList.CONVERSATION)
            }
            PhoneNumberActionsPresenter.Events.DISMISS_DIALOG -> dismissScreenHolderDialog()
        }
    }
}
