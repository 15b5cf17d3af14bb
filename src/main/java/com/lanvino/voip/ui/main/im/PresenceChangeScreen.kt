/*
 * Shows the list of presence statuses and a custom note field, and turns the user's choices into
 * an OwnPresence that the presenter publishes. onCreate binds the adapter to the presenter's data
 * provider and adds the note length watcher. onStart subscribes to the presenter, loads the active
 * presence into the UI and starts two Rx streams on the note field, and onStop unsubscribes. A
 * status click publishes at once, while a note edit is published in onPause and only if the note
 * changed. Presenter events refresh the list, resync the status and note, or show a toast.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Optional
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Layout(R.layout.im_personal_status)
class PresenceChangeScreen : AbstractScreen<PresenceChangePresenter>() {

    @InjectView(R.id.im_personal_status_etStatusMessage)
    private lateinit var mPresenceStatusText: EditText

    @InjectView(R.id.im_personal_status_flCustNoteContainer)
    private lateinit var mCustomNoteContainer: FrameLayout

    @InjectView(R.id.im_personal_status_delete_note)
    @Clickable
    @ColorView
    private lateinit var deleteNote: ImageView

    @InjectView(R.id.im_personal_status_recycler_view)
    @ColorView
    private lateinit var mRecyclerList: RecyclerView

    private lateinit var mAdapter: PresenceChangeAdapter

    // Keeps the custom note within 64 characters
    private val mCustomNoteTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(aText: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(text: Editable) {
            // Empty text is skipped, so clearing the field triggers no truncation.
            if (text.length != 0) {
                // Removes every character after the length of the truncated copy, shortening the
                // Editable in place; when the copy is as long as the text, start equals end and
                // nothing is removed.
                text.delete(SdkStringCutter.truncate(text.toString(), 64).length, text.length)
            }
        }
    }

    inner class OnItemClickListener : OnRecyclerItemClickListener {
        override fun onItemClick(view: View, index: Int) {
            // While the presenter forbids status changes, clicks are ignored entirely.
            if (!presenter.canChangeStatus()) return

            // A missing data provider or an out-of-range index gives an empty Optional; with 4
            // items, index 4 fails the 0 until 4 check.
            val optional = Optional.fromNullable(mAdapter.dataProvider?.takeIf { index in 0 until it.itemsCount }?.getItemAt(index))
            if (!optional.hasValue) {
                // Redraws the list so it matches the provider again instead of acting on a stale
                // row.
                mAdapter.notifyDataChanged()
                return
            }
            val status = optional.value as EPresenceStatus
            // Clicking the status that is already active publishes nothing.
            if (mAdapter.activeStatus == status) return
            mAdapter.setActiveStatus(status)
            // Publishes the new status together with the note text currently in the field.
            presenter.publishPresence(uiToPresence())
        }
    }

    override fun getPresenterClass(): Class<out PresenceChangePresenter> = PresenceChangePresenter::class.java

    override fun getTitle() = getString(R.string.tMyPresenceNote)

    @MainThread override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the saved state marks the screen as shown in a popup, the toolbar is hidden.
        if ( savedInstanceState?.getBoolean("shownInPopup") == true) {
            toolbar.visibility = View.GONE
        }

        mRecyclerList.layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mAdapter = PresenceChangeAdapter().also {
            it.setDataProvider(presenter.dataProvider)
            it.setOnItemClickListener(OnItemClickListener())
        }
        mRecyclerList.adapter = mAdapter
        mPresenceStatusText.addTextChangedListener(mCustomNoteTextWatcher)
    }

    @MainThread override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // Clickability of the list follows the presenter's permission, matching the check in
        // onItemClick.
        mRecyclerList.isClickable = presenter.canChangeStatus()
        updateUI()
        mCustomNoteContainer.visibility = if (presenter.isCustomNoteVisible) View.VISIBLE else View.GONE

        // Shows a toast when the text length goes over 64. For example, a 70-character paste gives
        // 70 > 64 and shows it, and throttleFirst drops further overflows within the next 2
        // seconds.
        RxTextView.textChangeEvents(mPresenceStatusText)
                .map{ it.text().length }
                .map{ it > 64 }
                .filter{ it }
                .throttleFirst(2, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ toastLong(R.string.tCustomStatusNoteMaxMeassage)}, { Log.e("PresenceChangeScreen", "Text change error", it) } ).addTo(mStartStopDisposables)

        // After typing stops for 200 ms, the delete icon is shown only when the note is non-empty.
        RxTextView.afterTextChangeEvents(mPresenceStatusText)
                .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map{ it.view().text }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ deleteNote.setVisible(it.isNotEmpty()) }, { Log.e("PresenceChangeScreen", "After text change error", it) } ).addTo(mStartStopDisposables)
    }

    @MainThread override fun onStop(isFinishing: Boolean) {
        // The presenter is unsubscribed before the base stop runs, so no presenter events reach a
        // stopped screen.
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    @MainThread override fun onResume() {
        super.onResume()
        if (!presenter.isPresenceEnabled) {
            // With presence disabled, the screen leaves after a 500 ms delay.
            post(Runnable { coordinator.flow().goUp() }, 500)
        }
    }

    @MainThread override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        val oldPresence = presenter.activePresence
        val uiPresence = uiToPresence()
        // Only the note is compared, because status changes were already published on click; an
        // unchanged note publishes nothing.
        if (!TextUtils.equals(oldPresence.realPresenceNote, uiPresence.realPresenceNote)) {
            presenter.publishPresence(uiPresence)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {

        when(event.type as PresenceChangePresenter.Events) {
            PresenceChangePresenter.Events.PRESENCE_LIST_UPDATED -> {
                mAdapter.notifyDataChanged()
                updateUI()
            }
            PresenceChangePresenter.Events.PRESENCE_UPDATED_IN_CONTROLLERS -> {
                val presence = presenter.activePresence
                mAdapter.setActiveStatus(presence.status)
                // The note is not overwritten while the user is editing it.
                if (!mPresenceStatusText.hasFocus()) {
                    mPresenceStatusText.setText(presence.realPresenceNote)
                }
            }
            PresenceChangePresenter.Events.TOAST -> {
                // The event data may be null, and it is passed to toastLong as is.
                val msg = event.data as String?
                toastLong(msg)
            }
        }
    }

    @MainThread override fun onClick(v: View) {
        if (v.id == R.id.im_personal_status_delete_note) {
            // Clearing the text also hides the delete icon through the debounced stream.
            mPresenceStatusText.text.clear()
        }
        super.onClick(v)
    }

    private fun updateUI() {
        val presence  = presenter.activePresence
        mAdapter.setActiveStatus(presence.status)
        mPresenceStatusText.setText(presence.realPresenceNote)
        // Clearing focus lets later PRESENCE_UPDATED_IN_CONTROLLERS events overwrite the note
        // again.
        mPresenceStatusText.clearFocus()
    }

    /**
     * Relies on the adapter's active status being set, which updateUI does in onStart from the
     * presenter's active presence.
     */
    private fun uiToPresence() = OwnPresence(mAdapter.activeStatus!!, mPresenceStatusText.text.toString())
}
