/*
 * Static helpers for file transfer. They choose the FileInfo variant for a path string, look up an
 * image's content Uri from its file path, and format a byte count for display.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.lanvino.common.modules.BriaGraph
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class FileTransferUtils {
    companion object {
        @JvmStatic
        fun getFileInfoFromFilePath(filePath: String): FileInfo {
            // The prefix check ignores case. Any string starting with the media content prefix is
            // treated as a Uri, and everything else as a file path.
            return if (isContentUri(filePath)) {
                FileInfo.ContentUri(null, filePath)
            } else {
                FileInfo.FilePath(filePath)
            }
        }

        @JvmStatic
        fun isContentUri(path: String): Boolean {
            return path.startsWith(FileInfo.URI_PREFIX, true)
        }

        @JvmStatic
        fun getUriFromFilePath(filePath: String): Uri? {
            val projection = arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
            )
            val cursor = BriaGraph.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.ImageColumns.DATA + "=?",
                arrayOf(filePath),
                null
            )

            // If no row matches, moveToFirst returns false and reading the id throws. The catch
            // then returns null, as the call does for a null cursor.
            return cursor?.use {
                it.moveToFirst()
                try {
                    val id = it.getLong(it.getColumnIndex(MediaStore.MediaColumns._ID))
                    it.close()
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                } catch (e: Exception) {
                    Log.w("FileTransferApi", e.toString())
                    null
                }
            }
        }

        @JvmStatic
        fun readableFileSize(size: Long): String {
            if(size <= 0) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            // digitGroups is the power of 1024 that fits into size. For 1536,
            // log10(1536)/log10(1024) ≈ 1.06 gives 1, and 1536 / 1024 = 1.5 formats as "1.5 kB",
            // while 1023 stays in B.
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            val formattedValue = DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble()))
            return "${formattedValue} ${units[digitGroups]}"
        }
    }
}
