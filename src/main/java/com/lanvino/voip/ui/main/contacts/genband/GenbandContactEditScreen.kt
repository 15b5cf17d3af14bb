/*
 * Edits a Genband contact by adapting the shared contact edit screen. It shows a progress bar
 * while the presenter saves. For a contact that is not a SIP friend, it disables or hides some
 * fields and adds one availability checkbox. The SIP flag comes from the start bundle in onStart,
 * and updateScreenData reads it back from the presenter. The checkbox reports its state to the
 * presenter when it is created and again on every click.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.annotation.MainThread

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditScreen

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
class GenbandContactEditScreen : ContactEditScreen<GenbandContactEditPresenter>() {

    override fun getPresenterClass(): Class<GenbandContactEditPresenter> {
        return GenbandContactEditPresenter::class.java
    }

    /**
     * The base handling runs first. Only the two save events touch the progress bar, which stays
     * visible from HANDLE_SAVE_START until HANDLE_SAVE_END. The safe call skips both if the view
     * was not injected.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type) {
            GenbandContactEditPresenter.Events.HANDLE_SAVE_START -> {
                mProgressBar?.visibility = View.VISIBLE
            }
            GenbandContactEditPresenter.Events.HANDLE_SAVE_END -> {
                mProgressBar?.visibility = View.GONE
            }
        }
    }

    @ColorView(fore = ESetting.ColorBrandDefault)
    @InjectView(R.id.contact_edit_progress)
    private var mProgressBar: ProgressBar? = null

    @InjectView(R.id.contact_edit_p_show_availability)
    private var mShowAvailabilityContainer: LinearLayout? = null

    @MainThread
    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // Only the presence of the FRIEND_SIP key matters, not its value. A null state leaves the
        // presenter's flag untouched rather than setting it to false.
        state?.let { bundle ->
            presenter.setFriendIsSip(bundle.containsKey("FRIEND_SIP"))
        }
    }

    override fun updateScreenData() {
        super.updateScreenData()
        mUpdating = true
        // The forced unwraps below assume every view was injected, and any missing one throws.
        if (presenter.isValidScreen && !presenter.mFriendIsSip) {
            mContactPhoto!!.isEnabled = false
            mPresenceExtension!!.visibility = View.GONE
            mPhoneAdd!!.visibility = View.GONE
            mCompanyContainer!!.hint = getString(R.string.contact_edit_hint_nickname)
            val container = mShowAvailabilityContainer!!
            // The childCount check makes sure the checkbox is added only once, so repeated
            // updateScreenData calls do not stack copies.
            if (container.childCount == 0) {
                val checkAvailabilityView = createCheckBoxAvailability()
                // The presenter gets the initial state at once, so it matches havePresence even if
                // the user never clicks.
                presenter.setIsPresenceChecked(checkAvailabilityView.isChecked)
                checkAvailabilityView.setOnClickListener { presenter.setIsPresenceChecked(checkAvailabilityView.isChecked) }
                mShowAvailabilityContainer!!.addView(checkAvailabilityView)
            }
        }

        mUpdating = false
    }

    private fun createCheckBoxAvailability(): CheckBox {
        val checkAvailabilityView = CheckBox(activity)
        checkAvailabilityView.setButtonDrawable(R.drawable.friend_check_box)
        checkAvailabilityView.isChecked = presenter.havePresence()
        checkAvailabilityView.text = getString(R.string.contact_edit_checkbox_show_availability)
        // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
        // size twice.
        checkAvailabilityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_ultra_micro))
        checkAvailabilityView.setPadding(resources.getDimensionPixelSize(R.dimen.spacing_normal), 0, 0, 0)
        return checkAvailabilityView
    }

    companion object {

        private val TAG = GenbandContactEditScreen::class.java.simpleName
    }
}
