/*
 * Builds the rows of the conversation list for one of three tabs and filters them by a search
 * text. The filter type picks the source: chat rooms from the chat repository, or people-tab or
 * SMS conversations from ImData, each wrapped in a ConversationListItemData. Changing the type
 * calls refilter. SMS rows are first built with what the conversation itself holds. Their phone
 * numbers are then looked up in contacts on the computation scheduler, the row is updated in
 * place, and fireOnDataLoaded tells listeners about the change.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.im.ConversationEntity
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * startContactsSearch is called once per looked-up number, so each lookup starts from a fresh
 * builder.
 */
class ConversationListDataProvider(
    val imData: ImData, val context: Context, val settings: Settings, val buddies: Buddies,
    private val startContactsSearch : () -> ContactFetcher.Builder
): AbstractFilterableListDataProvider<ConversationListItemData>() {

    enum class FilterType {
        IM, SMS, CHAT_ROOM
    }

    var filterType : FilterType = FilterType.IM
        set(value)  {
            // Assigning the current value again does nothing, so the list is only rebuilt on a
            // real change of tab.
            if ( field != value) {
                field = value
                refilter()
            }
        }

    override fun provideFullDataSet(): MutableList<ConversationListItemData> {
        val res = mutableListOf<ConversationListItemData>()

        // Chat rooms take no unread count, contact lookup or empty-date check.
        if ( filterType == FilterType.CHAT_ROOM ) {
            for ( room in imData.chatRepo.getAllChatRooms() ) {
                res.add(ConversationListItemData(context, room))
            }
        } else {

            // The throw cannot be reached while only three filter types exist, because CHAT_ROOM
            // is handled above.
            val conversationEntities: List<ConversationEntity> = if ( filterType == FilterType.IM )
                imData.allConversationsForPeopleTab else if ( filterType == FilterType.SMS )
                // SMS conversations are wrapped as old-style entities
                imData.allSmsConversationsByModTime.map { ConversationEntity.Old(it) }
            else throw IllegalArgumentException("Unexpected filter: "+filterType)

            for ( o in conversationEntities ) {
                val cu = when (o) {
                            is ConversationEntity.Old -> {
                                ConversationListItemData(context, o.entity).apply {
                                    if (o.entity.isSMSType) {
                                        val participants = ParticipantsSet(o.entity.participants)
                                        // The lookup finishes after this method has returned, so
                                        // the row is first shown with its raw participant data.
                                        findContactByNumberAsync(this, participants)
                                    }
                                    // id must be non-null for every old-style entity, or the !!
                                    // throws and the whole data set fails to build.
                                    noOfUnreadMsgs =
                                        imData.getNumberOfUnreadMessagesForConversation(o.entity.id!!)
                                }
                            }

                            is ConversationEntity.New -> ConversationListItemData(context, o.entity)
                        }
                // Old-style conversations without any message are skipped
                if (o is ConversationEntity.Old && TextUtils.isEmpty(cu.lastMessageDate)) continue
                res.add(cu)
            }

        }

        return res
    }

    /**
     * Returns a new list and leaves the full set untouched; an empty query matches every row,
     * since any string contains "".
     */
    override fun provideFilteredDataSet(fullDataSet: MutableList<ConversationListItemData>, query: String): MutableList<ConversationListItemData> {
        return fullDataSet.filterTo(ArrayList()) { data: ConversationListItemData ->
            val roomData: ChatRoom? = data.chatRoom
            // The name the item is listed under, or a chat room's name or description, matches
            // case-insensitively.
            data.buddyDispplayName.contains(query, true)
                    || roomData?.name?.contains(query, true) == true
                    || roomData?.description?.contains(query,true) == true
        }
    }

    private fun findContactByNumberAsync(
        conversationListItemData: ConversationListItemData,
        participantsSet: ParticipantsSet
    ) {
        // The emitted 0 is ignored and only starts the chain; observeOn moves both the lookups and
        // the result handler onto the computation scheduler.
        Observable.just(0) //dummy observable
            .observeOn(Schedulers.computation())
            .map { _: Int -> participantsSet.list.map { it.remoteAddress }.map { it to startContactsSearch().byNumber(it).synchronous() } }
            .subscribe({ contactsInfoPairs: List<Pair<String, Contact?>> ->
                if ( ! contactsInfoPairs.isEmpty() ) {
                    // With one participant the row takes the contact's name and photo; with no
                    // match it keeps what it was built with and no event is fired.
                    if (contactsInfoPairs.size == 1) {
                        contactsInfoPairs.first().second?.apply {
                            conversationListItemData.updateDisplayData(
                                displayName,
                                getPhotoAsMaybe(context).blockingGet()
                            )
                            conversationListItemData.isContactMatched = true
                            fireOnDataLoaded(isEmpty)
                        }
                    } else {
                        // For example, with three numbers where only the second matches a contact,
                        // the label lists the nicknames of the first and third and the contact
                        // name of the second.
                        val shortParticipantsList: String = ParticipantsSet
                            .getShortParticipantList(
                                context,
                                contactsInfoPairs.map { if (it.second != null) it.second?.displayName else Participant.getNickName(it.first) }
                            )

                        conversationListItemData.buddyDispplayName = shortParticipantsList
                        // Only the first participant's contact gives the avatar and sets
                        // isContactMatched, so in the example above neither changes.
                        contactsInfoPairs.first().second?.apply {
                            conversationListItemData.avatar =
                                getPhotoAsMaybe(context).blockingGet()
                            conversationListItemData.isContactMatched = true
                        }
                        // Here the event fires whether or not any contact matched, because the
                        // label has been rewritten in every case.
                        fireOnDataLoaded(isEmpty)
                    }
                }
            },
                { error: Throwable? -> CrashInDebug.with(TAG, error) }
            )
    }

    companion object {
        private const val TAG = "ConversationListDataProvider"
    }
}
