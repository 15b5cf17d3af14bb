/*
 * Shows a full-screen, cancelable dialog that lists boolean settings whose names start with
 * "feature" (in any case), plus VideoShowFps, and lets the user flip each one. onCreate builds the
 * list and passes it to both the adapter and the letter indexer. A row's button calls back into
 * onClick, which writes the negated value to the shared settings and then redraws every row. Each
 * bind reads the current value again, so the rows always show the stored state.
 */
package com.lanvino.common.uireusable.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.Utils

class FeatureSwitcherDialog(context: Context) : AppCompatDialog(context) {

    private val settings: Settings get() = BriaGraph.settings

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: Adapter

    init {
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setTitle(R.string.dev_features_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = View.inflate(context, R.layout.dev_features, null)
        setContentView(view)

        recyclerView = view.findViewById(R.id.dev_features_recycler)
        adapter = Adapter(
            features,
            settings,
            ::onClick
        )
        recyclerView.adapter = adapter

        val az = view.findViewById<IndexLettersAZ>(R.id.dev_features_indexer)
        az.setRecyclerLayoutManager(recyclerView.layoutManager as LinearLayoutManager)
        az.updateClusters(features) { it.name }
    }

    override fun show() {
        super.show()
        // Stretches the window to fill the screen each time the dialog is shown; this relies on
        // the dialog having a window once super.show() returns.
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    /**
     * The list is rebuilt on every access, so onCreate builds it twice, once for the adapter and
     * once for the indexer. Example: FeatureDarkMode is shown as "DarkMode". The replace is
     * case-sensitive, so a name like featureX keeps its prefix. VideoShowFps skips both filters
     * and keeps its full name.
     */
    private val features: List<Item>
        get() {
            val allSettings = ESetting.values()
            val features = allSettings.filter { it.name.startsWith("feature", ignoreCase = true) }
                .filter { it.type == SettingType.Boolean() } + ESetting.VideoShowFps
            return features.map { Item(it.name.replace("Feature", ""), it) }
                .sortedBy { it.name }
        }

    /**
     * Every row is rebound, not just the clicked one, so labels and button texts pick up the new
     * value.
     */
    private fun onClick(setting: ESetting) {
        val value = settings.getBool(setting)
        settings.set(setting, !value)
        adapter.notifyDataSetChanged()
    }

    class Item(val name: String, val setting: ESetting)

    class Adapter(
        val items: List<Item>,
        private val settings: ISettingsReader<ESetting>,
        private val onClick: (ESetting) -> Unit,
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflateForRecycler(parent, R.layout.dev_feature_item)
            val viewHolder = ViewHolder(view)
            // The listener is attached once per holder and reads holder.item at click time, so a
            // recycled holder toggles whatever setting it is bound to at that moment.
            viewHolder.button.setOnClickListener {
                onClick(viewHolder.item.setting)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.item = item
            val value = settings.getBool(item.setting)
            holder.label.text = Utils.Text.splitCamelCase(item.name)
            // The ARGB literals are Long values in Kotlin because they exceed Int's range, so
            // toInt() is needed to pass them as colour ints.
            holder.label.setTextColor(if (value) 0xFF388E3C.toInt() else 0x88E65100.toInt())
            holder.button.setText(if (value) R.string.dev_feature_disable else R.string.dev_feature_enable)
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Set in onBindViewHolder before the row is shown, so the click listener never sees it
             * uninitialised.
             */
            lateinit var item: Item

            val label: TextView = itemView.findViewById(R.id.dev_feature_item_label)

            val button: TextView = itemView.findViewById(R.id.dev_feature_item_button)
        }
    }
}

private const val TAG = "FeatureSwitcherDialog"
