/*
 * Loads images from the device media store and publishes them through remotlyChanged. In root
 * state it lists one entry per bucket, and each entry is previewed by that bucket's newest image.
 * After moveToFolder it lists every image whose path contains the folder name. reload() checks
 * storage permission and runs the query as a light background task. moveToFolder and
 * moveToRootState set activeFolder before they call it, because the task reads that field to
 * choose which query to run.
 */
package com.lanvino.common.controller.im.dataprovider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import java.io.File

class GalleryListDataProvider(val context: Context) : AbstractDiffDataProvider<GalleryListData>() {
    private val TAG = "GalleryListDataProvider"
    /**
     * An empty or null value means the bucket list. Any other value is matched as a substring of
     * image paths when a single folder is loaded.
     */
    var activeFolder: String? = ""

    @SuppressLint("CheckResult")
    override fun reload() {
        Log.d(TAG, "loadAllFiles")
        // Without read permission, reload does nothing, so observers receive no list at all.
        if (PermissionHandler.checkPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // The branch is evaluated on the worker thread. It reads activeFolder as it is when
            // the task runs, not as it was when reload was called.
            ThreadExecutors.scheduleLightWork(Runnable {
                if (isInRootState()) {
                    getPreviewImagesForAllFolders()
                } else {
                    getAllImagesForSpecificFolder(activeFolder)
                }
            })
        }
    }

    private fun getAllImagesForSpecificFolder(folderName: String?) {
        val data: ArrayList<GalleryListData> = arrayListOf()

        // The selection is DATA LIKE %folder%, so the folder "Camera" picks up every image whose
        // full path contains "Camera" anywhere, newest first.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media._ID
            ),
            MediaStore.Images.Media.DATA + " like ? ",
            arrayOf("%" + folderName + "%"),
            MediaStore.Images.Media.DATE_MODIFIED + " DESC "
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val imageUri = getImageUri(cursor)

                // type 1: single image entry
                data.add(
                    GalleryListData(
                        1,
                        uri = imageUri
                    )
                )
            }
            cursor.close()
        }
        // The list is published even when it is empty or the query returned null.
        remotlyChanged.onNext(data)
    }

    private fun getPreviewImagesForAllFolders() {
        val data: ArrayList<GalleryListData> = arrayListOf()

        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA
            ),
            null,
            null,
            MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        )?.use { cursor ->
            val columnCursor = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val columnBucketName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // Rows arrive newest first, so the first row seen for a bucket becomes its preview.
            // Later rows of that bucket only add to its count.
            while (cursor.moveToNext()) {
                val imageLocation = cursor.getString(columnCursor)

                // Rows without a path are skipped because getImageUri builds the Uri from that
                // path.
                if (imageLocation == "" || imageLocation == null) {
                    continue
                }

                var bucketName: String? = null
                try {
                    bucketName = cursor.getString(columnBucketName)
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }

                if (bucketName == null) {
                    continue
                }

                // This is a linear search over the entries built so far, so each row costs one
                // pass over the bucket list.
                val foundFolder = data.firstOrNull { item -> item.name == bucketName }
                if (foundFolder == null) {
                    val imageUri = getImageUri(cursor)

                    // type 0: folder entry previewed by its newest image
                    data.add(
                        GalleryListData(
                            0,
                            name = bucketName,
                            uri = imageUri
                        )
                    )
                } else {
                    foundFolder.count += 1
                }
            }
            cursor.close()
        }
        remotlyChanged.onNext(data)
    }

    /**
     * Builds a file Uri from the DATA column. Both queries include DATA in their projection, which
     * getColumnIndexOrThrow requires.
     */
    private fun getImageUri(cursor: Cursor): Uri {
        val columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        return Uri.fromFile(File(cursor.getString(columnData)))
    }

    fun isInRootState(): Boolean {
        return TextUtils.isEmpty(activeFolder)
    }

    /**
     * The selection is cleared before the reload so that no selected item refers to a list that is
     * no longer shown.
     */
    fun moveToRootState() {
        clearSelection()
        activeFolder = ""
        reload()
    }

    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder
        reload()
    }
}
