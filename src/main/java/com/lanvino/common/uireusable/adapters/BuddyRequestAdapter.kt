package com.lanvino.common.uireusable.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class BuddyRequestAdapter(val recyclerView: RecyclerView,
                          val dataProvider: IContactActionDataProvider<IPersonListItem>) : RecyclerView.Adapter<BuddyRequestAdapter.ViewHolder>() {

    /**
     * Serialized so onNext calls from several threads stay ordered. A PublishSubject reaches only
     * current subscribers, so taps made before subscribing are lost.
     */
    var buddyRequestsClickObservable: Subject<Int> = PublishSubject.create<Int>().toSerialized()
    var buddyRequestsLongClickObservable: Subject<Int> = PublishSubject.create<Int>().toSerialized()

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)!!
        // attachToRoot is false because RecyclerView attaches the view itself; the parent only
        // supplies layout params.
        val view = inflater.inflate(R.layout.buddy_request_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        return dataProvider.getItemsCount()
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     * Override [.onBindViewHolder] instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataProvider.getItemAt(position)
        holder.buddy_request_item_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Emits the holder's current adapter position. The listener is replaced on every
                // bind.
                val currentPosition = holder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    buddyRequestsClickObservable.onNext(currentPosition)
                }
            }
        })
        holder.buddy_request_item_container.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                val currentPosition = holder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    buddyRequestsLongClickObservable.onNext(currentPosition)
                }
                // Returning true consumes the long press, so a click is not also delivered for the
                // same gesture.
                return true
            }
        })

        /* First name, or empty text if there is none */
        val firstNameStr = item.firstName
        if (!TextUtils.isEmpty(firstNameStr)) {
            holder.buddy_request_firstname.text = firstNameStr
        } else {
            // Holders are recycled, so the text is cleared explicitly; otherwise a previous item's
            // name would stay visible.
            holder.buddy_request_firstname.text = ""
        }

        /* Set avatar */
        setAvatarToItemPhoto(item, holder)
    }

    /**
     * A null item or a null avatar URI falls through to the default avatar.
     */
    private fun setAvatarToItemPhoto(buddyRequestItem: IPersonListItem?, viewHolder: ViewHolder) {
        if (buddyRequestItem?.getAvatarUri() != null) {
            // With both memory and disk caching off, each bind fetches the avatar afresh instead
            // of reusing a cached copy.
            GlideApp.with(viewHolder.buddy_request_avatar.context)
                    .load(buddyRequestItem.getAvatarUri())
                    .placeholder(R.drawable.xmpp_buddy_request_avatar)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(viewHolder.buddy_request_avatar)
        } else {
            // Loading the default drawable through Glide, rather than setting it directly,
            // replaces any pending request on this recycled view, so an older avatar cannot arrive
            // late.
            GlideApp.with(viewHolder.buddy_request_avatar.context)
                    .load(R.drawable.xmpp_buddy_request_avatar)
                    .into(viewHolder.buddy_request_avatar)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var buddy_request_item_container: RelativeLayout
        var buddy_request_avatar: ImageView
        var buddy_request_firstname: TextView

        init {
            // The layout must hold these ids with these view types, or construction throws.
            buddy_request_item_container = itemView.findViewById(R.id.buddy_request_item_container)
            buddy_request_avatar = itemView.findViewById(R.id.buddy_request_item_avatar)
            buddy_request_firstname = itemView.findViewById(R.id.buddy_request_item_first_name)
        }
    }
}
