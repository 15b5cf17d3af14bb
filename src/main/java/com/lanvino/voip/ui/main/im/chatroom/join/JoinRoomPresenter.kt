/*
 * Builds the list of server chat rooms the user can join and filters it by a search string.
 * filterBy pushes text into a subject, and getData combines the repository's room stream, tokens
 * parsed from that text and the shared query filter. It drops rooms already in the local cache,
 * sorts by lowercase name, keeps the matches and maps each room to an Item with a highlighted name
 * and a creation label. Dependencies are read from BriaGraph on every access instead of being
 * stored.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.text.format.DateUtils

import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class JoinRoomPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum

    var adapterState: JoinRoomAdapter.State = JoinRoomAdapter.State()
        private set

    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val chatRoomRepo: ChatRepoImpl
        get() = BriaGraph.getCHAT_REPO()
    val settings: Settings
        get() = BriaGraph.settings
    private val queryFilter: Observable<QueryFilter>
        get() = BriaGraph.getQueryFilter()

    /**
     * Starts with an empty string so that getData can emit before anything is typed; searchString
     * reads its current value.
     */
    private val searchStringSubject = BehaviorSubject.createDefault("")

    fun initialize() {
        filterBy("")

        adapterState = JoinRoomAdapter.State()
    }

    fun updateList() {
        chatApi.updateRoomList()
    }

    val searchString: String
        get() = searchStringSubject.value ?: ""

    fun filterBy(searchString: String?) {
        searchStringSubject.onNext(searchString ?: "")
    }

    fun getRoomInfoFor(localRoomInfo: LocalRoomInfo) {
        chatApi.chatRoomApi.getRoomInfo(localRoomInfo)
    }

    data class Item(
        val roomName: CharSequence,
        val createdText: String,
        val description: String,
        val topic: String) {

        /**
         * It is declared outside the constructor, so equals and hashCode ignore it; getData sets
         * it right after building each Item.
         */
        lateinit var localRoomInfo: LocalRoomInfo
    }

    private fun getCreatedText(creationTime: Long) : String {
        // Zero or negative times give an empty label instead of a formatted date.
        if (creationTime <= 0)
            return ""

        // The span from creation to now is measured in whole days and may be shown as a date; the
        // text fills the localized created-on string.
        val creationDiff = DateUtils.getRelativeTimeSpanString(creationTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString()
        return context.getString(R.string.tChatRoomCreatedOnTime, creationDiff)
    }

    /**
     * Each access builds a new chain, and while the user types, only the last text after a 200 ms
     * pause is tokenized.
     */
    private val queryTokens: Observable<QueryFilter.QueryTokens>
        get() = searchStringSubject
                .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { QueryFilter.getQueryTokens(it) }

    fun getData(): Observable<List<Item>> {
        val roomsObservable = chatRoomRepo.serverRoomsRepo.roomsObservable
        val queryTokens = queryTokens
        val queryFilter = queryFilter

        // combineLatest waits until each of the three sources has emitted once; a further 100 ms
        // debounce merges bursts of changes into one list.
        return Observables.combineLatest(roomsObservable, queryTokens, queryFilter)
                .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (localRoomsInfo, tokens, qFilter) ->

                    // Rooms already present in the local cache are not offered for joining
                    val filtered = localRoomsInfo
                            .filter { !chatRoomRepo.cachedRoomsContainJid(it.jid) }
                            .sortedBy { it.name.toLowerCase() }
                            .filter { qFilter.isMatch(it.name, tokens) }

                    val items = filtered.map {
                        val name = it.name
                        // A null from colorizeMatches becomes an empty name.
                        val roomName = qFilter.colorizeMatches(name, tokens) ?: ""

                        val res = Item(roomName,
                                getCreatedText(it.creationTime),
                                it.description,
                                it.topic)
                        res.localRoomInfo = it

                        res
                    }
                    items
                }
    }

    companion object {
        private const val TAG = "JoinRoomPresenter"
    }
}
