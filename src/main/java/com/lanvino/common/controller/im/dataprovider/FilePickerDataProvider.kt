/*
 * Lists the entries of the folder held in activeFolder for a file picker and moves between
 * folders. Each reload scans that folder on a background task from ThreadExecutors, turns every
 * non-hidden entry into a FilePickerData and pushes the finished list to remotlyChanged. The
 * navigation methods clear the selection, change activeFolder and then reload, so the shown list
 * follows the new folder.
 */
package com.lanvino.common.controller.im.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.im.filetransfer.storagetools.getFilenameFromPath
import com.lanvino.common.controller.im.filetransfer.storagetools.getParentPath
import com.lanvino.common.controller.im.filetransfer.storagetools.rootStoragePath
import com.lanvino.common.mdm.Factories
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import java.io.File

class FilePickerDataProvider(val context: Context) : AbstractDiffDataProvider<FilePickerData>() {
    private val TAG: String = FilePickerDataProvider::class.java.simpleName

    /**
     * Starts at the storage root and is compared with that root by isInRootState and
     * getRelativeFolderPath.
     */
    var activeFolder = context.rootStoragePath()

    override fun reload() {
        loadAllFiles()
    }

    @SuppressLint("CheckResult")
    private fun loadAllFiles() {
        Log.d(TAG, "loadAllFiles")

        // The folder is scanned off the calling thread, so the result arrives later through
        // remotlyChanged and not as a return value.
        ThreadExecutors.scheduleLightWork {
            val files: ArrayList<FilePickerData> = ArrayList()

            Factories.getIOFactory().newFile(activeFolder).listFiles()?.filterNotNull()?.map { item ->
                val fullPath = item.absolutePath

                val fileName = fullPath.getFilenameFromPath()
                // Hidden entries (names starting with '.') are skipped
                val itemCount = if(!fileName.startsWith('.')) item.listFiles()?.filterNotNull()?.size ?: 0 else null

                // A null count marks a hidden entry, which is dropped. A visible entry whose
                // listing returns null gets a count of 0.
                if (itemCount != null) {
                    val size = if (item.isDirectory()) 0L else item.length()
                    // 2 = folder, 3 = file
                    val type = if (item.isDirectory()) 2 else 3
                    files.add(FilePickerData(type, fileName, fullPath, size, itemCount));
                }
            }
            // One list is emitted per reload, after the whole folder has been scanned.
            remotlyChanged.onNext(files)
        }
    }

    fun isInRootState(): Boolean {
        // Both the root and the root with a trailing slash count as root.
        return TextUtils.equals(activeFolder, context.rootStoragePath()) || TextUtils.equals(activeFolder, context.rootStoragePath() + "/")
    }

    fun moveToRootState() {
        clearSelection()
        activeFolder = context.rootStoragePath()
        reload()
    }

    /**
     * The selection is cleared before the folder changes, so selected items do not carry over into
     * another folder.
     */
    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder
        reload()
    }

    fun moveUp() {
        Log.d(TAG, "moveUp old state: $activeFolder")
        moveToFolder(activeFolder.getParentPath())
        Log.d(TAG, "moveUp new state: $activeFolder")
    }

    /**
     * With a root of "/storage/emulated/0" and an active folder of "/storage/emulated/0/DCIM",
     * this returns "/DCIM". A folder outside the root comes back unchanged.
     */
    fun getRelativeFolderPath(): String = activeFolder.removePrefix(context.rootStoragePath())
}
