/*
 * Runs the image picker in a three-column grid. The adapter and the screen share one
 * GalleryListDataProvider owned by the presenter, so the open album and the picked images outlive
 * a rebuilt view. Tapping an album opens it and tapping an image toggles it, and the Albums button
 * returns to the album list. After each change updateButtons shows or hides Albums and keeps the
 * Send count current. Storage permission is requested on creation, and the list reloads once the
 * request is answered.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.dataprovider.GalleryListAdapter
import com.lanvino.common.controller.im.dataprovider.GalleryListData
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Picks images to send in a conversation: the albums first, then the images of the tapped album,
 * each tap toggling an image. Send hands the picked images back as IMAGES_TO_SEND, a list of
 * GalleryListData.
 */
@Layout(R.layout.gallery_screen)
class GalleryScreen : AbstractScreen<GalleryPresenter>(), IOnRecyclerViewItemEventsListener, IDataProviderEvents {
    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to know the storage request was
         * answered.
         */
        private const val STORAGE_PERMISSION_REQUEST = 0x61
    }

    @InjectView(R.id.gallery_screen_list)
    private lateinit var list: RecyclerView

    @Clickable
    @InjectView(R.id.gallery_screen_albums)
    private lateinit var albumsButton: Button

    @Clickable
    @InjectView(R.id.gallery_screen_send)
    private lateinit var sendButton: Button

    private lateinit var adapter: GalleryListAdapter

    override fun getPresenterClass(): Class<GalleryPresenter> = GalleryPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list.layoutManager = GridLayoutManager(activity, 3)
        // Glide is asked for bitmaps, and the adapter reports taps and load events back to this
        // screen.
        adapter = GalleryListAdapter(presenter.dataProvider, RequestOptions(), Glide.with(activity).asBitmap(),
                this, this, activity)
        list.adapter = adapter
        if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, null)
        }
        updateButtons()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The list reloads whether or not the permission was granted.
        if (requestCode == STORAGE_PERMISSION_REQUEST) adapter.reload()
    }

    override fun onItemClick(view: View, position: Int) {
        // A position outside the current list is ignored.
        val item = adapter.galleryList.getOrNull(position) ?: return
        if (item.type == GalleryListData.FOLDER) {
            // An album is opened by its name, not by a path.
            presenter.dataProvider.moveToFolder(item.name)
        } else {
            adapter.toggleSelectionByIndex(position)
        }
        updateButtons()
    }

    override fun onItemLongClick(view: View, position: Int) = onItemClick(view, position)

    override fun onListLoading() {}

    override fun onListLoaded(cursorCount: Int) = updateButtons()

    private fun updateButtons() {
        // The Albums button appears only inside an album, because at the root the album list is
        // already shown.
        albumsButton.visibility = if (presenter.dataProvider.isInRootState()) View.GONE else View.VISIBLE
        // Send stays disabled until at least one image is picked, and its label shows the count.
        sendButton.isEnabled = adapter.getSelectedCount() > 0
        sendButton.text = getString(R.string.tSendCount, adapter.getSelectedCount())
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.gallery_screen_albums -> {
                presenter.dataProvider.moveToRootState()
                updateButtons()
            }
            R.id.gallery_screen_send -> {
                // The picks are copied into an ArrayList so they can go into the bundle as one
                // Serializable.
                val images = ArrayList(presenter.dataProvider.getSelectedItems())
                publishResult(Bundle().apply { putSerializable("IMAGES_TO_SEND", images) })
                // The provider lives in the presenter, so the selection is cleared here or the
                // next session would start with these images picked.
                presenter.dataProvider.clearSelection()
                if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goBack()
            }
        }
        // super.onClick runs for every view, including after Send has closed the screen.
        super.onClick(view)
    }

    override fun getTitle(): String = getString(R.string.tGallery)
}
