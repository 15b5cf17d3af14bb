/*
 * Builds the filtered, sorted and sectioned list of team contacts for a contacts tab. The
 * presenter combines buddies, the availability filter, a debounced search string, the name
 * formatter and the query filter into ListData. Callers push filter input through
 * buddyAvailabilityChanged and search. getData emits each rebuilt list and caches it in
 * listDataProcessor, which listData and getTextVisible read. Until getData is subscribed, those
 * readers see only the empty default list.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class TeamsTabPresenter : AbstractPresenter() {
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val teams: TeamsModule
        get() = BriaGraph.teams
    private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter>
        get() = BriaGraph.getXmppBuddyNameFormatter()
    private val queryFilter: Observable<QueryFilter>
        get() = BriaGraph.getQueryFilter()
    /**
     * Seeded with an empty string so combineLatest can emit before the first search call.
     */
    private val searchStringProcessor: BehaviorProcessor<String> = BehaviorProcessor.createDefault("")
    /**
     * Seeded so the combined stream has an availability value before any buddyAvailabilityChanged
     * call.
     */
    private val buddyFilterTypeProcessor: BehaviorProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(
        BuddyAvailability.All)
    /**
     * Seeded with an empty list so listData never waits and getTextVisible can emit at once.
     */
    private var listDataProcessor: BehaviorProcessor<ListData> = BehaviorProcessor.createDefault(
        ListData(
            listOf(), Sections(listOf())))
    val selectionData: SelectionData = SelectionData(null)

    enum class Events : IPresenterEventTypeEnum

    /**
     * Every new value makes a subscribed getData rebuild the list.
     */
    fun buddyAvailabilityChanged(buddyAvailability: BuddyAvailability) {
        buddyFilterTypeProcessor.onNext(buddyAvailability)
    }

    fun search(text: String) {
        searchStringProcessor.onNext(text)
    }

    /**
     * Each access builds a new debounced chain. Typing "a" then "ab" within 100 ms yields only the
     * tokens for "ab". The seeded "" also passes through this debounce, so the first list is
     * delayed by about 100 ms.
     */
    private val queryTokens: Flowable<QueryFilter.QueryTokens>
        get() = searchStringProcessor
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it -> QueryFilter.getQueryTokens(it) }

    /**
     * blockingFirst on a seeded BehaviorProcessor returns the current value immediately: the last
     * list getData published, or the empty default.
     */
    val listData: ListData
        get() = listDataProcessor.blockingFirst()

    /**
     * The list is published to listDataProcessor only while this Flowable is subscribed. Sorting
     * and the section labels both use the sorting name.
     */
    fun getData(): Flowable<ListData> =
        combineLatest(xmppBuddies.buddiesFlowable,
            buddyFilterTypeProcessor,
            queryTokens,
            xmppBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            queryFilter.toFlowable(BackpressureStrategy.LATEST))
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .map { (buddies, buddyAvailability, queryTokens, formatter, filter) ->
                val items = buddies
                    .filter { buddy ->
                        teams.isBuddyFromTeam(buddy)
                    }
                    .filter { xmppBuddy -> buddyAvailability.accept(xmppBuddy) }
                    .filter { xmppBuddy -> filter.isMatch(
                        formatter.formatNameForDisplay(xmppBuddy), queryTokens) }
                    .sortedBy { xmppBuddy ->
                        formatter.formatNameForSorting(xmppBuddy)
                            .toString()
                    }
                    .map { xmppBuddy ->
                        Item(xmppBuddy.key,
                            xmppBuddy.presence.status.iconResourceId,
                            filter
                                .colorizeMatches(
                                    formatter.formatNameForDisplayAndSignifySortOrder(
                                        xmppBuddy), queryTokens) ?: "",
                            xmppBuddy.presence.getPresenceNote(context),
                            xmppBuddy.avatarIcon)
                            .also { item ->
                                item.buddy = xmppBuddy
                            }
                    }
                // Section labels come from the same sorting names used in sortedBy, so they line
                // up with item order. Reading item.buddy here relies on the also block above
                // having set it.
                ListData(items,
                    Sections(items.map { item ->
                        formatter.formatNameForSorting(item.buddy)
                            .toString()
                    }))
            }
            .doOnNext { listData ->
                listDataProcessor.onNext(listData)
            }

    /**
     * Reads the raw, undebounced search string, so it can briefly pair a new search with the
     * previous list. For example, "zz" with no matching team contact gives true, while an empty
     * search gives false even when there are no items.
     */
    fun getTextVisible(): Flowable<Boolean> =
        Flowables.combineLatest(listDataProcessor, searchStringProcessor)
            .observeOn(Schedulers.computation())
            .map { (data, searchString) -> !searchString.isEmpty() && data.items.isEmpty() }

    /**
     * buddy is declared in the class body, so it is not part of the generated equals, hashCode or
     * copy.
     */
    data class Item(val buddyKey: XmppChatParticipantKey,
        @DrawableRes val presenceIcon: Int,
        val nameForDisplay: CharSequence,
        val presenceText: String,
        val avatarIcon: Bitmap?) {
        /**
         * getData sets this right after construction; reading it on an Item built elsewhere throws
         * UninitializedPropertyAccessException.
         */
        lateinit var buddy: XmppBuddy
    }

    class ListData(var items: List<Item>,
        val sections: Sections)

    class SelectionData(var selectedBuddy: XmppChatParticipantKey?)
}
