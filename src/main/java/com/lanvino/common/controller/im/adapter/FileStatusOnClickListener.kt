/*
 * Click listener that runs holder.fileStatusClicked inside holder.clickIfNotInSelectionMode.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View

class FileStatusOnClickListener(
    private val holder: InstantMessageListAdapter.InstantMessageViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        holder.clickIfNotInSelectionMode {
            holder.fileStatusClicked()
        }
    }
}
