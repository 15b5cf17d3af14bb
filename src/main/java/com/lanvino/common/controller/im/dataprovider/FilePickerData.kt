package com.lanvino.common.controller.im.dataprovider

/**
 * One entry of the file picker: type 2 a folder, 3 a file; size in bytes (0 for folders) and the
 * number of entries in a folder.
 */
data class FilePickerData(
        val type: Int,
        val name: String,
        val path: String,
        val size: Long,
        val childrenCount: Int)
