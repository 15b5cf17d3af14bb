/*
 * Shows the developer settings in a list with an A–Z index and sends each tap to an editor that
 * fits the setting. Colour strings open a colour picker whose result comes back in onNewMessage,
 * other non-Boolean settings open a text dialog, and Booleans toggle at once. Every write goes
 * through the presenter, whose ITEM_CHANGED event reaches this screen only between onStart and
 * onStop and updates the matching adapter row. The list's scroll position is kept in the state
 * bundle under KEY_LIST_STATE.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen

@Layout(R.layout.developer_settings_screen)
class DeveloperSettingsScreen : AbstractScreen<DeveloperSettingsPresenter>() {

    @InjectView(R.id.developer_settings_list)
    private lateinit var mList: RecyclerView
    private lateinit var mAdapter: DeveloperSettingsAdapter

    override fun getPresenterClass(): Class<out DeveloperSettingsPresenter> = DeveloperSettingsPresenter::class.java

    override fun getTitle(): String? = "Developer Settings"

    override fun onPresenterEvent(event: PresenterEvent) {
        // Any other event type fails this cast; the data is the Item the presenter has just
        // re-mapped.
        when (event.type as DeveloperSettingsPresenter.Events) {
            DeveloperSettingsPresenter.Events.ITEM_CHANGED -> mAdapter.itemHasChanged(event.data as DeveloperSettingsPresenter.Item)
        }
    }

    @MainThread
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The adapter gets a mutable copy so it can replace single rows, and the indexer below
        // builds its clusters from a second getItems call.
        mAdapter = DeveloperSettingsAdapter(presenter.getItems().toMutableList(), ::onItemClick)
        mList.adapter = mAdapter
        val indexer = mLayout.findViewById<IndexLettersAZ>(R.id.developer_settings_indexer) as IndexLettersAZ
        // This cast throws unless the list's layout manager is a LinearLayoutManager.
        indexer.setRecyclerLayoutManager(mList.layoutManager as LinearLayoutManager)
        indexer.updateClusters(presenter.getItems()) { it.settingName }
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            DIALOG_VALUE_CHANGE -> {
                // Only the enum travels in the bundle, and the item is re-mapped so the dialog
                // shows the value stored now rather than the tapped row's snapshot.
                val setting = data!!.getSerializable(KEY_ITEM_CLICKED) as ESetting
                val item = presenter.mapToItem(setting)
                val editText = AppCompatEditText(activity).apply {
                    inputType = presenter.getInputType(setting)
                    hint = item.settingName
                    setText(item.currentValue)
                    val padding = resources.getDimensionPixelSize(R.dimen.spacing_normal)
                    AndroidUtils.setPadding(this, padding)
                }
                AlertDialog.Builder(activity)
                    .setTitle("Change value for ${item.settingName}")
                    .setView(editText)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.tSave) { _, _ -> presenter.saveSettingValue(setting, editText.text.toString()) }
                    .setCancelable(true)
                    .create()
            }
            else -> super.createDialog(which, data)
        }
    }

    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        // This is null when no list state was saved, and the list then keeps its default position.
        val savedState = stateBundle.getParcelable<Parcelable?>(KEY_LIST_STATE)
        if (savedState != null) {
            mList.layoutManager!!.onRestoreInstanceState(savedState)
        }
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LIST_STATE, mList.layoutManager!!.onSaveInstanceState())
    }

    /** The colour picker's result: the colour for the setting it was opened for, stored as hex. */
    override fun onNewMessage(message: Bundle, from: IScreenEnum) {
        super.onNewMessage(message, from)
        // Messages from any other screen get only the super handling.
        if (from == EScreenList.SINGLE_COLOR_PICKER) {
            val setting = ESetting.valueOf(message.getString(SingleColorPickerScreen.KEY_SETTING)!!)
            // %08X writes the colour int as eight uppercase hex digits, using two's complement for
            // negative values, so 0xFF336699 becomes "FF336699".
            presenter.saveSettingValue(setting, String.format("%08X", message.getInt(SingleColorPickerScreen.KEY_COLOR)))
        }
    }

    private fun onItemClick(item: DeveloperSettingsPresenter.Item) {
        // The prefix check is case-sensitive and applies only to plain String, so an
        // EncryptedString whose name starts with Color goes to the dialog instead.
        if (item.setting.name.startsWith(COLOR_PREFIX) && item.setting.type == SettingType.String()) {
            // Colour settings are picked, not typed.
            showScreenForResult(EScreenList.SINGLE_COLOR_PICKER, Bundle(2).apply {
                // The picker gets the stored text decoded to a colour int plus the setting name,
                // which onNewMessage turns back into the enum with valueOf.
                putInt(SingleColorPickerScreen.KEY_COLOR, Coloring.decodeColor(item.currentValue))
                putString(SingleColorPickerScreen.KEY_SETTING, item.setting.name)
            })
        } else if (presenter.shouldShowEditDialog(item.setting)) {
            showDialog(
                DIALOG_VALUE_CHANGE,
                Bundle(1).apply { putSerializable(KEY_ITEM_CLICKED, item.setting) }
            )
        } else {
            // This branch is reached only for Boolean, the one type shouldShowEditDialog rejects.
            presenter.toggleBoolSetting(item)
        }
    }

    companion object {
        private const val DIALOG_VALUE_CHANGE = 1
        private const val COLOR_PREFIX = "Color"
        private const val KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED"
        private const val KEY_LIST_STATE = "KEY_LIST_STATE"
        private const val TAG = "DeveloperSettingsScreen"
    }
}
