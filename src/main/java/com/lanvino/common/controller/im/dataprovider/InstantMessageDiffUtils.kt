/*
 * Compares two snapshots of the message list for RecyclerView's DiffUtil. Two items count as the
 * same entry when both their external id and their conversation id match. Their content counts as
 * unchanged only when id, article presence, buddy visibility, selection, error, status and
 * transfer progress all match. A change in any other field on its own is not reported as a change.
 */
package com.lanvino.common.controller.im.dataprovider

import androidx.recyclerview.widget.DiffUtil
import com.lanvino.common.uireusable.datatypes.MessageListItemData

class InstantMessageDiffUtils(
    private val mOldData: List<MessageListItemData>,
    private val mNewData: List<MessageListItemData>
) :
    DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return mOldData.size
    }

    override fun getNewListSize(): Int {
        return mNewData.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldData[oldItemPosition]
        val new = mNewData[newItemPosition]
        return (old.externalId == new.externalId) && (old.conversationId == new.conversationId)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldData[oldItemPosition]
        val new = mNewData[newItemPosition]
        return ((old.conversationId == new.conversationId)
                && (old.id == new.id)
                && (old.containsArticle() == new.containsArticle())
                && (old.buddyVisible == new.buddyVisible)
                && (old.selected == new.selected)
                && (old.error == new.error)
                && (old.status == new.status)
                && (old.fileTransferProgress == new.fileTransferProgress))
    }
}
