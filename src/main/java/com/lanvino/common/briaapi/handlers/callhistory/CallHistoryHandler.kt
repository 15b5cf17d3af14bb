/*
 * Serves the call-history part of the request API, with routes sending four paths to methods that
 * read the call log through the two DAOs for the settings owner and reply with XML DTOs, or open
 * the main activity on history. Each method that needs a body answers 400 with no body when it is
 * missing, otherwise parses the body with Simple XML's Persister, and every reply echoes the
 * request's transaction id. On construction it subscribes to the missed-call and item counts and
 * sends "missedCall" and "callHistory" events when they change, and dispose ends those
 * subscriptions.
 */
package com.lanvino.common.briaapi.handlers.callhistory

import android.content.Context
import android.content.Intent

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryItemRequest
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryItemResponse
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryRequest
import com.lanvino.common.briaapi.handlers.callhistory.dtos.CallHistoryResponse
import com.lanvino.common.briaapi.handlers.callhistory.dtos.MissedCallsResponse
import com.lanvino.common.briaapi.handlers.callhistory.dtos.ShowHistory
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign

import org.simpleframework.xml.core.Persister

@Suppress("unused")
class CallHistoryHandler(eventHandler: EventHandler,
                         val dao: CallLogApiDao,
                         val baseDao: CallLogBaseDao,
                         val settings: Settings,
                         val context: Context) : HandlerBase(eventHandler) {

    /**
     * Holds both count subscriptions from init so dispose can end them together.
     */
    private val composite = CompositeDisposable()

    /**
     * distinctUntilChanged drops repeated values, so an event goes out only when a count differs
     * from the previous one. An error is logged and ends that subscription.
     */
    init {
        // The first emission is the current value; only later changes are reported as events
        composite += dao.missedCallCountChanges(settings.owner)
            .skip(1)
            .distinctUntilChanged()
            .subscribe(Consumer { eventHandler.sendEvent("missedCall") }, Consumer { e -> Log.e(TAG, "Error occurred", e) })
        composite += dao.itemsCountChanges(settings.owner)
            .skip(1)
            .distinctUntilChanged()
            .subscribe(Consumer { eventHandler.sendEvent("callHistory") }, Consumer { e -> Log.e(TAG, "Error occurred", e) })
    }

    /**
     * A new list is built on each read of the property, with one route per handler method below.
     */
    override val routes: List<Route> get() = listOf(
        Route("/status/callHistory") { statusCallHistory(it) },
        Route("/status/callHistoryItem") { statusCallHistoryItem(it) },
        Route("/status/missedCall") { statusMissedCall(it) },
        Route("/showHistory") { showHistory(it) }
    )

    /**
     * Replies with up to count entries of the requested type, each turned into a response item by
     * map.
     */
    fun statusCallHistory(request: Request): Response {
        // A missing body gets 400 with a null response body instead of a parse failure.
        if (request.body == null)
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400,
                    transactionId = request.header.transactionId
                ),
                null
            )

        // Malformed or mismatched XML makes Persister.read throw, and this method does not catch
        // it.
        val forStatusCallLog = Persister().read(CallHistoryRequest::class.java, request.body!!.xml)

        // Each entry type runs its own DAO query, and both are limited by the requested count. All
        // joins the missed calls to the others and keeps the requested count of the oldest, as
        // each query orders them.
        val result = when (forStatusCallLog.entryType) {
            // Example: a count of 5 fetches up to 5 non-missed and 5 missed rows, and after the
            // ascending sort by date the 5 earliest of those 10 remain.
            ShowHistory.Type.all -> (dao.getAllNotMissed(settings.owner, forStatusCallLog.count) +
                    dao.getAllMissed(settings.owner, forStatusCallLog.count)).sortedBy { it.date }.take(forStatusCallLog.count)
            // Only missed calls: the DAO's own order and limit are kept, with no re-sort here.
            ShowHistory.Type.missed -> dao.getAllMissed(settings.owner, forStatusCallLog.count)
        }.map { map(it) }.toMutableList()

        return Response(
            Header(
                statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId
            ),
            Response.Body(CallHistoryResponse(result))
        )
    }

    /**
     * Looks up one log row by id for the owner. An unknown id still answers 200, with a null item
     * passed to CallHistoryItemResponse.
     */
    fun statusCallHistoryItem(request: Request): Response {
        if (request.body == null)
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400,
                    transactionId = request.header.transactionId
                ),
                null
            )

        val forStatusCallLogItem = Persister().read(CallHistoryItemRequest::class.java, request.body!!.xml)

        val result = baseDao.getBlocking(forStatusCallLogItem.id.toLong(), settings.owner)

        return Response(
            Header(
                statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId
            ),
            Response.Body(CallHistoryItemResponse(result?.let { map(it) }))
        )
    }

    /**
     * Reads no body, so it has no 400 guard and always answers 200 with the owner's current
     * missed-call count.
     */
    fun statusMissedCall(request: Request): Response {
        return Response(
            Header(
                statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId
            ),
            Response.Body(MissedCallsResponse(dao.getMissedCallCount(settings.owner)))
        )
    }

    /**
     * Opens the main activity on call history, filtered by type and optional text, and answers 200
     * with no body once startActivity returns.
     */
    fun showHistory(request: Request): Response {
        if (request.body == null)
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400,
                    transactionId = request.header.transactionId
                ),
                null
            )

        val dto = Persister().read(ShowHistory::class.java, request.body!!.xml)

        val intent = Intent(context, ModuleClassFinder.instance.mainActivityClass).apply {
            action = "com.lanvino.voip.action.SHOW_CALL_HISTORY"
            // Starting an activity from a non-activity Context without NEW_TASK throws on Android.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The enum's name, such as all or missed, is sent as a string, so the receiver has to
            // parse it back.
            putExtra(CALL_HISTORY_FILTER_TYPE, dto.type.name)
            // When no text is given, the extra is left out rather than set to null.
            dto.text?.let { putExtra(CALL_HISTORY_TEXT_QUERY, it) }
        }
        context.startActivity(intent)
        return Response(
            Header(
                statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId
            ),
            null
        )
    }

    override fun dispose() {
        // clear disposes both subscriptions but leaves the composite reusable. Nothing subscribes
        // again afterwards, so events stop for good.
        composite.clear()
    }

    companion object {
        private const val TAG = "CallHistoryHandler"
        /**
         * These keys are public so the code that receives the intent can read the extras under the
         * same names.
         */
        const val CALL_HISTORY_FILTER_TYPE = "CALL_HISTORY_FILTER_TYPE"
        const val CALL_HISTORY_TEXT_QUERY = "CALL_HISTORY_TEXT_QUERY"
    }
}
