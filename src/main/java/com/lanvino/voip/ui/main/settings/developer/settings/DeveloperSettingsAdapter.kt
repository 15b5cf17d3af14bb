/*
 * Binds developer settings to RecyclerView rows. Each row shows the setting name, then either its
 * current value as text or, for Boolean settings, a checkbox image, and finally its default value
 * when one exists. The adapter owns the mutable item list. A row click hands back the item that
 * the view holder kept from its last bind. After a setting changes, itemHasChanged swaps in the
 * new item, matched by the identity of its setting, and redraws only that row.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class DeveloperSettingsAdapter(
    val items: MutableList<DeveloperSettingsPresenter.Item>,
    private val onItemClick: (DeveloperSettingsPresenter.Item) -> Unit
) : RecyclerView.Adapter<DeveloperSettingsAdapter.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeveloperSettingsAdapter.ViewHolder {
        val view = inflateForRecycler(parent, R.layout.developer_setting_item)
        val viewHolder = ViewHolder(view)
        view.setBackgroundResource(R.drawable.ripple_on_touch)
        // The listener reads viewHolder.item at click time, so it gets whatever item was last
        // bound to this recycled holder.
        view.setOnClickListener { onItemClick(viewHolder.item) }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: DeveloperSettingsAdapter.ViewHolder, position: Int) {
        val item = items[position]
        viewHolder.item = item
        // The comparison is against a newly built SettingType.Boolean(), so it depends on that
        // type's equals.
        val isBoolean = item.setting.type == SettingType.Boolean()

        viewHolder.nameTextView.text = item.settingName

        if (!isBoolean) {
            val currentValue = item.currentValue
            // A value that is empty after trimming spaces and control characters shows an escaped
            // EMPTY placeholder. Any other value is HTML-escaped so that characters such as < or &
            // display as text inside the bold markup.
            val currentValuePrinted = if (currentValue.trim { it <= ' ' }.isEmpty()) "&lt;EMPTY&gt;" else TextUtils.htmlEncode(currentValue)
            AndroidUtils.setHtml(viewHolder.currentValueTextView, "Value: <b>$currentValuePrinted</b>")
            viewHolder.currentValueTextView.visibility = View.VISIBLE
        } else {
            viewHolder.currentValueTextView.visibility = View.GONE
        }

        val defaultValue = item.defaultValue
        if (defaultValue != null) {
            viewHolder.defaultValueTextView.visibility = View.VISIBLE
            // A null default hides the default line, while a blank default shows the same
            // placeholder as a blank current value.
            val defaultValuePrinted = if (defaultValue.trim { it <= ' ' }.isEmpty()) "&lt;EMPTY&gt;" else defaultValue
            AndroidUtils.setHtml(viewHolder.defaultValueTextView, "Default value: <i>$defaultValuePrinted</i>")
        } else {
            viewHolder.defaultValueTextView.visibility = View.GONE
        }

        if (isBoolean) {
            viewHolder.checkedStateView.visibility = View.VISIBLE
            // A checked setting shows checkbox_on tinted black. An unchecked one shows
            // checkbox_off tinted with DefColorBrandTint.
            if (viewHolder.item.currentBoolValue) {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_on)
                viewHolder.checkedStateView.imageTintList =
                    ColorStateList.valueOf(Color.BLACK)
            } else {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_off)
                viewHolder.checkedStateView.imageTintList =
                    ColorStateList.valueOf(ActivityCompat.getColor(viewHolder.checkedStateView.context, R.color.DefColorBrandTint))
            }
        } else {
            viewHolder.checkedStateView.visibility = View.GONE
        }
    }

    fun itemHasChanged(item: DeveloperSettingsPresenter.Item) {
        // Rows are matched by setting reference (===), not by equality. If no row holds that
        // setting, indexOfFirst returns -1 and set throws IndexOutOfBoundsException.
        val index = items.indexOfFirst { it.setting === item.setting }
        items.set(index, item)
        notifyItemChanged(index)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is set on every bind and read by the click listener made in onCreateViewHolder.
         */
        lateinit var item: DeveloperSettingsPresenter.Item

        /**
         * The !! makes a missing view id in developer_setting_item throw when the holder is
         * created, not later during binding.
         */
        val nameTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_name)!!
        val currentValueTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_value)!!
        val defaultValueTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_default_value)!!
        val checkedStateView = itemView.findViewById<ImageView>(R.id.developer_setting_item_checkbox)!!
    }
}
