/*
 * Runs the file picker. The adapter and the screen share one FilePickerDataProvider owned by the
 * presenter, so the open folder and the selection outlive a rebuilt view. Taps change the provider
 * or the adapter's selection, and each change ends in updateViews, which keeps the path label, the
 * Up button and the Send count in step. Storage permission is requested on creation, and the list
 * reloads once the request is answered. Send reads the selection, publishes the paths, clears the
 * selection and closes the screen.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.im.adapter.FilePickerListAdapter
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Picks files to send in a conversation, browsing folders from the storage root. A tap opens a
 * folder or toggles a file; Send hands the picked files' paths back as FILES_TO_SEND.
 */
@Layout(R.layout.file_picker_screen)
class FilePickerScreen : AbstractScreen<FilePickerPresenter>(), IOnRecyclerViewItemEventsListener, IDataProviderEvents {
    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to know the storage request was
         * answered.
         */
        private const val STORAGE_PERMISSION_REQUEST = 0x62
        /**
         * Item type value that marks a folder in the adapter's file list.
         */
        private const val TYPE_FOLDER = 2
    }

    @InjectView(R.id.file_picker_screen_path)
    private lateinit var pathText: TextView

    @InjectView(R.id.file_picker_screen_list)
    private lateinit var list: RecyclerView

    @Clickable
    @InjectView(R.id.file_picker_screen_up)
    private lateinit var upButton: Button

    @Clickable
    @InjectView(R.id.file_picker_screen_send)
    private lateinit var sendButton: Button

    private lateinit var adapter: FilePickerListAdapter

    override fun getPresenterClass(): Class<FilePickerPresenter> = FilePickerPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list.layoutManager = LinearLayoutManager(activity)
        // The adapter reads from the presenter's provider and reports back to this screen through
        // both listener interfaces.
        adapter = FilePickerListAdapter(presenter.dataProvider, RequestOptions(), Glide.with(activity), this, this, activity)
        list.adapter = adapter
        if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, null)
        }
        updateViews()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The list reloads whether or not the permission was granted.
        if (requestCode == STORAGE_PERMISSION_REQUEST) adapter.reload()
    }

    override fun onItemClick(view: View, position: Int) {
        // A position outside the current list, for example after a reload, is ignored.
        val item = adapter.fileList.getOrNull(position) ?: return
        if (item.type == TYPE_FOLDER) {
            presenter.dataProvider.moveToFolder(item.path)
        } else {
            adapter.toggleSelectionByIndex(position)
        }
        updateViews()
    }

    /**
     * A long press acts exactly like a tap.
     */
    override fun onItemLongClick(view: View, position: Int) = onItemClick(view, position)

    override fun onListLoading() {}

    override fun onListLoaded(cursorCount: Int) = updateViews()

    private fun updateViews() {
        val provider = presenter.dataProvider
        // At the storage root the relative path is empty, so "/" is shown instead.
        pathText.text = provider.getRelativeFolderPath().ifEmpty { "/" }
        upButton.visibility = if (provider.isInRootState()) View.GONE else View.VISIBLE
        // Send stays disabled until at least one file is picked, and its label shows the count.
        sendButton.isEnabled = adapter.selectedCount > 0
        sendButton.text = getString(R.string.tSendCount, adapter.selectedCount)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.file_picker_screen_up -> {
                presenter.dataProvider.moveUp()
                updateViews()
            }
            R.id.file_picker_screen_send -> {
                val files = presenter.dataProvider.getSelectedItems().map { it.path }.toTypedArray()
                publishResult(Bundle().apply { putStringArray("FILES_TO_SEND", files) })
                // The selection lives in the presenter's provider, so it is cleared here or the
                // next picker session would start with these files picked.
                presenter.dataProvider.clearSelection()
                if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goBack()
            }
        }
        // super.onClick runs for every view, including after Send has closed the screen.
        super.onClick(view)
    }

    override fun getTitle(): String = getString(R.string.tFiles)
}
