/*
 * Shows a developer list of settings that can be filtered by a text query and by owner, and opens
 * a details dialog for a tapped row. The presenter holds the state: filterSubject and ownerSubject
 * receive the user's choices, and the adapter draws from the presenter's cached data and item
 * stream. onCreate must build the adapter before onStart calls adapter.onStart. The stream
 * subscriptions in onStart go into mStartStopDisposables, and the presenter subscription from
 * onStart is undone in onStop.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Layout(R.layout.settings_viewer_screen)
@Menu(R.menu.settings_viewer_menu)
class SettingsViewerScreen : AbstractScreen<SettingsViewerPresenter>() {
    @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack)
    @Clickable
    @InjectView(R.id.settings_viewer_clear)
    private lateinit var clearButton: ImageView

    @InjectView(R.id.settings_viewer_list)
    private lateinit var list: RecyclerView

    @InjectView(R.id.settings_viewer_indexer)
    private lateinit var indexer: IndexLettersAZ

    @InjectView(R.id.settings_viewer_filter)
    private lateinit var filterEditBox: EditText

    @InjectView(R.id.settings_viewer_dropdown)
    private lateinit var ownersDropdown: Spinner

    /**
     * Built in onCreate; createDialog reads its current data to find the tapped setting, so
     * indexes refer to the filtered list on screen.
     */
    private lateinit var adapter: SettingsViewerAdapter

    override fun getPresenterClass(): Class<out SettingsViewerPresenter> = SettingsViewerPresenter::class.java

    override fun getTitle(): String = "Settings Viewer"

    @SuppressLint("RxSubscribeOnError")
    @MainThread
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        // Starts from the presenter's cached data and then follows its items observable. The last
        // callback passes each data's indexerClusters to the A–Z indexer.
        adapter = SettingsViewerAdapter(
            presenter.cachedAdapterData,
            presenter.getItemsObservable(),
            ::onItemClicked,
            { indexer.updateClusters(it.indexerClusters) })
        list.adapter = adapter
        // Restores the scroll position saved in onSaveState; on a first creation the bundle is
        // null and the restored state is null.
        list.layoutManager!!.onRestoreInstanceState(savedInstance?.getParcelable(KEY_RECYCLER_LAYOUT_STATE))
        // blockingFirst takes the presenter's current filter, so the box shows the query kept
        // across recreation.
        filterEditBox.setText(presenter.filterSubject.blockingFirst())
        ownersDropdown.onItemSelectedListener = dropdownListener
        // The cast requires the list's layout manager to be a LinearLayoutManager.
        indexer.setRecyclerLayoutManager(list.layoutManager as LinearLayoutManager)
    }

    @MainThread
    override fun onStart(restoredState: Bundle?) {
        super.onStart(restoredState)

        presenter.subscribe(this)

        presenter.getSettingsUpgradeDataObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribeOnStart(mStartStopDisposables) {
                val owners = it.owners
                val selectedOwner = presenter.ownerSubject.blockingFirst()
                // The index is taken before the empty owner is renamed, because the raw owner from
                // ownerSubject may be "". For example, owners ["", "u1"] with selected "" gives
                // index 0, and the list then shows [DEFAULT_USERNAME, "u1"].
                val index = owners.indexOf(selectedOwner)
                // The empty owner is shown under its display name
                owners[owners.indexOf("")] = DEFAULT_USERNAME
                // The listener is detached while the adapter and selection are replaced, so this
                // programmatic selection does not push a value back into ownerSubject.
                ownersDropdown.onItemSelectedListener = null
                ownersDropdown.adapter = ArrayAdapter(activity, R.layout.settings_viewer_dropdown_item, owners)
                ownersDropdown.setSelection(index)
                ownersDropdown.onItemSelectedListener = dropdownListener
            }
        // Typing is debounced for 300 ms, and distinctUntilChanged drops repeats, so the presenter
        // refilters only when the settled text differs.
        RxTextView.afterTextChangeEvents(filterEditBox)
            .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.editable().toString() }
            .distinctUntilChanged()
            .subscribeOnStart(mStartStopDisposables) { presenter.filterSubject.onNext(it) }

        // Ties the adapter's subscriptions to the same start/stop disposables as the streams
        // above.
        adapter.onStart(mStartStopDisposables)
    }

    @MainThread
    override fun onClick(v: View) = super.onClick(v).also {
        when (v.id) {
            // Clearing goes through the text-change stream, so the empty filter reaches the
            // presenter after the debounce.
            R.id.settings_viewer_clear -> filterEditBox.setText("")
        }
    }

    @MainThread
    override fun onStop(isRotating: Boolean) {
        super.onStop(isRotating)
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Saved under the key that onCreate reads back.
        outState.putParcelable(KEY_RECYCLER_LAYOUT_STATE, list.layoutManager!!.onSaveInstanceState())
    }

    @MainThread
    override fun onDestroy(isRotating: Boolean) {
        super.onDestroy(isRotating)
    }

    @MainThread
    override fun createDialog(id: Int, params: Bundle?): Dialog? {
        if (id == DIALOG_SETTING_DETAILS) {
            // The index comes from onItemClicked's bundle; the cast assumes the row at that index
            // is a SettingsViewerPresenter.Item.
            val index = params!!.getInt(DIALOG_INDEX_KEY, 0)
            val setting = (adapter.data.items[index] as SettingsViewerPresenter.Item).settingData

            val dialogView = View.inflate(activity, R.layout.settings_viewer_dialog, null)
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_name)?.text =
                setting.settingStr
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_type)?.text =
                setting.dataTypeId
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner_type)?.text =
                setting.ownerTypeStr
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner)?.text =
                setting.owner.ifEmpty { DEFAULT_USERNAME }
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_origin)?.text =
                setting.originStr
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.text =
                toPrettyJson(setting.data)
            // Lets long pretty-printed values scroll inside the text view.
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.movementMethod =
                ScrollingMovementMethod()
            dialogView.findViewById<TextView>(R.id.settings_viewer_dialog_setting_id)?.text =
                setting.id.toString()
            return AlertDialog.Builder(activity).setView(dialogView).create()
        }
        return super.createDialog(id, params)
    }

    @MainThread
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when {
            // Refresh and benchmark are handed to the presenter; the item still goes to the
            // superclass afterwards.
            item?.itemId == R.id.settings_viewer_refresh -> presenter.refresh()
            item?.itemId == R.id.settings_viewer_benchmark -> presenter.benchmark()
        }
        return super.onMenuItemClick(item)
    }

    /**
     * Parses the stored string and re-serializes it with indentation, so '{"a":1}' becomes a
     * multi-line object.
     */
    private fun toPrettyJson(jsonString: String) =
        GsonBuilder().setPrettyPrinting().create().toJson(JsonParser().parse(jsonString))

    private fun onItemClicked(index: Int) {
        val b = Bundle().apply { putInt(DIALOG_INDEX_KEY, index) }
        showDialog(DIALOG_SETTING_DETAILS, b)
    }

    private val dropdownListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, id: Long) {
            val adapter = ownersDropdown.adapter
            val user = adapter.getItem(i) as String
            // Maps the display name back to "", so the presenter always receives the raw owner
            // value.
            presenter.ownerSubject.onNext(if (user == DEFAULT_USERNAME) "" else user)
        }
    }

    override fun onPresenterEvent(presenterEvent: PresenterEvent) {
    }

    companion object {
        private const val DIALOG_SETTING_DETAILS = 1
        private const val DIALOG_INDEX_KEY = "index_key"
        private const val KEY_RECYCLER_LAYOUT_STATE = "KEY_RECYCLER_LAYOUT_STATE"
        /**
         * The display text for the empty owner. It is used in both directions, so an owner whose
         * name equals this text is also sent as "".
         */
        private val DEFAULT_USERNAME = SettingsLog.getOwnerDisplayStr("")
    }
}
