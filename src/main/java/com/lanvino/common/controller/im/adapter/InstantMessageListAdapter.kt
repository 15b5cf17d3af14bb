/*
 * Feeds a RecyclerView of chat messages from an InstantMessageDataProvider. Each snapshot from the
 * provider is debounced and diffed against the previous one on a computation thread. The result is
 * then applied on the main thread under a lock, where the adapter also picks a scroll target and
 * decides whether to show the "more messages" hint. Binding chooses a layout and a filler per
 * message type; while a search filter is active, every type is raised by 20 and shown as a search
 * row. Participant names and article previews arrive later through the matcher and extractor
 * callbacks, which rebind rows, and the view holder turns clicks into selection toggles whenever
 * any message is selected.
 */
package com.lanvino.common.controller.im.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.dataprovider.InstantMessageDiffUtils
import com.lanvino.common.controller.im.storiodb.entities.getIconByFileType
import com.lanvino.common.controller.im.storiodb.entities.getStatusBottomText
import com.lanvino.common.controller.im.storiodb.entities.getStatusDescription
import com.lanvino.common.controller.im.storiodb.entities.getStatusIcon
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isAcceptDeclineVisible
import com.lanvino.common.controller.im.storiodb.entities.isBottomStatusVisible
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isImageTransfer
import com.lanvino.common.controller.im.storiodb.entities.isInProgress
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFailToSend
import com.lanvino.common.controller.im.storiodb.entities.isProgressBarVisible
import com.lanvino.common.controller.im.storiodb.entities.isRejected
import com.lanvino.common.controller.im.storiodb.entities.isStatusIconVisible
import com.lanvino.common.controller.im.storiodb.entities.isStatusTextVisible
import com.lanvino.common.controller.im.storiodb.entities.isTimeVisible
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.isTransferActionInfoVisible
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.javashims.JavaFunction2
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.adapters.getSafeAdapterPosition
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class InstantMessageListAdapter(
        private val context: Context,
        private val glideBuilder: RequestBuilder<Bitmap>,
        private val glideOptions: RequestOptions,
        private var matcher: ParticipantMatcher,
        private val eventsListener: IOnRecyclerViewItemEventsListener?,
        private var messageDataProvider: InstantMessageDataProvider,
        internal var fileTransferActionsHandler: FileTransferActionsHandler?,
        private val screenCallback: IInstantMessageListAdapterCallback,
        private val imListAdapterMentionsHelper: ImListAdapterMentionsHelper,
        private val articleExtractor: ArticleExtractor,
        private val collaborationController: CollaborationController
) : RecyclerView.Adapter<InstantMessageListAdapter.InstantMessageViewHolder>(), OnParticipantMatchedListener, OnArticleExtractedListener {

    /**
     * Account used to build the buddy key that extractNameAndAvatar looks up for non-SIP senders.
     */
    var accountId: String = ""

    /**
     * One of BUBBLE_COLOR_BLUE or BUBBLE_COLOR_GRAY. It is recomputed from isHardwired on every
     * list update and picks both the outgoing bubble drawable and the link color.
     */
    @OutgoingBubbleColor
    private var outgoingBubbleColor = 0

    /**
     * Read only when a list update arrives, so changing it shows up on the next update from the
     * provider.
     */
    var isHardwired = false

    /**
     * Supplies avatar and name for outgoing messages in search rows; when it is null those rows
     * show "Me".
     */
    var selfInfo: Buddy? = null
    /**
     * Cache for the circle-cropped default avatar, filled on first use by getCircleDefaultAvatar.
     */
    private var mDefaultAvatar: Bitmap? = null

    /**
     * Offset added to msgType while a filter is active, so search rows never share a view type
     * with normal rows. For example, type 1 becomes 21 and a date row (5) becomes 25.
     */
    private val BIG_ENOUGHT_TYPE_ID = 20

    /**
     * Backing data for the adapter. Updates from the stream replace it only under lock, and the
     * lookups that can race with them (item count, item access, article results) also lock it.
     */
    internal var list = ArrayList<MessageListItemData>()
    private val mContactsSearchQueryColorizer = SearchQueryColorizer(BriaGraph.brandColors().colorBrandTint)
    /**
     * First and last visible adapter positions, as reported by setCurrentVisibleMessages. It stays
     * null until the screen reports them, and a last position of -1 counts as unknown.
     */
    private var visibleRange: Pair<Int, Int>? = null

    /**
     * When false, article previews are neither requested on update nor shown on bind.
     */
    private var parseHyperlinks = true
    /**
     * Guards every read and replacement of list that can race with the stream update.
     */
    private val lock = Any()
    /**
     * Subscription to the provider stream. It is replaced on resubscribe and disposed by cleanup.
     */
    private var sourceDisp: Disposable? = null

    /**
     * Filter text seen at the last update. A change forces a full rebind, because view types
     * depend on whether a filter is set.
     */
    private var previousFilter: String? = ""
    /**
     * Id of the message whose marker should blink once when bound; -1 means none.
     */
    private var markedIm: Long = -1L

    /**
     * Forwards DiffUtil results to the RecyclerView notify methods. Payloads are logged but not
     * passed on, so changed rows rebind in full.
     */
    val updateCallBack = object : ListUpdateCallback {
        override fun onChanged(position: Int, count: Int, payload: Any?) {
            Log.d(TAG, "notifyItemRangeChanged(pos:$position, count $count, payload $payload)")
            notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            Log.d(TAG, "notifyItemMoved(fromPosition:$fromPosition, toPosition $toPosition)")
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeInserted(pos:$position, count $count)")
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeRemoved(pos:$position, count $count)")
            notifyItemRangeRemoved(position, count)
        }
    }

    /**
     * The listeners are registered before subscribing, so matches and articles requested while the
     * first list is bound report back to this adapter.
     */
    init {
        matcher.setListener(this)
        articleExtractor.setListener(this)
        subscribeOnProvide()
    }

    /**
     * Each emission is a full message list. debounce(111 ms) keeps only the last list of a burst,
     * the diff runs on the computation scheduler, and onNext applies the list and the diff on the
     * main thread.
     */
    private fun subscribeOnProvide() {
        // Disposing any earlier subscription first keeps two streams from diffing against
        // different bases.
        sourceDisp?.dispose()
        // The diff base starts as a copy of whatever list holds now, taken under lock so a
        // concurrent replacement cannot be half-read.
        var diffBase: List<MessageListItemData> = synchronized(lock) { list.toList() }
        messageDataProvider.source().toObservable()
                .debounce(111, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map {
                    // Copied so that later changes to the emitted collection cannot alter the list
                    // the diff was computed for.
                    val newList = it.toList()
                    // The diff is taken against the list the previous diff produced, which is what
                    // list holds once onNext has applied it; list itself is replaced only under
                    // lock in onNext.
                    val diff = DiffUtil.calculateDiff(InstantMessageDiffUtils(diffBase, newList))
                    diffBase = newList
                    newList to diff
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Pair<List<MessageListItemData>, DiffUtil.DiffResult>> {

                    // Every decision below compares the old list with the new one, so all of them
                    // run before list is replaced.
                    override fun onNext(pair: Pair<List<MessageListItemData>, DiffUtil.DiffResult>) {
                        synchronized(lock) {
                            val newList = pair.first
                            // True when the old list was empty and the new one is not, or when the
                            // last message got newer (its time increased).
                            val isMessageArrived = isMessageArrived(list, newList)
                            val indexOfFirstUnreadMessage = getIndexOfFirstUnreadMessageOrNull(newList)
                            val hasMoreUnreadMessagesBellow = indexOfFirstUnreadMessage != null && hasMoreUnreadMessagesBellow(newList)
                            val isDifferentConversation = isDifferentConversation(list, newList)
                            // Measured against the old list size, because list has not been
                            // replaced yet.
                            val isScrolledToSomewhereUp = isSomewhereUp()
                            // Scroll to the bottom when a different conversation opens with
                            // nothing unread, or when a newer message arrives in the same
                            // conversation while the user is near the bottom or the newest message
                            // is their own. Example: same conversation, a message arrives, last
                            // visible is 40 of 50 old rows (40 < 47, so scrolled up), and the
                            // newest is incoming, so no scroll to the bottom happens.
                            val scrollDownWholeList = isDifferentConversation && indexOfFirstUnreadMessage == null
                                    || !isDifferentConversation && isMessageArrived && (!isScrolledToSomewhereUp || isLastMessageOutgoing(newList))
                            // Otherwise jump to the first unread message when unread rows remain
                            // below a view near the bottom, or when older history was prepended
                            // (the first message's time dropped) or the list was first filled.
                            val scrollUpOneMessage = !scrollDownWholeList && (hasMoreUnreadMessagesBellow && !isScrolledToSomewhereUp || shouldScrollUpOneMessage(list, newList))
                            // Replaced in place rather than reassigned, so view holder callbacks
                            // that index list see the new data.
                            list.clear()
                            list.addAll(newList)

                            // Derived from isHardwired on each update, so outgoing bubbles pick up
                            // a change on the next emission.
                            outgoingBubbleColor = if (isHardwired) BUBBLE_COLOR_BLUE else BUBBLE_COLOR_GRAY
                            // Only items not yet checked are sent to parseArticle, so each message
                            // is examined at most once unless its item object is replaced.
                            if (parseHyperlinks)
                                list.filter { !it.checkedForArticle }
                                        .forEach { parseArticle(it) }
                            // A changed filter changes every view type (the offset of 20), so the
                            // diff is not dispatched; the whole list is rebound and the scroll
                            // target comes from the selected message instead.
                            if (previousFilter != getFilter().toString()) {
                                previousFilter = getFilter().toString()
                                notifyDataSetChanged()
                                // With a selected message, markedIm makes its marker blink on the
                                // next bind, and the screen is sent its position (or -1 if it is
                                // gone).
                                if (screenCallback.isMessageSelected()) {
                                    markedIm = screenCallback.getMessageSelectedId()
                                    screenCallback.listUpdated(getMessagePositionById(screenCallback.getMessageSelectedId()))
                                } else {
                                    screenCallback.listUpdated(null)
                                }
                            } else {
                                // Only in this branch are the incremental notifications sent,
                                // after which the scroll target is chosen from the flags computed
                                // above.
                                pair.second.dispatchUpdatesTo(updateCallBack)
                                // Example: scrollUpOneMessage with the first unread at index 12
                                // yields 12; with no unread index it yields 0, the top.
                                val position: Int? = when {
                                    scrollDownWholeList -> // scroll down list
                                        list.size - 1
                                    scrollUpOneMessage -> // show first unread message
                                        indexOfFirstUnreadMessage ?: 0
                                    else -> null
                                }
                                // The hint is hidden whenever the list jumps to the bottom, since
                                // the unread rows will then be in view.
                                screenCallback.setMoreMessagesVisibility(hasMoreUnreadMessagesBellow && !scrollDownWholeList)
                                Log.d(TAG, "List updated on position: $position")
                                screenCallback.listUpdated(position)
                            }
                        }
                    }

                    // Stored so that cleanup and a later resubscribe can dispose this
                    // subscription.
                    override fun onSubscribe(d: Disposable) {
                        sourceDisp = d
                    }

                    // An error ends the stream; the adapter then gets no further updates until
                    // subscribeOnProvide runs again.
                    override fun onError(e: Throwable) {
                        CrashInDebug.with(TAG, e)
                    }

                    override fun onComplete() {
                        Log.d(TAG, "onComplete:")
                    }
                })
    }

    private fun isMessageArrived(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        return (oldList.isEmpty() && newList.isNotEmpty())
                || (oldList.isNotEmpty() && newList.isNotEmpty() && oldList.last().time < newList.last().time)
    }

    /**
     * An empty side always counts as a different conversation, so opening a chat, or having it
     * emptied, is treated like switching conversations.
     */
    private fun isDifferentConversation(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        return oldList.isEmpty() || newList.isEmpty() || oldList.last().conversationId != newList.last().conversationId
    }

    /**
     * "Up" means the last visible row is more than three rows above the end of list. With 20 rows,
     * a last visible position of 16 is up and 17 is not.
     */
    private fun isSomewhereUp(): Boolean {
        return visibleRange != null && visibleRange!!.second != -1 &&
                visibleRange!!.second < list.size - 3
    }

    /**
     * True when the list was first filled, or when its first message got older, which happens when
     * earlier history is loaded on top.
     */
    private fun shouldScrollUpOneMessage(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        return oldList.isEmpty() && newList.isNotEmpty() ||
                (oldList.isNotEmpty() && newList.isNotEmpty() && oldList.first().time > newList.first().time)
    }

    /**
     * Scans from the last visible row to the end of the new list; at least one row must lie past
     * the last visible one. With last visible 8 in 10 rows, rows 8 and 9 are checked. Transfers
     * use the transfer unread check, and other messages use isRead.
     */
    private fun hasMoreUnreadMessagesBellow(newList: List<MessageListItemData>): Boolean {
        return visibleRange != null && visibleRange!!.second != -1 &&
                visibleRange!!.second < newList.size - 1 &&
                // incoming messages and file transfers are checked for being unread differently
                (visibleRange!!.second until newList.size).map { newList[it] }
                        .any { if (it.isTransfer()) it.isFileTransferUnread() else !it.isRead }
    }

    /**
     * Uses the same unread rule as hasMoreUnreadMessagesBellow and returns the position of the
     * first such item, or null if none.
     */
    private fun getIndexOfFirstUnreadMessageOrNull(newList: List<MessageListItemData>): Int? {
        val firstUnreadMessage = newList.firstOrNull {
            if (it.isTransfer()) it.isFileTransferUnread() else !it.isRead
        }
        return firstUnreadMessage?.let { newList.indexOf(it) }
    }

    /**
     * An empty list counts as not outgoing. Transfers use the transfer direction check, and other
     * messages use isOutgoing.
     */
    private fun isLastMessageOutgoing(newList: List<MessageListItemData>): Boolean {
        val message: MessageListItemData? = if (newList.isEmpty()) null else newList.last()
        return message?.let {
            if (it.isTransfer()) it.isOutgoingFT() else it.isOutgoing
        } ?: false
    }

    /**
     * Any non-blank value switches binding, view types and click handling into search mode.
     */
    fun getFilter(): CharSequence {
        return messageDataProvider.filter
    }

    /**
     * viewType is msgType, plus 20 while a filter is set, as returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstantMessageViewHolder {
        val i = when {
            // In search mode only date rows (5 + 20 = 25) keep their own layout; every other type
            // uses the search layout.
            !getFilter().isBlank() -> if (viewType == BIG_ENOUGHT_TYPE_ID + 5) R.layout.im_message_item_date else R.layout.im_message_item_search
            else -> when (viewType) {
                0 -> R.layout.im_message_item_left_group
                1 -> R.layout.im_message_item_right_group
                3 -> R.layout.im_message_item_local
                4 -> R.layout.im_message_item_composing
                5 -> R.layout.im_message_item_date
                6 -> R.layout.im_message_item_transfer_file_left
                7 -> R.layout.im_message_item_transfer_file_right
                8 -> R.layout.im_message_item_transfer_image_left
                9 -> R.layout.im_message_item_transfer_image_right
                10 -> R.layout.im_message_item_room_invite
                // Types 3 and 11 share the local layout, and unknown types fall back to the
                // incoming layout.
                11 -> R.layout.im_message_item_local
                else -> R.layout.im_message_item_left_group
            }
        }
        val v = inflateForRecycler(parent, i)
        val vh = InstantMessageViewHolder(v)
        // Row click and long-click go to eventsListener only outside search, because
        // updateSearchedMessage installs its own click handler that jumps to the message.
        if (getFilter().isBlank()) {
            v.setOnClickListener {
                // The position is read at click time, and clicks on a holder with no position (one
                // being removed) are ignored.
                val adapterPosition = vh.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemClick(v, adapterPosition)
                }
            }
            v.setOnLongClickListener {
                val adapterPosition = vh.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(v, adapterPosition)
                }
                // Returning true consumes the long press so no plain click follows it.
                true
            }
        }
        return vh
    }

    /**
     * The filler used depends on the search mode and msgType. Overlay, links and the blinking
     * marker are applied to every row afterwards, so every inflated layout must contain the
     * message text view.
     */
    override fun onBindViewHolder(holder: InstantMessageViewHolder, position: Int) {
        val item = getItemAt(position)
        holder.messageType = item.msgType

        if (!getFilter().isBlank()) {
            // Date rows show only their text, even in search mode.
            if (item.msgType == 5) {
                holder.message!!.text = item.getMessage(context)
            } else {
                updateSearchedMessage(holder, item)
            }
        } else {
            when (item.msgType) {
                0 -> updateIncomingTextMessage(holder, item, position)
                10 -> updateRoomInvitationMessage(holder, item, position)
                1 -> updateOutgoingTextMessage(holder, item, position)
                3 -> holder.message!!.text = item.getMessage(context)
                5 -> holder.message!!.text = item.getMessage(context)
                7, 6 -> updateFileTransferMessage(item, holder)
                8, 9 -> updateFileTransferMessage(item, holder)
                11 -> holder.message!!.text = item.getMessage(context)
            }
        }
        // The overlay marks rows selected through the data provider.
        holder.overlay?.visibility = if (item.selected) View.VISIBLE else View.GONE
        linkify(item.msgType, holder.message!!)
        processMarkedMessage(holder, item)
    }

    /**
     * The invitation text comes from a string resource with the room name, and the description
     * differs for invitations sent by the user. The join button appears only on received ones.
     */
    private fun updateRoomInvitationMessage(vh: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message: String = context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
        message = EmoticonUtils.injectEmoticons(message)
        vh.message?.text = message
        if (item.isOutgoingRoomInvite) {
            vh.joinButton?.visibility = View.GONE
            vh.participantName?.text = context.getString(R.string.tJoinRoomOutgoingInvitationDescription, screenCallback.getConversationTitle(), item.roomInviteName)
        } else {
            vh.participantName?.text = context.getString(R.string.tJoinRoomInvitationDescription, screenCallback.getConversationTitle(), item.roomInviteName)
            vh.joinButton?.setOnClickListener { screenCallback.joinRoom(item.roomInviteJid) }
            vh.joinButton?.visibility = View.VISIBLE
        }
        vh.time?.visibility = View.GONE
        vh.time?.text = item.timeString
        // A room invitation that follows an incoming message or invitation from the same jid is
        // grouped with it: the avatar height collapses to 1 and the top margin shrinks.
        val prevItem: MessageListItemData? = if (position > 0) getItemAt(position - 1) else null
        if (prevItem != null && listOf(0, 10).contains(prevItem.msgType) && TextUtils.equals(item.jid, prevItem.jid)) {
            vh.avatar?.visibility = View.GONE
            vh.avatar?.layoutParams?.height = 1
            vh.setSmallerTopMargin(true)
        } else {
            vh.avatar?.visibility = View.GONE
            vh.avatar?.layoutParams?.height = vh.avatar?.layoutParams?.width ?: 0
            vh.setSmallerTopMargin(false)
        }
    }

    /**
     * markedIm is cleared on its first match, so the marker fades from 0.4 to 0 alpha over 3000 ms
     * only once and rebinding does not repeat it.
     */
    private fun processMarkedMessage(vh: InstantMessageViewHolder, item: MessageListItemData) {
        if (markedIm == item.id) {
            Log.d(TAG, "Marked : $markedIm")
            markedIm = -1 // the marker blinks only on the first bind
            vh.marker?.apply {
                alpha = 0.4f
                visibility = View.VISIBLE
                animate().alpha(0f).setDuration(3000).setInterpolator(AnticipateInterpolator())
            }
        }
    }

    /**
     * A search row shows the message with emoticons and mentions, a date-and-time label, and the
     * sender. The search text is highlighted in the brand tint, and a click asks the screen to go
     * to the message.
     */
    private fun updateSearchedMessage(vh: InstantMessageViewHolder, item: MessageListItemData) {
        val messageText = EmoticonUtils.injectEmoticons(item.getMessage(context))
        vh.message?.text = imListAdapterMentionsHelper.processMentions(
                messageText,
                context.getResources().getColor(R.color.link_color),
                messageDataProvider.isChatRoom,
                screenCallback::handleBuddyClicked,
                screenCallback::handleSelfClicked)

        val dateAtTime = context.getString(R.string.tDateAtTime, item.dateString, item.timeString)
        vh.time?.text = dateAtTime
        vh.participantName?.visibility = View.VISIBLE
        vh.avatar?.visibility = View.VISIBLE
        vh.avatar?.layoutParams?.height = vh.avatar?.layoutParams?.width ?: 0

        // For SIP conversations the key also carries the jid without its domain, so number-based
        // matches can be found.
        val key = MatcherKey()
        key.xmppJid = item.jid
        if (messageDataProvider.isSip()) {
            key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
        }
        val matchInfo = matcher.getMatchedInfo(key)
        // For incoming rows, a known match gives the name and photo. If the matched name is just
        // the raw jid, a non-empty item display name is preferred. Without a match, the item's own
        // name and avatar are shown and a lookup is started, whose result arrives in
        // onParticipantMatched and rebinds everything.
        if (!item.isOutgoing) {
            var jid: String? = null
            if (matchInfo != null) {
                jid = matchInfo.displayName
                if (jid == item.jid && !TextUtils.isEmpty(item.displayName)) {
                    jid = item.displayName
                }
                vh.setAvatar(matchInfo.photo)
            } else {
                jid = item.participantName
                vh.setAvatar(item.avatar)
                matcher.loadParticipantInfo(key, item.jid)
            }
            // The shown name never includes a domain part, whichever source it came from.
            jid = ImpsUtils.removeDomainFromAddress(jid)
            vh.participantName?.text = jid
        } else if (selfInfo != null) {
            vh.setAvatar(selfInfo?.getAvatarIcon())
            vh.participantName?.text = selfInfo?.getDisplayName()
        } else {
            // Fallback label when no self information has been set.
            vh.participantName?.text = "Me"
        }
        // The listener set in onCreateViewHolder is replaced here, which is why search rows jump
        // to the message instead of selecting it.
        vh.itemView.setOnClickListener { screenCallback.goToMessage(item.id) }
        vh.message?.let { mContactsSearchQueryColorizer.colorize(it, getFilter().toString()) }
    }

    /**
     * Each status element is set to visible or gone on every bind, since holders are reused across
     * transfers in other states. Views missing from the layout are skipped through the null
     * checks.
     */
    private fun updateFileTransferMessage(item: MessageListItemData, vh: InstantMessageViewHolder) {

        Log.d(TAG, "updateFileTransfer status: ${item.getStatusDescription()}")

        // The bubble is tagged with the message id.
        vh.bubble?.tag = item.id
        vh.fileName?.text = item.fileName
        Log.d(TAG, "updateFileTransfer: item.fileSize = '${item.fileSize}'")
        // A missing size, or one whose text starts with a NUL character, is shown as "0 B".
        vh.fileSize?.text = context.getString(R.string.tFileSize, item.fileSize?.takeUnless { it.startsWith('\u0000') } ?: "0 B")

        // Image transfers with a local path load a centre-cropped thumbnail through Glide, which
        // requires context to be an Activity. Other transfers show a white-tinted icon for their
        // file type.
        if (item.isImageTransfer() && item.filePath != null) {
            vh.image?.let {
                GlideApp.with(context as Activity)
                        .load(item.filePath)
                        .centerCrop()
                        .placeholder(R.color.gray_light)
                        .into(it)
            }
        } else {
            vh.image?.setImageResource(item.getIconByFileType())
            vh.image?.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        }

        // Rejected transfers tint the status icon red, and all other states tint it white.
        vh.statusIcon?.let { statusIcon ->
            if (item.isStatusIconVisible()) {
                vh.statusIcon?.setImageResource(item.getStatusIcon())
                statusIcon.setColorFilter(statusIcon.context.getResources().getColor(if (item.isRejected()) R.color.red else R.color.white), PorterDuff.Mode.SRC_ATOP)
                statusIcon.visibility = View.VISIBLE
            } else {
                statusIcon.visibility = View.GONE
            }
        }
        vh.statusText?.let { statusText ->
            if (item.isStatusTextVisible()) {
                statusText.setText(item.getStatusText(statusText.context))
                statusText.visibility = View.VISIBLE
            } else {
                // The text is cleared when hidden as well, so a reused holder does not keep the
                // old status string.
                statusText.text = ""
                statusText.visibility = View.GONE
            }
        }
        vh.progressBar?.let {
            if (item.isProgressBarVisible()) {
                vh.progressBar?.progress = item.fileTransferProgress
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        vh.bottomStatus?.let { bottomStatus ->
            if (item.isBottomStatusVisible()) {
                bottomStatus.text = item.getStatusBottomText(bottomStatus.context)
                bottomStatus.setCompoundDrawables(null, null, null, null)
                // Failed outgoing sends are shown in red, all others in white. Compound drawables
                // are cleared on every bind.
                bottomStatus.setTextColor(bottomStatus.context.getResources().getColor(if (item.isOutgoingFailToSend()) R.color.red else R.color.white))
                bottomStatus.visibility = View.VISIBLE
            } else {
                bottomStatus.visibility = View.GONE
            }
        }
        // The accept and decline images are tinted white each time the container is shown.
        vh.acceptDeclineContainer?.let { acceptDeclineContainer ->
            if (item.isAcceptDeclineVisible()) {
                acceptDeclineContainer.visibility = View.VISIBLE
                vh.acceptButton?.setColorFilter(acceptDeclineContainer.context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                vh.declineButton?.setColorFilter(acceptDeclineContainer.context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            } else {
                acceptDeclineContainer.visibility = View.GONE
            }
        }
        vh.transferActionInfo?.let {
            if (item.isTransferActionInfoVisible()) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        vh.time?.let { time ->
            if (item.isTimeVisible()) {
                vh.time?.text = item.timeString
                time.visibility = View.VISIBLE
            } else {
                time.visibility = View.GONE
            }
        }
    }

    /**
     * Filtering happens in the provider; its next emission reaches onNext, which sees the changed
     * filter and rebinds the whole list.
     */
    fun filterData(filter: String) {
        messageDataProvider.filterData(filter)
    }

    /**
     * An outgoing text row shows its text (or a conference invite built from articleUrl) with
     * emoticons and mentions. It gets a tighter top margin after another outgoing row, a delivery
     * status icon, error coloring, the bubble background and an article preview.
     */
    private fun updateOutgoingTextMessage(vh: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var s = item.getMessage(context)
        if (item.isVccsInviteLink) {
            s = context.getString(R.string.tJoinMyConference, item.articleUrl)
        }
        vh.joinButton?.visibility = View.GONE
        // Links are drawn in link_color on the gray bubble and in white on the blue one.
        val linkTextColor = if (outgoingBubbleColor == BUBBLE_COLOR_GRAY) linkColor else R.color.white
        s = EmoticonUtils.injectEmoticons(s)
        vh.message!!.text = processMentions(s, context.getResources().getColor(linkTextColor))
        vh.time!!.text = item.timeString
        var prevItem: MessageListItemData? = if (position > 0) getItemAt(position - 1) else null
        if (prevItem != null && prevItem.msgType == 1) {
            vh.setSmallerTopMargin(true)
        } else {
            vh.setSmallerTopMargin(false)
        }

        // Status codes 1, 2, 4 and 6 select the sending, sent, delivered and seen icons. Any other
        // code leaves the icon as it is.
        if (item.isOutgoing && vh.status != null) {
            when (item.status) {
                1 ->
                    vh.status!!.setImageResource(R.drawable.ic_im_status_sending_white_24dp)
                2 ->
                    vh.status!!.setImageResource(R.drawable.ic_im_status_sent_white_24dp)
                4 ->
                    vh.status!!.setImageResource(R.drawable.ic_im_status_delivered_white_24dp)
                6 ->
                    vh.status!!.setImageResource(R.drawable.ic_im_status_seen_blue_24dp)
                else -> {
                }
            }
        }
        if (item.error) {
            Log.e(TAG, "updateOutgoingTextMessage ERROR Status: ${item.status} '${s}'")
        }

        // Both the text and its links turn red when the message has an error, and white otherwise.
        val textColor = if (item.error) R.color.red else R.color.white
        vh.message!!.setTextColor(context.getResources().getColor(textColor))
        vh.message!!.setLinkTextColor(context.getResources().getColor(textColor))
        setOutgoingBackgroundColor(vh)
        updateArticle(item, vh)
    }

    private fun setOutgoingBackgroundColor(vh: InstantMessageViewHolder) {
        vh.bubble?.background = ContextCompat.getDrawable(context, if (outgoingBubbleColor == BUBBLE_COLOR_GRAY) R.drawable.im_panel_right_briax_bkg else R.drawable.im_panel_right_bkg)
    }

    /**
     * Falls back to the plain text when the mentions helper returns null.
     */
    private fun processMentions(messageText: String, @ColorInt color: Int): CharSequence {
        return imListAdapterMentionsHelper.processMentions(
                messageText,
                color,
                messageDataProvider.isChatRoom,
                screenCallback::handleBuddyClicked,
                screenCallback::handleSelfClicked) ?: messageText
    }

    /**
     * An incoming row can be a conference invite, a room invite or plain text. Only the first row
     * of a run from the same sender shows the name and avatar, and only that row looks them up.
     */
    private fun updateIncomingTextMessage(vh: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message: String = item.getMessage(context)
        // A conference invite gets a join button that hands the parsed articleUrl to the
        // collaboration controller; room invites join through the screen callback instead.
        if (item.isVccsInviteLink) {
            message = context.getString(R.string.tJoinMyConference, item.articleUrl)
            vh.joinButton?.visibility = View.VISIBLE
            vh.joinButton?.setOnClickListener { collaborationController.tryToJoinCollabConference(Uri.parse(item.articleUrl)) }
        } else if (item.isRoomInviteLink) {
            vh.joinButton?.visibility = View.VISIBLE
            vh.joinButton?.setOnClickListener { screenCallback.joinRoom(item.roomInviteJid) }
            message = context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
        } else {
            vh.joinButton?.visibility = View.GONE
        }

        message = EmoticonUtils.injectEmoticons(message)
        vh.message?.text = processMentions(message, context.getResources().getColor(linkColor))

        vh.time?.text = item.timeString
        var prevItem: MessageListItemData? = if (position > 0) getItemAt(position - 1) else null
        // Grouping rule: the previous row is incoming text or a room invitation (type 0 or 10)
        // from the same jid. The avatar is kept INVISIBLE with height 1 so the row still keeps its
        // horizontal space.
        if (prevItem != null && listOf(0, 10).contains(prevItem.msgType)
                && TextUtils.equals(item.jid, prevItem.jid)) {
            vh.participantName?.visibility = View.GONE
            vh.avatar?.visibility = View.INVISIBLE
            vh.avatar?.layoutParams?.height = 1
            vh.setSmallerTopMargin(true)
        } else {
            vh.participantName?.visibility = View.VISIBLE
            vh.avatar?.visibility = View.VISIBLE
            // The avatar height is restored to its width, undoing a collapse left by a grouped row
            // that used the same holder earlier.
            vh.avatar?.layoutParams?.height = vh.avatar?.layoutParams?.width ?: 0
            vh.setSmallerTopMargin(false)
            extractNameAndAvatar(item, vh)
        }
        updateArticle(item, vh)
    }

    /**
     * SIP conversations resolve the sender through the participant matcher. Others look up an XMPP
     * buddy by account and jid and fall back to the default avatar and the participant name
     * without its domain.
     */
    private fun extractNameAndAvatar(item: MessageListItemData, vh: InstantMessageViewHolder) {
        val isSip = messageDataProvider.isSip()
        val chatRoom = messageDataProvider.isChatRoom
        val collab = messageDataProvider.isCollab()
        if (isSip) {
            val key = MatcherKey()
            key.xmppJid = item.jid
            key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
            val matchInfo = matcher.getMatchedInfo(key)
            var jid: String? = null
            if (matchInfo != null) {
                jid = matchInfo.displayName
                // A matched name that is just the raw jid is replaced by a non-empty display name
                // from the item.
                if (jid == item.jid && !TextUtils.isEmpty(item.displayName)) {
                    jid = item.displayName
                }
                vh.setAvatar(matchInfo.photo)
            } else {
                // With no match yet, a lookup starts and the row ends with the default circle
                // avatar, since that call comes after the item avatar is set. The real photo comes
                // when onParticipantMatched rebinds.
                jid = item.participantName
                vh.setAvatar(item.avatar)
                matcher.loadParticipantInfo(key, item.jid)
                vh.setAvatar(getCircleDefaultAvatar())
            }
            jid = ImpsUtils.removeDomainFromAddress(jid)
            vh.participantName?.text = jid
        } else {
            // The key built here has to match how buddies are keyed in BriaGraph.buddies,
            // otherwise every sender falls into the fallback branches.
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
            val buddy = BriaGraph.buddies.getBuddyByNewKey(buddyKey)
            if (buddy != null) {
                vh.participantName?.text = buddy.getDisplayName()
                // A buddy without a circle image falls back to the shared default avatar.
                val avatar = buddy.getCircleImage() ?: getCircleDefaultAvatar()
                vh.setAvatar(avatar)
            } else if (collab || chatRoom) {
                vh.setAvatar(getCircleDefaultAvatar())
                vh.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
            } else {
                vh.setAvatar(getCircleDefaultAvatar())
                vh.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
            }
        }
    }

    private fun isToSmallToShowPhoto(): Boolean {
        return AndroidUtils.getDeviceType(context) == 3
    }

    /**
     * Shows the preview block when the item holds article data and previews are enabled.
     * Otherwise, for layouts that have a preview block, it is hidden and the bubble goes back to
     * wrap-content.
     */
    private fun updateArticle(item: MessageListItemData, vh: InstantMessageViewHolder) {
        if (item.containsArticle() && parseHyperlinks) {
            vh.articleContainer!!.visibility = View.VISIBLE
            vh.articleTitle!!.text = item.articleTitle
            vh.articleDetails!!.text = item.articleDetails
            if (TextUtils.isEmpty(item.articleDetails)) {
                vh.articleDetails!!.visibility = View.GONE
            } else {
                vh.articleDetails!!.visibility = View.VISIBLE
            }
            // Details that are empty or shorter than 80 characters keep the bubble at
            // wrap-content; longer ones fix it at message_max_width. Example: 120 characters of
            // details give the fixed width.
            adaptViewSize(vh.bubble!!, TextUtils.isEmpty(item.articleDetails) || item.articleDetails?.length ?: 0 < 80)
            // No photo is loaded when the device type check in isToSmallToShowPhoto matches; then
            // and when there is no photo URL, the photo view is hidden.
            if (item.articlePhotoUrl != null && !isToSmallToShowPhoto()) {
                vh.articlePhoto!!.visibility = View.VISIBLE
                vh.articlePhoto?.let {
                    glideBuilder.load(item.articlePhotoUrl)
                            .apply(glideOptions)
                            .into(it)
                }
            } else {
                vh.articlePhoto!!.visibility = View.GONE
            }
        } else if (vh.articleContainer != null) {
            vh.articleContainer!!.visibility = View.GONE
            adaptViewSize(vh.bubble!!, true)
        }

    }

    private fun adaptViewSize(view: View, makeWrapContent: Boolean) {
        // The bubble's parent must be a LinearLayout, because the params are cast to
        // LinearLayout.LayoutParams.
        val params: LinearLayout.LayoutParams = view.getLayoutParams() as LinearLayout.LayoutParams
        if (!makeWrapContent) {
            params.width = context.getResources().getDimensionPixelSize(R.dimen.message_max_width)
        } else {
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        }
    }

    // returns true when the click on the link has been handled here
    private fun handleClickOnLinkified(view: View, link: String): Boolean {
        // Only mailto links are handled here: the prefix is removed and the remaining address goes
        // to the screen callback. Returning false lets LinkifyUtils treat the link its own way.
        if (link.startsWith("mailto:")) {
            val email = link.replace("mailto:", "")
            screenCallback.handleClickOnEmailAddress(view, email)
            return true
        }
        return false
    }

    /**
     * Links are added only for message types LinkifyUtils allows, using the same span types the
     * mentions helper uses.
     */
    private fun linkify(msg_type: Int, textView: TextView) {
        if (LinkifyUtils.isLinksSupportedFor(context, msg_type)) {
            val selectedLinkTypes = ImListAdapterMentionsHelper.spanTypesUsed
            LinkifyUtils.addLinks(textView, selectedLinkTypes, JavaFunction2 { view, link -> handleClickOnLinkified(view, link) })
        }
    }

    /**
     * Read under lock because onNext replaces list under the same lock.
     */
    override fun getItemCount(): Int {
        return synchronized(lock) { list.size }
    }

    /**
     * Throws for a position outside list, as any list index does; callers use positions the
     * RecyclerView or the onNext logic got from this list.
     */
    fun getItemAt(position: Int): MessageListItemData {
        return synchronized(lock) { list[position]}
    }

    /**
     * Example: an outgoing text (1) is type 1 normally and 21 while searching, which
     * onCreateViewHolder maps to the search layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemAt(position).msgType.plus(if (getFilter().isBlank()) 0 else BIG_ENOUGHT_TYPE_ID)
    }

    override fun getItemId(position: Int): Long {
        return getItemAt(position).id
    }

    /**
     * Finds every optional view of the row once. Layouts differ, so each field is null where its
     * view is absent. Every click goes through clickIfNotInSelectionMode, so taps select rows
     * while selection is active.
     */
    inner class InstantMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on each bind from the item's msgType.
         */
        var messageType: Int = 0

        var bubble: ViewGroup? = null
        var message: TextView? = null
        var avatar: ImageView? = null
        var participantName: TextView? = null
        var time: TextView? = null
        var status: ImageView? = null
        var articleContainer: ViewGroup? = null
        var articleTitle: TextView? = null
        var articleDetails: TextView? = null
        var articlePhoto: ImageView? = null
        var overlay: View? = null
        var acceptDeclineContainer: ViewGroup? = null
        var acceptButton: ImageView? = null
        private var acceptText: TextView? = null
        var declineButton: ImageView? = null
        private var declineText: TextView? = null
        var image: ImageView? = null
        var fileName: TextView? = null
        var fileSize: TextView? = null
        var statusIcon: ImageView? = null
        var statusText: TextView? = null
        var progressBar: ProgressBar? = null
        var bottomStatus: TextView? = null
        var transferActionInfo: TextView? = null
        var marker: View? = null
        var joinButton: Button? = null

        /**
         * Top margins used by setSmallerTopMargin: spacing_small normally and spacing_micro inside
         * a group from the same sender.
         */
        private val normalMargin: Int = context.getResources().getDimensionPixelSize(R.dimen.spacing_small)
        private val smallMargin: Int = context.getResources().getDimensionPixelSize(R.dimen.spacing_micro)

        init {
            bubble = itemView.findViewById(R.id.im_message_item_bubble)
            message = itemView.findViewById(R.id.im_message_item_message_text)
            // LinkMovementMethod makes spans in the message text clickable.
            message?.movementMethod = LinkMovementMethod.getInstance()
            avatar = itemView.findViewById(R.id.im_message_item_avatar)
            participantName = itemView.findViewById(R.id.im_message_item_participant_name)
            time = itemView.findViewById(R.id.im_message_item_message_time)
            status = itemView.findViewById(R.id.im_message_item_message_status)
            articleContainer = itemView.findViewById(R.id.message_article_container)
            articleTitle = itemView.findViewById(R.id.message_article_title)
            articleDetails = itemView.findViewById(R.id.message_article_details)
            articlePhoto = itemView.findViewById(R.id.message_article_photo)
            overlay = itemView.findViewById(R.id.im_message_item_overlay)
            acceptDeclineContainer = itemView.findViewById(R.id.im_message_item_accept_decline)
            acceptButton = itemView.findViewById(R.id.im_message_item_accept_image)
            acceptText = itemView.findViewById(R.id.im_message_item_accept_text)
            declineButton = itemView.findViewById(R.id.im_message_item_decline_image)
            declineText = itemView.findViewById(R.id.im_message_item_decline_text)
            image = itemView.findViewById(R.id.im_message_item_image)
            fileName = itemView.findViewById(R.id.im_message_item_file_name)
            fileSize = itemView.findViewById(R.id.im_message_item_file_size)
            statusIcon = itemView.findViewById(R.id.im_message_item_image_status_icon)
            statusText = itemView.findViewById(R.id.im_message_item_image_status_text)
            progressBar = itemView.findViewById(R.id.im_message_item_file_progress)
            bottomStatus = itemView.findViewById(R.id.im_message_item_file_bottom_status)
            transferActionInfo = itemView.findViewById(R.id.im_message_item_transfer_action_info)
            marker = itemView.findViewById(R.id.im_message_item_marker)
            joinButton = itemView.findViewById(R.id.im_message_item_join_button)

            // Each tappable child gets the same long-press handler, so a long press anywhere in
            // the bubble reaches eventsListener with the row position.
            setOnLongListener(message)
            message?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }

            setOnLongListener(bubble)
            bubble?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }

            setOnLongListener(image)
            image?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }

            setOnLongListener(fileName)
            fileName?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }

            setOnLongListener(fileSize)
            fileSize?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }

            // The adapter position is checked first, and the item is read from list at click time,
            // so the accepted transfer is the one currently shown.
            val acceptClickListener: (() -> Unit) = {
                getSafeAdapterPosition()?.let { screenCallback.acceptIncomingFileClicked(list[it]) }
            }

            setOnLongListener(acceptButton)
            acceptButton?.setOnClickListener { clickIfNotInSelectionMode(acceptClickListener) }
            setOnLongListener(acceptText)
            acceptText?.setOnClickListener { clickIfNotInSelectionMode(acceptClickListener) }

            // Decline and the status views share fileStatusClicked, which either retries, rejects
            // or opens the file, depending on the transfer state.
            setOnLongListener(declineButton)
            declineButton?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }
            setOnLongListener(declineText)
            declineText?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }

            setOnLongListener(statusIcon)
            statusIcon?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }

            setOnLongListener(statusText)
            statusText?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }

            setOnLongListener(status)
            // The delivery status icon toggles selection using the holder's item id.
            status?.setOnClickListener { clickIfNotInSelectionMode { toggleSelection(getItemId()) } }
            status?.setVisible(true)
        }

        /**
         * Always consumes the long press. It reports the whole row view, not the child that was
         * pressed.
         */
        private fun setOnLongListener(view: View?) {
            view?.setOnLongClickListener { eventsListener?.onItemLongClick(itemView, getAdapterPosition()); true }
        }


        /**
         * While any message is selected, every tap toggles the tapped row instead of running its
         * own action.
         */
        internal fun clickIfNotInSelectionMode(clickHandler: () -> Unit) {
            if (messageDataProvider.selectedMessagesCount != 0) {
                getSafeAdapterPosition()?.let { toggleSelectionByIndex(it) }
            } else {
                clickHandler.invoke()
            }
        }

        /**
         * A failed outgoing transfer is retried only if the screen allows sending, and otherwise
         * nothing happens. A transfer in progress is rejected. Any other state falls through to
         * opening the file.
         */
        internal fun fileStatusClicked() {
            getSafeAdapterPosition()?.let {
                val item = list[it]
                var isProcessed = true
                if (item.isOutgoingFailToSend()) {
                    if (screenCallback.canSendMessage()) {
                        fileTransferActionsHandler?.retry(item)
                    }
                } else if (item.isInProgress()) {
                    fileTransferActionsHandler?.reject(item)
                } else {
                    isProcessed = false
                }
                if (!isProcessed) {
                    openFileOnClick()
                }
            }
        }

        /**
         * Only transfers that are outgoing or already received can be opened; all other rows
         * ignore the tap.
         */
        private fun openFileOnClick() {
            getSafeAdapterPosition()?.let {
                val item = list[it]
                if (item.isTransfer() && (item.isOutgoingFT() || item.isIncomingReceived())) {
                    screenCallback.openFile(item.filePath)
                }
            }
        }

        /**
         * A null bitmap shows the shared default circle avatar instead.
         */
        fun setAvatar(newAvatar: Bitmap?) {
            avatar?.setImageBitmap(newAvatar ?: getCircleDefaultAvatar())
        }

        fun setSmallerTopMargin(smaller: Boolean) {
            // Only RecyclerView.LayoutParams are changed; the left, right and bottom margins are
            // kept.
            if (itemView.layoutParams is RecyclerView.LayoutParams) {
                val params = itemView.layoutParams as RecyclerView.LayoutParams
                params.setMargins(params.leftMargin, if (smaller) smallMargin else normalMargin, params.rightMargin, params.bottomMargin)
            }
        }
    }

    /**
     * Built lazily and reused for every row. The default_avatar drawable must be a BitmapDrawable
     * for the cast to succeed.
     */
    private fun getCircleDefaultAvatar(): Bitmap? {
        if (mDefaultAvatar == null) {
            mDefaultAvatar = BitmapUtils.cropToCircle((AndroidUtils.getDrawable(context, R.drawable.default_avatar) as BitmapDrawable).bitmap)
        }
        return mDefaultAvatar
    }

    /**
     * The match is not tied to a row, so every row rebinds and reads the matcher again.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {
        if (ClientConfig.get().isDebugMode) {
            Log.d(TAG, "Matched: $matched")

        }
        notifyDataSetChanged()
    }

    /**
     * Stops list updates and detaches from the article extractor; the adapter gets no more data
     * afterwards.
     */
    fun cleanup() {
        sourceDisp?.dispose()
        articleExtractor.setListener(null)
        articleExtractor.finish()
    }

    /**
     * The range is kept for the scroll decisions in onNext. The provider hears about it only while
     * the screen is active.
     */
    fun setCurrentVisibleMessages(firstVisibleItem: Int, lastVisibleItem: Int, isScreenActive: Boolean) {
        visibleRange = firstVisibleItem to lastVisibleItem
        if (isScreenActive) {
            messageDataProvider.setVisibleMessages(firstVisibleItem, lastVisibleItem)
        }
    }

    /**
     * Only incoming or outgoing text and transfers can be selected, but the row is rebound in any
     * case.
     */
    fun toggleSelectionByIndex(index: Int) {
        val item = getItemAt(index)
        if (item.msgType == 1 || item.msgType == 0 || item.isTransfer()) {
            toggleSelection(item.id)
        }
        notifyItemChanged(index)
    }

    private fun toggleSelection(id: Long) {
        messageDataProvider.toggleSelection(id)
    }

    fun isSelected(id: Long): Boolean {
        return messageDataProvider.isSelected(id)
    }

    /**
     * Rebinds every row, since any of them may have an overlay to hide.
     */
    fun clearSelection() {
        messageDataProvider.clearSelection()
        notifyDataSetChanged()
    }

    /**
     * Also drives clickIfNotInSelectionMode, where any non-zero count means selection mode.
     */
    val selectedMessageCount: Int
        get() = messageDataProvider.selectedMessagesCount

    fun getSelectedMessageCountObservable(): Observable<Int> {
        return messageDataProvider.selectedMessageCountObservable
    }

    fun loadMoreMessages() {
        messageDataProvider.loadMoreMessages()
    }

    fun reloadConversationMessages() {
        messageDataProvider.reloadConversationMessages()
    }

    /**
     * Room invites are turned into type-10 rows and skip article lookup. For other messages, a
     * cached result for the "id|text" transaction is applied right away, and a URL found in the
     * text is requested once; that result arrives in onArticleExtracted.
     */
    private fun parseArticle(item: MessageListItemData) {
        if (parseRoomInvite(item)) {
            return
        }

        val message = item.getMessage(context)
        // The id comes first, so onArticleExtracted can read it back from the part before the
        // first '|'.
        val transactionId = item.id.toString() + '|' + message
        val articleResult = articleExtractor.getArticleInfo(transactionId)
        articleResult?.let {
            item.addArticleResult(it)
        }

        // Marking the item before the request starts keeps later updates from sending another
        // request for the same message.
        if (!item.checkedForArticle) {
            item.checkedForArticle = true
            // Only the first web URL in the text is used, and a URL that overlaps an email address
            // yields none.
            var url = findUrlForArticleExtraction(message)
            if (url != null) {
                Log.d(TAG, "Article extraction: found URL $url")
                url = LinkifyUtils.transformUrl(url)
            }
            if (!TextUtils.isEmpty(url))
                articleExtractor.loadArticleData(url!!, transactionId)
        }
    }

    /**
     * On a match, the item is changed in place: it becomes message type 10, remembers the room jid
     * and name, notes whether it was sent by the user, and is marked as checked.
     */
    private fun parseRoomInvite(item: MessageListItemData): Boolean {
        val invite = ImHelper.parseRoomInvite(item.getMessage(context))
        if (invite != null) {
            val jid = invite.first
            val name = invite.second

            if (item.isOutgoing) {
                item.isOutgoingRoomInvite = true
            }
            item.checkedForArticle = true
            item.isRoomInviteLink = true
            item.roomInviteJid = jid
            item.roomInviteName = name
            item.msgType = 10
            return true
        }
        return false
    }

    /**
     * Failed results are ignored. The message id is the text before the first '|'. Example:
     * "42|see this" gives "42", while "42|" (empty message) splits to a single part once the
     * trailing empty one is dropped, so it yields "" and returns.
     */
    override fun onArticleExtracted(result: ArticleResult) {
        if (result.isSuccess) {
            val transactionId: String = result.messageId
            val split = transactionId.split("|").dropLastWhile { it.isEmpty() }
            val arr = split.toTypedArray()
            val messageIdString = if (arr.size > 1) arr[0] else ""
            if (TextUtils.isEmpty(messageIdString)) {
                return
            }
            try {
                // The lock keeps list from being replaced during the search and update. A message
                // no longer in list is ignored.
                synchronized(lock) {
                    val messageId = java.lang.Long.parseLong(messageIdString)

                    var index: Int? = null
                    for (i in list.indices) {
                        if (list[i].id == messageId) {
                            index = i
                            break
                        }
                    }
                    index?.let {
                        list[it].addArticleResult(result)
                        notifyItemChanged(it)
                    }
                }
            } catch (e: NumberFormatException) {
                Log.e(TAG, "MessageId, not Correct")
            }

        }
    }

    /**
     * Affects only later updates and binds; rows already bound keep their preview until rebound.
     */
    fun parseHyperlinks(shouldParseHyperlinks: Boolean) {
        this.parseHyperlinks = shouldParseHyperlinks
    }

    /**
     * Linear search that returns the first position with the id, or -1 when it is not present.
     */
    fun getMessagePositionById(messageID: Long): Int {
        for ((index, value) in list.withIndex()) {
            if(value.id == messageID) return index
        }
        return -1
    }

    /**
     * Restricts outgoingBubbleColor to the two constants for lint; the check happens only at
     * compile time.
     */
    @IntDef(BUBBLE_COLOR_BLUE, BUBBLE_COLOR_GRAY)
    @Retention(AnnotationRetention.SOURCE)
    internal annotation class OutgoingBubbleColor

    /**
     * Screen-side hooks used by the adapter for scrolling, the unread hint, file and room actions,
     * mention clicks and search navigation.
     */
    interface IInstantMessageListAdapterCallback {

        fun getConversationTitle(): String

        fun getMessageSelectedId(): Long

        fun isMessageSelected(): Boolean

        fun setMoreMessagesVisibility(visible: Boolean)

        fun canSendMessage(): Boolean

        fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)

        /**
         * The adapter passes a position to scroll to, or null when no scroll target was chosen.
         */
        fun listUpdated(desiredPosition: Int? = null)

        fun openFile(filePath: String?)

        fun handleBuddyClicked(buddy: XmppBuddy)

        fun handleSelfClicked(buddy: XmppBuddy)

        fun handleClickOnEmailAddress(view: View, address: String)

        fun joinRoom(roomInviteJid: String)

        fun goToMessage(id: Long)
    }

    companion object {

        private const val BUBBLE_COLOR_BLUE = 0
        private const val BUBBLE_COLOR_GRAY = 1

        private const val TAG = "InstantMessageListAdapter"

        /**
         * Color resource (not a resolved color) for links in incoming rows and on gray outgoing
         * bubbles.
         */
        @ColorRes
        val linkColor = R.color.link_color

        /**
         * Takes the first web URL in the text. If the first email address overlaps it (inclusive
         * bounds, so ranges that touch count), null is returned, so the domain of an email is
         * never fetched as an article.
         */
        fun findUrlForArticleExtraction(messageText: String): String? {
            val matcher = Patterns.WEB_URL.matcher(messageText)
            while (matcher.find()) {
                val webUrlStart = matcher.start()
                val webUrlEnd = matcher.end()
                val webUrl = messageText.substring(webUrlStart, webUrlEnd)
                // The email search always starts from the beginning of the text, so only the first
                // address is compared.
                val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(messageText)
                if (emailMatcher.find()) {
                    val emailStart = emailMatcher.start()
                    val emailEnd = emailMatcher.end()
                    if (webUrlEnd >= emailStart && webUrlStart <= emailEnd) {
                        return null
                    }
                }
                // Returns on the first match, so later URLs in the same text are never considered.
                return webUrl
            }
            return null
        }

    }
}
