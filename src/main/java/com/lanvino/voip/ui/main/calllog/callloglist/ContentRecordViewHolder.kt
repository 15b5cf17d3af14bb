/*
 * Row holder for a call-log entry that has a recording. bind fills the call-type icon and the
 * info, date, duration and file-info texts through the CallLogContentItem helper functions. It
 * then routes the delete, save, share and play buttons to the click handler.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogContentItem
import com.lanvino.voip.ui.main.calllog.getCallDate
import com.lanvino.voip.ui.main.calllog.getCallDuration
import com.lanvino.voip.ui.main.calllog.getCallInfoText
import com.lanvino.voip.ui.main.calllog.getCallTypeIconResId
import com.lanvino.voip.ui.main.calllog.getRecordInfo

class ContentRecordViewHolder(itemView: View) : CallLogViewHolder<CallLogContentItem>(itemView) {

    /**
     * Views are looked up once, when the holder is created, and reused on every bind.
     */
    val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
    val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
    val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
    val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
    val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)
    val deleteButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_delete_button)
    val saveButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_save_button)
    val shareButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_share_button)
    val playButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_play_button)

    override fun bind(model: CallLogContentItem, clickHandler: CallLogListClickHandler) {
        callTypeIcon.setImageResource(model.getCallTypeIconResId())
        callInfo.text = model.getCallInfoText(callInfo.context)
        callDate.text = model.getCallDate(callDate.context)
        callDuration.text = model.getCallDuration(callDuration.context)
        // Visibility is set again on every bind because RecyclerView recycles holders, and a view
        // hidden for an earlier item would otherwise stay hidden.
        callDuration.setVisible(model.isCallDurationVisible)
        recordInfo.text = model.getRecordInfo(recordInfo.context)
        // Only the save button's visibility depends on the model; delete, share and play keep
        // their layout visibility.
        saveButton.setVisible(model.isSaveButtonVisible)
        // Each listener reads adapterPosition at click time, not at bind time, so taps report the
        // row's current position after inserts or removals. That value can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        deleteButton.setOnClickListener { clickHandler.onItemDeleteRecordButtonClicked(adapterPosition) }
        saveButton.setOnClickListener { clickHandler.onItemSaveRecordButtonClicked(adapterPosition) }
        shareButton.setOnClickListener { clickHandler.onItemShareRecordButtonClicked(adapterPosition) }
        playButton.setOnClickListener { clickHandler.onItemPlayRecordButtonClicked(adapterPosition) }
    }

}
