/*
 * Binds one grouped call-log entry to a reused list row, where each bind resets every child view
 * from the model so nothing from a previous entry stays visible. The row's look comes from the
 * model's helper checks, such as conference, voice mail, anonymous and group type, and these pick
 * images, icons and visibility. Clicks and the context menu pass the current adapter position to
 * the handlers, and the click handler is given again on every bind.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.lanvino.common.ui.setVisible
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.CallTypeView
import com.lanvino.voip.ui.main.calllog.GroupType
import com.lanvino.voip.ui.main.calllog.getCallInfo
import com.lanvino.voip.ui.main.calllog.getPresenceResId
import com.lanvino.voip.ui.main.calllog.isAnonymous
import com.lanvino.voip.ui.main.calllog.isCallInfoVisible
import com.lanvino.voip.ui.main.calllog.isCallTypeIconsVisible
import com.lanvino.voip.ui.main.calllog.isConference
import com.lanvino.voip.ui.main.calllog.isRecordIndicatorVisible
import com.lanvino.voip.ui.main.calllog.isVoiceMail
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The menu listener is optional; when it is null, long-pressing the card does nothing.
 */
class GroupViewHolder(
    itemView: View,
    private val menuListener: ((menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) -> Any)?
) : CallLogViewHolder<CallLogGroupItem>(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
    val contactPhotoCircle: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_circle)
    val contactPhotoSquare: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_square)
    val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
    val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
    val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
    val callTypeIcons: CallTypeView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
    val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
    val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)
    val callAccount: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_account)

    override fun bind(model: CallLogGroupItem, clickHandler: CallLogListClickHandler) {
        // A selected row takes the brand colour from the base class; any other row gets opaque
        // white, so a recycled row never keeps a stale selection colour.
        cardView.setCardBackgroundColor(if (model.isSelected) brandColor else 0xffffffff.toInt())

        displayName.text = model.displayName

        callTypeIcons.apply {
            if (model.isCallTypeIconsVisible()) {
                setVisible(true)
                // Cleared before adding because the view may still hold the icons of an entry
                // bound earlier.
                clear()
                model.callTypes.forEach { add(it) }
                requestLayout()
            } else {
                setVisible(false)
            }
        }

        callInfo.text = model.getCallInfo()
        callInfo.setVisible(model.isCallInfoVisible())

        // The circle and square photo conditions are exact opposites, so exactly one of them
        // shows: for example, a DEFAULT non-conference group shows the circle, and a conference or
        // PTT group shows the square.
        contactPhotoCircle.setVisible(!model.isConference() && model.type == GroupType.DEFAULT)
        contactPhotoCircle.apply {
            if (model.isConference()) {
                setImageDrawable(null)
            } else {
                // Fallback order: the contact's bitmap, then the voice-mail icon, then the default
                // avatar.
                if (model.contactPhoto != null) {
                    setImageBitmap(model.contactPhoto)
                } else {
                    if (model.isVoiceMail()) {
                        setImageResource(R.drawable.ic_voice_mail)
                    } else {
                        setImageResource(R.drawable.default_avatar)
                    }
                }
            }
        }

        contactPhotoSquare.setVisible(model.isConference() || model.type != GroupType.DEFAULT)
        contactPhotoSquare.apply {
            // Only a conference among DEFAULT groups gets a square image, with hosted and plain
            // conferences using different icons; a non-conference DEFAULT group clears it, since
            // the circle is shown instead.
            when (model.type) {
                GroupType.DEFAULT -> when {
                    model.isConference() && !model.hostedCollab -> setImageResource(R.drawable.ic_calllog_conference)
                    model.isConference() && model.hostedCollab -> setImageResource(R.drawable.ic_calllog_hosted_conference)
                    else -> setImageDrawable(null)
                }
                GroupType.PTT_ONE_TO_MANY -> setImageResource(R.drawable.ic_ptt_call_thumb_placeholder_channel)
                GroupType.PTT_ONE_TO_ONE -> setImageResource(R.drawable.ic_ptt_call_thumb_placeholder_1_1)
                else -> {}
            }
        }

        contactPresence.apply {
            val resId = model.getPresenceResId()
            setImageResource(resId)
            // A resource id of 0 marks that there is no presence to show.
            if (resId != 0) {
                setVisible(true)
            } else {
                setInvisible()
            }
        }

        recordIndicator.apply {
            if (model.isRecordIndicatorVisible()) {
                setVisible(true)
            } else {
                setInvisible()
            }
        }

        callButton.apply {
            when {
                // An anonymous caller never shows the call button, whatever isCallButtonVisible
                // says; otherwise the icon depends on whether the group is DEFAULT or PTT.
                model.isAnonymous() -> setInvisible()
                else -> {
                    if (model.type == GroupType.DEFAULT) {
                        setImageResource(R.drawable.btn_call_small)
                    } else {
                        setImageResource(R.drawable.ic_ptt_call_button_24)
                    }
                    setVisible(model.isCallButtonVisible)
                }
            }
        }

        callAccount.text = model.accountName

        // The listeners read adapterPosition when they fire, not when bound, so they report the
        // row's position at click time.
        cardView.setOnCreateContextMenuListener { menu, view, menuInfo ->
            menuListener?.invoke(menu, view, menuInfo, adapterPosition)
        }
        cardView.setOnClickListener { clickHandler.onGroupClicked(adapterPosition) }
        contactPhotoCircle.setOnClickListener { clickHandler.onContactButtonClicked(adapterPosition) }
        callButton.setOnClickListener { clickHandler.onCallButtonClicked(adapterPosition) }
    }
}
