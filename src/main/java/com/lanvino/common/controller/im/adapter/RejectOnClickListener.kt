/*
 * Passes a reject tap to the adapter's fileTransferActionsHandler with the list item at the
 * holder's current position, inside holder.clickIfNotInSelectionMode.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View

import com.lanvino.common.uireusable.adapters.getSafeAdapterPosition

class RejectOnClickListener(
    private val adapter: InstantMessageListAdapter,
    private val holder: InstantMessageListAdapter.InstantMessageViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.clickIfNotInSelectionMode {
            val position = holder.getSafeAdapterPosition()
            // When no position is available, the tap is ignored.
            if (position != null) {
                // The safe call means nothing happens when no handler is set.
                adapter.fileTransferActionsHandler?.reject(
                    adapter.list[position]
                )
            }
        }
    }
}
