/*
 * Shows gallery images and folders in a RecyclerView, fed by a GalleryListDataProvider. When it is
 * built, it subscribes to the provider's source on the main thread and asks the provider to
 * reload. Each list it receives replaces galleryList, redraws all rows and reports the size to
 * dataProviderEvents. Selection state lives in the provider: binding asks the provider whether an
 * item is selected in order to style the tile, and toggling goes through the provider and then
 * redraws that one row. Clicks and long clicks are passed on by adapter position to the optional
 * eventsListener.
 */
package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class GalleryListAdapter(
        val dataProvider: GalleryListDataProvider,
        val options: RequestOptions,
        val glide: RequestBuilder<Bitmap>,
        val eventsListener: IOnRecyclerViewItemEventsListener?,
        val dataProviderEvents: IDataProviderEvents,
        val context: Context
) : RecyclerView.Adapter<GalleryListAdapter.ViewHolder>() {

    /**
     * Holds the subscription to the provider's source.
     */
    private val mDisposable = CompositeDisposable()
    var galleryList: List<GalleryListData> = ArrayList()

    init {
        subscribeOnProvide()
    }

    private fun subscribeOnProvide() {
        // Clearing disposes any subscription added earlier, so only one stays active if this runs
        // again.
        mDisposable.clear()
        dataProvider.source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<GalleryListData>> {
                    override fun onSubscribe(d: Disposable) {
                        mDisposable.add(d)
                    }

                    override fun onNext(t: List<GalleryListData>) {
                        // The received list is copied, so galleryList does not share that list
                        // object with the provider.
                        galleryList = t.toMutableList()
                        notifyDataSetChanged()
                        dataProviderEvents.onListLoaded(t.size)
                    }

                    override fun onError(e: Throwable) {}
                    override fun onComplete() {}
                })
        // The subscription is set up before reload, so the list produced by this reload reaches
        // the adapter.
        dataProvider.reload()
    }

    /**
     * The item's own type, FOLDER (0) or IMAGE (1), serves as the view type read by
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = galleryList[position].type

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(galleryList[position], glide, options)

        val item = galleryList[position]
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // A selected tile gets a translucent grey filter (alpha 150), a white check overlay and
        // the larger bigMargin, which makes it look smaller. Both branches set every one of these
        // properties, because a recycled holder may still show the previous item's state.
        if (dataProvider.isSelected(item)) {
            holder.image.setColorFilter(Color.argb(150, 200, 200, 200))

            holder.selected.visibility = View.VISIBLE
            holder.selected.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)

            layoutParams.setMargins(holder.bigMargin, holder.bigMargin, holder.bigMargin, holder.bigMargin)
        } else {
            holder.image.colorFilter = null
            holder.selected.visibility = View.GONE

            layoutParams.setMargins(holder.smallMargin, holder.smallMargin, holder.smallMargin, holder.smallMargin)
        }
        holder.container.layoutParams = layoutParams
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // IMAGE uses the image layout, and any other type, FOLDER included, uses the album layout.
        val view: View = if (viewType == GalleryListData.IMAGE) {
            inflateForRecycler(parent, R.layout.gallery_list_image_item)
        } else {
            inflateForRecycler(parent, R.layout.gallery_list_album_item)
        }

        val holder = ViewHolder(view, context)

        view.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, because rows
            // can move. Clicks are ignored while the holder has no position.
            holder.adapterPosition.let { position ->
                if (position != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemClick(view, position)
                }
            }
        }

        view.setOnLongClickListener {
            holder.adapterPosition.let { position ->
                if (position != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(view, position)
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        return holder
    }

    override fun getItemCount(): Int = galleryList.size

    class ViewHolder(mView: View, val context: Context) : RecyclerView.ViewHolder(mView) {

        val bigMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        val smallMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_nano)

        /**
         * Every lookup is assigned to a non-null type, so a missing id throws here. Both layouts
         * must therefore contain all five ids.
         */
        val image: ImageView = mView.findViewById(R.id.gallery_list_item_image)
        val selected: ImageView = mView.findViewById(R.id.gallery_list_item_selected)
        val title: TextView = mView.findViewById(R.id.gallery_list_item_title)
        val count: TextView = mView.findViewById(R.id.gallery_list_item_count)

        val container: LinearLayout = mView.findViewById(R.id.gallery_list_item_container)

        init {
            // The check drawable is tinted white once here, and onBindViewHolder also sets a white
            // SRC_ATOP filter when an item is selected.
            selected.drawable?.colorFilter = PorterDuffColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }

        fun bindItems(listData: GalleryListData, glide: RequestBuilder<Bitmap>, options: RequestOptions) {
            // Glide first shows a version at 40% of the target size while the full image loads.
            glide.load(listData.uri).apply(options).thumbnail(0.4f).into(image)

            // Only folders fill in the title and count. Image rows leave those views as the layout
            // defines them.
            if (listData.type == GalleryListData.FOLDER) {
                title.text = listData.name
                count.text = listData.count.toString()
            }
        }
    }

    /*
    * Selection APIs
    */
    fun getSelectedCount(): Int {
        // The count comes from the provider, not from galleryList.
        return dataProvider.selectedCount
    }

    /**
     * The index must be valid in galleryList. Only the row at that index is redrawn.
     */
    fun toggleSelectionByIndex(index: Int) {
        val item = galleryList[index]
        dataProvider.toggleSelection(item)
        notifyItemChanged(index)
    }

    fun reload() {
        dataProvider.reload()
    }
}
