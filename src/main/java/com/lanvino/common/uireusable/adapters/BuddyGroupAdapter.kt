/*
 * Shows buddies as an expandable list in which each group header opens onto its buddy rows. Each
 * row looks its buddy up by key in BriaGraph.buddies, then binds names, avatar, a presence icon
 * and note fetched off the main thread, and a push-to-talk button. Row clicks and long clicks are
 * published through two subjects for outside subscribers. On tablets the clicked row stays
 * highlighted and is saved to and restored from a Bundle. The notify overrides guard their
 * positions, and removing a group's last buddy removes the whole group.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bignerdranch.expandablerecyclerview.ChildViewHolder
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.bignerdranch.expandablerecyclerview.ParentViewHolder
import com.bignerdranch.expandablerecyclerview.model.Parent
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.chatroom.ChatRoomColorBuilder
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.IPresenceMatcherAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uireusable.datatypes.BuddyGroupItem
import com.lanvino.common.uireusable.datatypes.BuddyGroupList
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.io.Serializable
import java.util.concurrent.Callable

/**
 * Parents are BuddyGroupList headers and children are BuddyGroupItem rows; it also implements
 * IPresenceMatcherAdapter so a presence source can be plugged in after construction.
 */
class BuddyGroupAdapter(
    val recyclerView: RecyclerView,
    parentList: List<BuddyGroupList>
) : ExpandableRecyclerAdapter<BuddyGroupList, BuddyGroupItem, BuddyGroupAdapter.BuddyGroupViewHolder, BuddyGroupAdapter.BuddyViewHolder>(
    parentList
),
    IPresenceMatcherAdapter {
    /**
     * Stays null until setPresenceMatcher is called; while it is null, binding fetches no presence
     * and leaves the icon and note as they were.
     */
    private var iPresenceMatcher: IPresenceMatcher? = null
    /**
     * Set only by a tablet click and by onRestoreInstanceState; rows are matched to it by
     * uniqueIdentifier, not by reference.
     */
    private var selectedBuddyGroupItem: BuddyGroupItem? = null
    private val SELECTED_BUDDY_GROUP_ITEM_KEY = "SELECTED_BUDDY_GROUP_ITEM_KEY"
    /**
     * Every child holder ever created is added here, so highlight changes can repaint all rows at
     * once.
     */
    var childItemViewHolder = ArrayList<BuddyViewHolder>()
    /**
     * The PublishSubject is serialized so onNext calls from different threads reach subscribers
     * one at a time; subscribers get only clicks made after they subscribe.
     */
    val childClickObservable: Subject<BuddyChildClickDescriptor> = PublishSubject.create<BuddyChildClickDescriptor>().toSerialized()
    val childLongClickObservable: Subject<BuddyChildClickDescriptor> = PublishSubject.create<BuddyChildClickDescriptor>().toSerialized()
    private val TAG = "BuddyGroupAdapter"
    /**
     * Read once when the adapter is built, so a later change to the brand setting does not reach
     * this adapter.
     */
    var brandColor = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandDefault))

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): BuddyGroupViewHolder {
        val inflater = LayoutInflater.from(parentViewGroup.context)
        val view = inflater.inflate(R.layout.group_layout_item, parentViewGroup, false)
        return BuddyGroupViewHolder(view)
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): BuddyViewHolder {
        val inflater = LayoutInflater.from(childViewGroup.context)
        val view = inflater.inflate(R.layout.buddy_child_item, childViewGroup, false)
        val buddyViewHolder = BuddyViewHolder(view)
        // Registering the holder lets click and touch handlers clear the highlight on rows other
        // than the one they belong to.
        childItemViewHolder.add(buddyViewHolder)
        return buddyViewHolder
    }

    override fun onBindParentViewHolder(parentViewHolder: BuddyGroupAdapter.BuddyGroupViewHolder, parentPosition: Int, parent: BuddyGroupList) {
        parentViewHolder.bind(parent)
    }

    /**
     * Binds in a fixed order: highlight, listeners, buddy lookup, text and avatar, presence, then
     * PTT; a missing buddy stops the bind after clearing the row.
     */
    override fun onBindChildViewHolder(childViewHolder: BuddyViewHolder, parentPosition: Int, childPosition: Int, child: BuddyGroupItem) {
        // Because holders are recycled, the background is reset here: the selected key gets
        // brandColor and any other row goes transparent.
        if (selectedBuddyGroupItem != null)
            if (child.uniqueIdentifier == selectedBuddyGroupItem?.uniqueIdentifier)
                childViewHolder.buddy_item_root_container.setBackgroundColor(brandColor)
            else childViewHolder.buddy_item_root_container.setBackgroundColor(Color.TRANSPARENT)
        childViewHolder.buddy_item_root_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only tablets keep a lasting selection; phones get a temporary press highlight
                // from the touch listener below.
                if (AndroidUtils.Screen.isTablet(view.context)) {
                    selectedBuddyGroupItem = child
                    for (holder in childItemViewHolder) {
                        if (holder == childViewHolder)
                            holder.buddy_item_root_container.setBackgroundColor(brandColor)
                        else holder.buddy_item_root_container.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
                // The descriptor captures the positions from this bind, so they describe where the
                // row was when it was last bound.
                childClickObservable.onNext(
                    BuddyChildClickDescriptor(
                        childViewHolder.buddy_item_root_container,
                        parentPosition,
                        childPosition,
                        child
                    )
                )
            }
        })
        childViewHolder.buddy_item_root_container.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                childLongClickObservable.onNext(
                    BuddyChildClickDescriptor(
                        childViewHolder.buddy_item_root_container,
                        parentPosition,
                        childPosition,
                        child
                    )
                )
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same gesture.
                return true
            }
        })
        // On phones this paints only the pressed row while the finger is down and clears it on up
        // or cancel.
        if (!AndroidUtils.Screen.isTablet(childViewHolder.buddy_item_root_container.context)) {
            childViewHolder.buddy_item_root_container.setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        for (holder in childItemViewHolder) {
                            if (holder == childViewHolder)
                                holder.buddy_item_root_container.setBackgroundColor(brandColor)
                            else holder.buddy_item_root_container.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                        view.setBackgroundColor(Color.TRANSPARENT)
                    // Returning false leaves the event unconsumed, so the click and long-click
                    // listeners still receive it.
                    return false
                }
            })
        }
        val key = child.uniqueIdentifier
        // The key may name a buddy that no longer exists; the row is then blanked and the presence
        // and PTT steps are skipped.
        val buddy = BriaGraph.buddies.getBuddyByNewKey(key) ?: run {
            // Disposing stops a presence result still pending from an earlier bind of this holder
            // from writing into the blanked row.
            childViewHolder.presenceIconDisposable?.dispose()
            childViewHolder.itemName1.setText("")
            childViewHolder.itemName2.setText("")
            setAvatarToItemPhoto(null, childViewHolder)
            childViewHolder.ptt.setVisibility(View.GONE)
            return
        }
        val firstName = buddy.firstName
        val lastName = buddy.lastName
        if (!TextUtils.isEmpty(firstName))
            childViewHolder.itemName1.setText(firstName) else childViewHolder.itemName1.setText("")
        if (!TextUtils.isEmpty(lastName))
            childViewHolder.itemName2.setText(lastName) else childViewHolder.itemName2.setText("")
        setAvatarToItemPhoto(buddy, childViewHolder)
        // A recycled holder may still have a presence request in flight for its previous buddy;
        // dropping it keeps that old result off this row.
        if (childViewHolder.presenceIconDisposable != null) {
            childViewHolder.presenceIconDisposable!!.dispose()
        }
        if ((iPresenceMatcher != null)) {
            // getPresenceResources runs on the computation scheduler; its Pair of icon and note is
            // applied on the main thread, and errors go to CrashInDebug.
            childViewHolder.presenceIconDisposable =
                Single
                    .fromCallable(Callable<Pair<Drawable?, String?>> { iPresenceMatcher!!.getPresenceResources(buddy.getUniqueIdentifier()) })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        Consumer<Pair<Drawable?, String?>> {
                            val presenceIcon = it.first
                            val presenceNote = it.second
                            // Glide throws IllegalArgumentException when the context's activity is
                            // already destroyed; the icon is then left as it is.
                            try {
                                if (presenceIcon != null) {
                                    childViewHolder.itemAdditionalIcon.setVisibility(View.VISIBLE)
                                    GlideApp.with(recyclerView.context)
                                        .load(presenceIcon)
                                        .into(childViewHolder.itemAdditionalIcon)
                                } else childViewHolder.itemAdditionalIcon.setVisibility(View.GONE)
                            } catch (e: IllegalArgumentException) {
                                e.printStackTrace()
                            }
                            // The note is shown only when non-empty, and hidden otherwise so a
                            // recycled row drops an earlier buddy's note. The name lines then move to
                            // bottom gravity to leave room for the note.
                            if (!TextUtils.isEmpty(presenceNote)) {
                                childViewHolder.itemAdditionalNote.setText(presenceNote)
                                childViewHolder.itemName1.gravity = Gravity.BOTTOM
                                childViewHolder.itemName2.gravity = Gravity.BOTTOM
                                childViewHolder.itemAdditionalNote.setVisibility(View.VISIBLE)
                            } else childViewHolder.itemAdditionalNote.setVisibility(View.GONE)
                        },
                        Consumer<Throwable> { throwable ->
                            CrashInDebug.with(TAG, throwable)
                        })
        }
        // Hidden first so a recycled row never keeps a button from an earlier buddy; it is shown
        // only when one-to-one PTT is on and the buddy is an XmppBuddy.
        childViewHolder.ptt.setVisibility(View.GONE)
        if (BriaGraph.pushToTalk.isOneToOneEnabled) {
            if (buddy is XmppBuddy) {
                childViewHolder.ptt.setVisibility(View.VISIBLE)
                // The PttIdentity tag is what the button's click listener in BuddyViewHolder reads
                // and opens a dialog for.
                childViewHolder.ptt.setTag(PttIdentity(PttIdentity.Type.Xmpp, buddy.key.jid.rawValue, buddy.displayName))
            }
        }
    }

    /**
     * With an avatarUri, Glide bypasses both the memory and disk cache so a changed image at the
     * same URI is reloaded; otherwise it loads the buddy's preloaded bitmap, and a null buddy
     * gives a null model, which shows the placeholder.
     */
    private fun setAvatarToItemPhoto(buddy: Buddy?, viewHolder: BuddyViewHolder) {
        try {
            if (buddy?.avatarUri != null)
                GlideApp
                    .with(viewHolder.itemPhoto.context)
                    .load(buddy.avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(viewHolder.itemPhoto)
            else GlideApp
                .with(viewHolder.itemPhoto.context)
                .load(buddy?.getPreloadedBitmap(viewHolder.itemPhoto.context))
                .placeholder(R.drawable.default_avatar)
                .into(viewHolder.itemPhoto)
        } catch (e: IllegalArgumentException) {
            // Glide reports a destroyed activity with IllegalArgumentException; the avatar is then
            // left untouched.
            Log.e(TAG, "try to load image, but the activity was destroyed")
        }
    }

    override fun setPresenceMatcher(iPresenceMatcher: IPresenceMatcher?) {
        this.iPresenceMatcher = iPresenceMatcher
    }

    /**
     * Finds each row view once in init and carries the presence request of its current bind.
     */
    class BuddyViewHolder(itemView: View) : ChildViewHolder<View>(itemView) {
        internal var presenceIconDisposable: Disposable? = null
        internal var buddy_item_root_container: View
        internal var itemAdditionalIcon: ImageView
        internal var itemPhoto: ImageView
        internal var itemName1: TextView
        internal var itemName2: TextView
        internal var itemAdditionalNote: TextView
        internal var ptt: ImageView

        private fun onPttClicked(remoteIdentity: PttIdentity) {
            BriaGraph.pttConversations.openDialogForOneToOne(remoteIdentity)
        }

        init {
            buddy_item_root_container = itemView.findViewById(R.id.buddy_child_root_container)
            itemAdditionalIcon = itemView.findViewById(R.id.buddy_item_relative_presence)
            itemPhoto = itemView.findViewById(R.id.buddy_item_relative_avatar)
            itemName1 = itemView.findViewById(R.id.buddy_item_relative_first_name)
            itemName2 = itemView.findViewById(R.id.buddy_item_relative_last_name)
            itemAdditionalNote = itemView.findViewById(R.id.buddy_item_relative_last_presence_note)
            ptt = itemView.findViewById(R.id.buddy_item_relative_ptt)
            ptt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The tag is set to a PttIdentity in onBindChildViewHolder before the button
                    // is made visible.
                    onPttClicked(view.tag as PttIdentity)
                }
            })
        }
    }

    /**
     * Group header showing initials, the title with the buddy count, and an arrow for the
     * expansion state.
     */
    class BuddyGroupViewHolder(itemView: View) : ParentViewHolder<Parent<View>, View>(itemView) {
        private val groupInitials: TextView
        private val groupName: TextView
        private val arrow: ImageView
        fun bind(buddyGroupList: BuddyGroupList) {
            // A group titled "Friends" with three children shows "Friends (3)".
            val nameWithNum = buddyGroupList.title + " " + "(" + buddyGroupList.childList?.size + ")"
            groupName.setText(nameWithNum)
            groupInitials.setText(buddyGroupList.title?.getInitials())
            // The background colour is derived from the title string, so groups with the same
            // title get the same colour.
            groupInitials.setBackgroundColor(ChatRoomColorBuilder.getColorFromString(buddyGroupList.title!!))
        }

        /**
         * The base class is called first so its expansion state stays in step, then the arrow
         * points down when open and right when closed.
         */
        override fun setExpanded(expanded: Boolean) {
            super.setExpanded(expanded)
            if (expanded) arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24px) else arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_24px)
        }

        init {
            groupInitials = itemView.findViewById(R.id.group_item_initials)
            groupName = itemView.findViewById(R.id.group_item_name)
            arrow = itemView.findViewById(R.id.group_item_arrow)
        }
    }

    /**
     * Negative positions and an empty parent list are ignored, and any exception from the base
     * class is printed rather than thrown.
     */
    override fun notifyChildChanged(parentPosition: Int, childPosition: Int) {
        try {
            if (parentPosition >= 0 && childPosition >= 0 && parentList.size > 0) super.notifyChildChanged(parentPosition, childPosition)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes the backing data itself before notifying, so callers only pass positions and do not
     * remove the item beforehand.
     */
    override fun notifyChildRemoved(parentPosition: Int, childPosition: Int) {
        if (parentPosition >= 0 && childPosition >= 0) {
            try {
                // Removing the last child of a group removes the whole group
                if (getParentList().get(parentPosition).childList?.size == 1) {
                    getParentList().removeAt(parentPosition)
                    super.notifyParentRemoved(parentPosition)
                } else {
                    (getParentList().get(parentPosition).childList as ArrayList<BuddyGroupItem?>).removeAt(childPosition)
                    super<ExpandableRecyclerAdapter>.notifyChildRemoved(parentPosition, childPosition)
                    // Rebinds the header so its count drops, for example from "(3)" to "(2)".
                    notifyParentChanged(parentPosition)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A negative flat position is ignored instead of reaching the base class.
     */
    override fun parentExpandedFromViewHolder(flatParentPosition: Int) {
        if (flatParentPosition >= 0) super.parentExpandedFromViewHolder(flatParentPosition)
    }

    override fun parentCollapsedFromViewHolder(flatParentPosition: Int) {
        if (flatParentPosition >= 0) super.parentCollapsedFromViewHolder(flatParentPosition)
    }

    /**
     * The selection is written before the base class saves its own expansion state into the same
     * Bundle.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putSerializable(SELECTED_BUDDY_GROUP_ITEM_KEY, selectedBuddyGroupItem as Serializable?)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // The key is absent when no state was saved through onSaveInstanceState; a saved null
        // selection restores as null.
        if (savedInstanceState!!.containsKey(SELECTED_BUDDY_GROUP_ITEM_KEY)) {
            selectedBuddyGroupItem = savedInstanceState.getSerializable(SELECTED_BUDDY_GROUP_ITEM_KEY) as BuddyGroupItem?
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Published on both click subjects with the row's root view, the positions from its last bind
     * and the bound item.
     */
    inner class BuddyChildClickDescriptor(
        val view: View,
        val parentPosition: Int,
        val childPosition: Int,
        val childItem: BuddyGroupItem
    ) : Serializable
}
