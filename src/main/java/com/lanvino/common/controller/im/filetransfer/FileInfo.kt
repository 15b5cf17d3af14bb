/*
 * Describes a file to transfer, either a plain path or a content Uri, and fills in its display
 * name and size at construction. FilePath reads these through a File from the IO factory.
 * ContentUri asks the content resolver for the OpenableColumns. path and toString branch on the
 * same two cases.
 */
package com.lanvino.common.controller.im.filetransfer

import android.annotation.SuppressLint
import android.net.Uri
import android.provider.OpenableColumns
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import java.io.File

sealed class FileInfo {
    /**
     * These stay 0 and empty when nothing could be read, which makes exists() return false.
     */
    var size = 0L
    var name = ""

    companion object {
        const val URI_PREFIX = "content://media/"
        const val URI_AUTHORITY = "media"
    }

    class FilePath(val filePath: String) : FileInfo() {
        lateinit var file: File

        init {
            read()
        }
    }

    class ContentUri(contentUri: Uri? = null, uriPath: String = "") : FileInfo() {
        var uri: Uri?

        init {
            uri = contentUri ?: if (uriPath.length > URI_PREFIX.length) {
                Uri.Builder()
                    .scheme("content")
                    .authority(URI_AUTHORITY)
                    .encodedPath(uriPath.substring(URI_PREFIX.length))
                    .build()
            } else {
                null
            }

            uri?.let {
                read()
            }
        }
    }

    fun read() {
        when (this) {
            is ContentUri -> {
                @SuppressLint("Recycle")
                val cursor = BriaGraph.contentResolver.query(
                    uri!!,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )

                cursor?.use {
                    // Only the first row is used. If the query returns no row, name and size keep
                    // their defaults.
                    if (it.moveToFirst()) {
                        name = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        size = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
                    }
                }

            }
            is FilePath -> {
                // file is assigned here, so path on a FilePath works only after read() has run,
                // which init ensures.
                file = Factories.getIOFactory().newFile(filePath)
                name = file.name
                size = file.length()
            }
        }
    }

    fun exists(): Boolean {
        return name.isNotEmpty() && size > 0
    }

    val path: String
        get() = when (this) {
            is ContentUri -> uri.toString()
            is FilePath -> file.path
        }

    override fun toString(): String {
        return when (this) {
            is ContentUri -> "ContentUri: [$name] ($size bytes) '$uri'"
            is FilePath -> "FilePath: [$name] ($size bytes) '$filePath'"
        }
    }
}
