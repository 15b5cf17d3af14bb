/*
 * Shows the presenter's available audio outputs as tappable rows, tinting the icon of the
 * currently resolved device with the brand tint color. Tapping a row saves that device through the
 * presenter and closes the hosting dialog.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.ptt_audio_device_choice)
class PttAudioDeviceChoiceScreen : AbstractScreen<PttAudioDeviceChoicePresenter>() {

    @InjectView(R.id.ptt_audio_device_choice_items) private lateinit var itemsContainer: LinearLayout

    override fun getPresenterClass(): Class<PttAudioDeviceChoicePresenter> {
        return PttAudioDeviceChoicePresenter::class.java
    }

    override fun onCreate(bundle: Bundle?) {
        super<AbstractScreen>.onCreate(bundle)

        // Read once at creation, so the highlighted row is not refreshed if the device changes
        // while the screen is open.
        val p = presenter
        val currentDevice = p.resolvedAudioDevice

        val inflater = LayoutInflater.from(activity)

        val tintColor = BriaGraph.brandColors().colorBrandTint

        for (item in p.getItems()) {
            val itemDevice = item.phoneAudioOutput
            // With attachToRoot false, inflate returns the row itself, which the findViewById
            // calls below need. The container still supplies layout params, and addView attaches
            // the row at the end of the loop.
            val itemView = inflater.inflate(R.layout.ptt_audio_device_choice_item, itemsContainer, false)

            val itemImage = itemView.findViewById<View>(R.id.ptt_audio_device_choice_item_image) as ImageView
            // Only the row matching the resolved device gets a tinted drawable; every other row
            // shows the plain resource.
            if (currentDevice === itemDevice) {
                val icon = itemImage.context.getDrawable(item.icon)!!
                itemImage.setImageDrawable(icon.tintWithColorProper(tintColor))
            } else {
                itemImage.setImageResource(item.icon)
            }

            val itemName = itemView.findViewById<View>(R.id.ptt_audio_device_choice_item_name) as TextView
            itemName.text = item.text

            // itemDevice is a fresh val on each iteration, so each row's listener saves its own
            // device.
            itemView.setOnClickListener { handleDeviceChosen(itemDevice) }

            itemsContainer.addView(itemView)
        }
    }

    private fun handleDeviceChosen(device: EPhoneAudioOutput) {
        // The choice is saved before the dialog is dismissed, so it is recorded even though the
        // screen goes away at once.
        presenter.saveUserChoice(device)

        dismissScreenHolderDialog()
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }
}
