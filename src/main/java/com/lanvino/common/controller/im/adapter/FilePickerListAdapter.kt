/*
 * Shows the file picker's items in a RecyclerView, taking the list from the data provider's source
 * stream and the selection state from the provider. Construction subscribes to the source on the
 * main thread and then calls reload. Each emitted list replaces fileList, reports its size to
 * dataProviderEvents and redraws every row. Clicks and long clicks go, by adapter position, to the
 * optional events listener. toggleSelectionByIndex flips selection in the provider and redraws
 * only that row.
 */
package com.lanvino.common.controller.im.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class FilePickerListAdapter(
    val dataProvider: FilePickerDataProvider,
    val options: RequestOptions,
    val glide: RequestManager,
    val eventsListener: IOnRecyclerViewItemEventsListener?,
    val dataProviderEvents: IDataProviderEvents,
    val context: Context
) : RecyclerView.Adapter<FilePickerListAdapter.ViewHolder>() {

    /**
     * Replaced wholesale on each emission; positions in onBindViewHolder and
     * toggleSelectionByIndex index into whichever list is current.
     */
    var fileList: MutableList<FilePickerData> = mutableListOf()
    private val mDisposable = CompositeDisposable()

    init {
        subscribeOnProvide()
    }

    private fun subscribeOnProvide() {
        // Drops any earlier subscription before onSubscribe adds the new one, so the composite
        // holds only this observer's disposable.
        mDisposable.clear()
        dataProvider.source
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<List<FilePickerData>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    mDisposable.add(d)
                }

                override fun onNext(t: List<FilePickerData>) {
                    // toMutableList makes a new list, so the adapter keeps its own list object
                    // rather than the emitted one.
                    fileList = t.toMutableList()
                    dataProviderEvents.onListLoaded(t.size)
                    notifyDataSetChanged()
                }

                override fun onError(e: Throwable) {
                }
            })
        // Reload is called only after subscribing, so a list emitted in response can reach onNext.
        dataProvider.reload()
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val data = fileList[position]
        // The selection overlay shows only for items the provider reports as selected, and is
        // hidden for all others.
        holder.selected.visibility = when (dataProvider.isSelected(data)) {
            true -> {
                View.VISIBLE
            }
            false -> {
                View.GONE
            }
        }
        holder.name.text = data.name
        // Type 3 rows get a file icon tinted primary_light and a readable byte size. Type 2 rows
        // get a folder icon tinted primary_accent and an item count.
        if (data.type == 3) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_light), PorterDuff.Mode.SRC_ATOP);
            holder.size.text = FileTransferUtils.readableFileSize(data.size)
            holder.image.setImageResource(R.drawable.ic_file_24dp)
        } else if (data.type == 2) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_accent), PorterDuff.Mode.SRC_ATOP);
            // childrenCount is passed twice: once to pick the plural form (for example 1 versus
            // 5), and once as the number formatted into the text.
            var formattedNumberOfElements = holder.context.resources.getQuantityString(R.plurals.items, data.childrenCount, data.childrenCount)
            holder.size.text = formattedNumberOfElements
            holder.image.setImageResource(R.drawable.ic_folder_black_24dp)

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflateForRecycler(
            parent, R.layout.file_picker_item
        )

        val vh = ViewHolder(v, context)
        v.setOnClickListener {
            // The position is read at click time so it matches the current layout; NO_POSITION,
            // reported while the holder has no valid position, is ignored.
            vh.adapterPosition.let {
                if (it != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemClick(v, it)
                }
            }
        }

        v.setOnLongClickListener {
            vh.adapterPosition.let {
                if (it != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(v, it)
                }
            }
            // Returning true consumes the long click, so the ordinary click listener doesn't also
            // fire for it.
            true
        }
        return vh
    }


    override fun getItemCount() = fileList.size

    val selectedCount : Int get() = dataProvider.selectedCount

    /**
     * index must be within fileList. notifyItemChanged rebinds just this row, which rereads
     * isSelected and updates the overlay.
     */
    fun toggleSelectionByIndex(index: Int) {
        val data = fileList[index]
        dataProvider.toggleSelection(data)
        notifyItemChanged(index)
    }

    fun reload() {
        dataProvider.reload()
    }

    class ViewHolder(itemView: View, val context: Context) :
        RecyclerView.ViewHolder(itemView) {

        val bigMargin =
            context.resources!!.getDimensionPixelSize(R.dimen.spacing_small)
        val smallMargin =
            context.resources!!.getDimensionPixelSize(R.dimen.spacing_nano)
        val image: ImageView = itemView.findViewById(R.id.file_picker_item_image)
        val selected: FrameLayout = itemView.findViewById(R.id.file_picker_item_selected_container)
        val name: TextView = itemView.findViewById(R.id.file_picker_item_name)
        val size: TextView = itemView.findViewById(R.id.file_picker_item_size)
    }


}
