/*
 * Row holder for a plain call-log entry. It shows the call-type icon, a title, the date, the
 * duration and the forwarding info. Unlike the record row, it attaches no click listeners, even
 * though bind receives a handler.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogContentItem
import com.lanvino.voip.ui.main.calllog.getCallDate
import com.lanvino.voip.ui.main.calllog.getCallDuration
import com.lanvino.voip.ui.main.calllog.getCallForwardedInfo
import com.lanvino.voip.ui.main.calllog.getCallInfoText
import com.lanvino.voip.ui.main.calllog.getCallTypeIconResId

class ContentViewHolder(itemView: View) : CallLogViewHolder<CallLogContentItem>(itemView) {

    val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
    val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
    val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
    val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)
    val callForwardedInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_forwarded_info)

    override fun bind(model: CallLogContentItem, clickHandler: CallLogListClickHandler) {
        callTypeIcon.setImageResource(model.getCallTypeIconResId())
        // A PTT item with a non-empty remoteName shows that name. For example, isPttItem true with
        // an empty remoteName falls back to getCallInfoText, as does any non-PTT item.
        callInfo.text =
            if (model.isPttItem && model.remoteName.isNotEmpty()) model.remoteName else model.getCallInfoText(
                callInfo.context
            )
        callDate.text = model.getCallDate(callDate.context)
        // The colour is set on both branches, red or the gray600 resource, because a recycled row
        // would otherwise keep the previous item's colour.
        callDate.setTextColor(if (model.isCallDateColored) Color.RED else callDate.resources.getColor(R.color.gray600))
        callDuration.text = model.getCallDuration(callDuration.context)
        callDuration.setVisible(model.isCallDurationVisible)
        callForwardedInfo.text = model.getCallForwardedInfo(callForwardedInfo.context)
        // The forwarded text is always assigned; whether it shows depends only on
        // isCallForwardedInfoVisible.
        callForwardedInfo.setVisible(model.isCallForwardedInfoVisible)
    }

}
