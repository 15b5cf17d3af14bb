/*
 * Builds the suggestion names for one room and filters them for the drop-down of a
 * MultiAutoCompleteTextView. setChatRoom computes the names at once and subscribes to the
 * repository's room updates, rebuilding the names whenever the same room changes; a non-public
 * room also asks the server for its members. The filter picks from names and publishes into shown,
 * which the adapter's count, items and views read. The names carry no '@'; getView adds it for
 * display only.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.annotation.ColorInt

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Optional

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Suggests whom to mention in a room message: the room's owners and members other than the user,
 * by the display name of their buddy (or the user part of their address when they are no buddy),
 * and the well-known mentions (@all, @here). ChatRoomMentionsTokenizer gives it the text typed
 * after '@'; a suggestion matches when one of its words starts with that text. The list follows
 * the room's updates until close().
 */
class ChatRoomMentionsAdapter(
        private val context: Context,
        private val settings: Settings,
        private val xmppBuddies: XmppBuddies,
        private val chatRepo: ChatRepoImpl,
        private val chatRoomApi: ChatRoomApiImpl,
        @ColorInt private val spanForeColor: Int
) : BaseAdapter(), Filterable {

    private var chatRoom: ChatRoom? = null
    private var names: List<String> = emptyList()
    private var shown: List<String> = emptyList()
    private var roomUpdates: Disposable? = null

    fun setChatRoom(room: Optional<ChatRoom>) {
        // The previous room's subscription is dropped first, so updates of an old room can no
        // longer overwrite names.
        roomUpdates?.dispose()
        chatRoom = room.asNullable()
        names = namesOf(chatRoom)
        chatRoom?.let { current ->
            roomUpdates = chatRepo.onRoomUpdatedObservable
                    .map { rooms -> rooms.filter { it.id == current.id } }
                    .filter { it.isNotEmpty() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ rooms ->
                        chatRoom = rooms.last()
                        // rooms.last() above takes the last copy when one emission holds the room
                        // more than once; the names are rebuilt from it.
                        names = namesOf(chatRoom)
                    }, { CrashInDebug.with(TAG, it) })
            // A private room holds its members only after the server sent them.
            if (!current.publicRoom) {
                chatRoomApi.requestMembersList(current)
            }
        }
    }

    fun close() {
        roomUpdates?.dispose()
        // Cleared, so a later close or setChatRoom has nothing left to dispose.
        roomUpdates = null
    }

    private fun namesOf(room: ChatRoom?): List<String> {
        room ?: return emptyList()
        // Owners come before members, but that order is lost because the list is sorted below.
        val participants = room.owners.plus(room.members).mapNotNull { participant ->
            val key = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(participant.key) ?: return@mapNotNull null
            // The user's own account is left out, so the user is never offered as a mention.
            if (key.jid.rawValue == room.accountId) return@mapNotNull null
            val displayName = xmppBuddies.getBuddy(key)?.displayName
            // Example: a participant whose buddy name is 'Mary Jones' gives 'Mary Jones'. A
            // participant with no buddy, or with a blank name, gives the user part of the address.
            if (displayName.isNullOrBlank()) ImpsUtils.getUsernameFromAddress(key.jid.rawValue) else displayName
        }
        // Example: ['bob', 'Alice', 'bob'] becomes ['Alice', 'bob'], followed by the well-known
        // mentions in enum order. Those mentions follow even when no participant is found.
        // distinct compares case-sensitively, so 'Bob' and 'bob' both stay.
        return participants.distinct().sortedBy { it.lowercase() } + WellKnowMention.values().map { it.mentionText }
    }

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): String = shown[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when one is given. The built-in layout is a single TextView,
        // which the cast relies on.
        val view = (convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false)) as TextView
        val text = SpannableString("@" + getItem(position))
        // The '@' is added only for display, and the whole text including it is colored.
        text.setSpan(ForegroundColorSpan(spanForeColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
        return view
    }

    override fun getFilter(): Filter = filter

    private val filter = object : Filter() {
        // Android runs this off the main thread; it reads whatever names list is current at that
        // moment.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null constraint is treated like nothing typed, and with nothing typed after '@'
            // every word matches, so every name is offered.
            val typed = constraint?.toString()?.trim() ?: ""
            // Names are split at single spaces: typing 'jo' matches 'Mary Jones' through its
            // second word, ignoring case.
            val matches = names.filter { name ->
                name.split(' ').any { it.startsWith(typed, ignoreCase = true) }
            }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            shown = (results?.values as? List<String>) ?: emptyList()
            // An empty result is reported as invalidated rather than changed.
            if (shown.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        // The text put into the field is the bare name, placed after the '@' that the tokenizer
        // left in place.
        override fun convertResultToString(resultValue: Any?): CharSequence = resultValue as? String ?: ""
    }

    companion object {
        private const val TAG = "ChatRoomMentionsAdapter"
    }
}
