/*
 * Shows a list of account templates, with header and info rows mixed in among them.
 * getItemViewType maps each item kind to a TYPE constant, provideNewViewHolder builds the matching
 * holder, and onUpdateNeeded casts the item at the same position to the kind that holder binds.
 * Both header kinds share one view type and one holder. Both entry points read dataProvider, so it
 * must be set before the list asks for rows.
 */
package com.lanvino.common.uireusable.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.branding.ProgressBarCustomizer
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter.AbstractViewHolder
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData
import com.lanvino.common.util.Log

/**
 * The layouts are listed in the order of the TYPE constants: Template 0, Header 1, Info 2.
 */
class AccountTemplateListAdapter(private val mSettings: ISettingsReader<ESetting>)
    : AbstractRecyclerAdapter<AccountTemplateListItemData,AbstractViewHolder>(
    R.layout.account_template_item_p,
    R.layout.account_template_header_p,
    R.layout.account_template_item_info
) {

    companion object {
        private const val TAG = "AccountTemplateListAdapter"
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): AbstractViewHolder {
        return when (viewType) {
            ViewHolder.Info.TYPE -> ViewHolder.Info(inflatedView)
            ViewHolder.Template.TYPE -> ViewHolder.Template(inflatedView)
            // Only header holders need the settings reader, so it is passed to them alone.
            ViewHolder.Header.TYPE -> ViewHolder.Header(inflatedView, mSettings)
            else -> throw RuntimeException("Unknown viewType $viewType")
        }
    }

    override fun onNewViewHolderReady(viewHolder: AbstractViewHolder, viewType: Int) {}

    override fun onUpdateNeeded(viewHolder: AbstractViewHolder, position: Int) {
        // With no provider the row is left unbound, keeping whatever the recycled view showed
        // before.
        if (dataProvider == null) {
            Log.e(TAG, "Data provider is null!")
            return
        }

        // Casting to the private sealed class lets the when below cover every holder without an
        // else branch. A holder of any other class throws ClassCastException here.
        viewHolder as ViewHolder
        // The casts below depend on getItemViewType having chosen this holder's type from the item
        // at this same position. A mismatch throws ClassCastException.
        val item = dataProvider!!.getItemAt(position)

        return when (viewHolder) {
            is ViewHolder.Info -> viewHolder.bind(item as AccountTemplateListItemData.Info)
            is ViewHolder.Template -> viewHolder.bind(item as AccountTemplateListItemData.Template)
            is ViewHolder.Header -> {
                // A header holder accepts either header kind and ignores anything else.
                if (item is AccountTemplateListItemData.Header) viewHolder.bind(item)
                else if (item is AccountTemplateListItemData.HeaderWithProgress) viewHolder.bind(item) else Unit
            }
        }.ensure()
    }

    override fun getItemViewType(position: Int): Int {
        // Without a provider every row falls back to the template type, so a valid holder can
        // still be created.
        if (dataProvider == null) {
            Log.e(TAG, "Data provider is null!")
            return ViewHolder.Template.TYPE
        }

        // This when has no else branch, so adding a new item kind stops compiling until a view
        // type is chosen for it.
        return when (dataProvider!!.getItemAt(position)) {
            is AccountTemplateListItemData.Template -> ViewHolder.Template.TYPE
            is AccountTemplateListItemData.Header -> ViewHolder.Header.TYPE
            is AccountTemplateListItemData.HeaderWithProgress -> ViewHolder.Header.TYPE
            is AccountTemplateListItemData.Info -> ViewHolder.Info.TYPE
        }.ensure()
    }

    private sealed class ViewHolder(itemView: View) : AbstractViewHolder(itemView) {

        class Info(itemView: View) : ViewHolder(itemView) {
            companion object {
                const val TYPE = 2
            }

            val text: TextView = itemView.findViewById(R.id.account_template_item_info_text)

            fun bind(info: AccountTemplateListItemData.Info) {
                text.text = info.text
            }

            /**
             * Info rows and header rows return false for click, long click and divider, while
             * Template rows keep whatever the base class returns.
             */
            override fun isClickable(): Boolean {
                return false
            }

            override fun isLongClickable(): Boolean {
                return false
            }

            override fun hasDivider(): Boolean {
                return false
            }
        }

        class Template(itemView: View) : ViewHolder(itemView) {
            companion object {
                const val TYPE = 0
            }

            val icon: ImageView = itemView.findViewById(R.id.account_template_item_icon)
            val name: TextView = itemView.findViewById(R.id.account_template_item_name)

            fun bind(template: AccountTemplateListItemData.Template) {
                // Two names select bundled drawables. Any other value is loaded by Glide as a
                // location, with a loading image shown meanwhile. Loading into the same ImageView
                // replaces any earlier request, which matters when holders are recycled.
                when(template.iconUri) {
                    "account_template_generic_xmpp" -> GlideApp
                        .with(icon.context)
                        .load(R.drawable.account_template_generic_xmpp)
                        .into(icon)
                    "account_template_generic" -> GlideApp
                        .with(icon.context)
                        .load(R.drawable.account_template_generic)
                        .into(icon)
                    else -> GlideApp
                        .with(icon.context)
                        .load(template.iconUri)
                        .placeholder(R.drawable.account_template_loading)
                        .into(icon)
                }
                name.text = template.text
            }
        }

        class Header(itemView: View,
                     settings: ISettingsReader<ESetting>
        ) : ViewHolder(itemView) {
            companion object {
                const val TYPE = 1
            }

            val title: TextView = itemView.findViewById(R.id.account_template_header_title)
            val progressBar: ProgressBar = itemView.findViewById(R.id.account_template_header_progress)

            init {
                // The tint is applied once, when the holder is created, not on each bind.
                ProgressBarCustomizer.colorize(progressBar, BriaGraph.brandColors().colorBrandTint)
            }

            fun bind(item: AccountTemplateListItemData.Header) {
                title.text = item.text
                // A plain header never shows progress. The bar is hidden explicitly because a
                // recycled holder may still show it from an earlier HeaderWithProgress.
                progressBar.visibility = View.GONE
            }

            fun bind(item: AccountTemplateListItemData.HeaderWithProgress) {
                title.text = item.text
                progressBar.visibility =
                    if (item.showProgressIndicator) View.VISIBLE else View.GONE
            }

            override fun isClickable(): Boolean {
                return false
            }

            override fun isLongClickable(): Boolean {
                return false
            }

            override fun hasDivider(): Boolean {
                return false
            }
        }
    }

}
