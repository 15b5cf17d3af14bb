/*
 * Extension helpers for the external storage root and for splitting slash-separated paths.
 */
package com.lanvino.common.controller.im.filetransfer.storagetools

import android.content.Context

import com.lanvino.common.util.Utils

fun Context.rootStoragePath() = Utils.getExternalAppStorageDir(this)

fun String.getFilenameFromPath(): String {
	return substring(this.lastIndexOf("/") + 1)
}

/**
 * Keeps the trailing slash, so "a/b/c.txt" gives "a/b/", and a path with no slash gives an empty
 * string.
 */
fun String.getParentPath(): String {
	val operationPath = this.trimEnd(*charArrayOf())
	val startIndex = this.length - operationPath.getFilenameFromPath().length
	return operationPath.substring(0, startIndex).trimEnd(*charArrayOf())
}
