/*
 * Shows the stored login profiles in a scrolling list and returns the chosen profile's server URL,
 * username, password and keep-password flag to the caller as a result bundle. The presenter
 * supplies a username-sorted profile stream and the set of expanded rows. The adapter calls back
 * into the screen when a profile is selected, and into the presenter when keep-password is changed
 * or a profile is deleted. The presenter subscription is opened in onStart and closed in onStop,
 * and the list's scroll position survives recreation through the saved state bundle.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.os.Bundle
import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreenPresenter.Events

@Layout(R.layout.profile_list_screen)
class ProfileListScreen : AbstractScreen<ProfileListScreenPresenter>() {

    /**
     * Both are lateinit and set only in onCreate, so onStart and onSaveState rely on onCreate
     * having run first.
     */
    private lateinit var adapter: ProfileListAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun getPresenterClass(): Class<out ProfileListScreenPresenter> =
        ProfileListScreenPresenter::class.java

    override fun getTitle(): String? {
        return activity.getString(R.string.tProfileListTitle)
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = mLayout.findViewById<RecyclerView>(R.id.profile_list_screen_recycler_view)!!

        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager

        // Selection is handled by the screen because it publishes the result and closes the
        // dialog, while keep-password edits and deletions go straight to the presenter.
        adapter = ProfileListAdapter(
                presenter.getObservableList(),
                presenter.expandedItems,
                this::onProfileSelected,
                presenter::setNewValueForKeepPassword,
                presenter::delete
        )
        recyclerView.adapter = adapter

        // On first creation savedInstanceState is null, so null is passed here instead of a saved
        // scroll position.
        linearLayoutManager.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_LINEAR_LAYOUT_STATE))
    }

    @MainThread
    override fun onStart(firstStart: Bundle?) {
        super.onStart(firstStart)

        presenter.subscribe(this)
        adapter.onStart(mStartStopDisposables)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes this presenter only sends Events values; DISMISS is fired after the
        // last profile is deleted.
        when(event.type as Events) {
            Events.DISMISS -> this.dismissScreenHolderDialog()
        }
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)

        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE, linearLayoutManager.onSaveInstanceState())
    }

    companion object {
        const val TAG = "ProfileListScreen"

        const val KEY_SERVER_URL = "ProfileListScreenServerURL"
        const val KEY_USERNAME = "ProfileListScreenUsername"
        const val KEY_PASSWORD = "ProfileListScreenPassword"

        private const val KEY_LINEAR_LAYOUT_STATE = "ProfileListScreenLINEAR_LAYOUT_STATE"
        private const val KEY_KEEP_PASSWORD = "ProfileListScreenKeepPassword"
    }

    /**
     * A result is published only when shouldPublishResult() allows it. The dialog is dismissed
     * whenever the screen is inside one, whether or not a result went out. The keep-password key
     * is private, so callers cannot read that entry through a public constant.
     */
    private fun onProfileSelected(profileInfo: ProfileInfo) {
        if (shouldPublishResult()) {
            val result = Bundle()
            result.putString(KEY_SERVER_URL, profileInfo.serverUrl)
            result.putString(KEY_USERNAME, profileInfo.username)
            result.putString(KEY_PASSWORD, profileInfo.password)
            result.putBoolean(KEY_KEEP_PASSWORD, profileInfo.keepPassword)
            publishResult(result)
        }
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

}
