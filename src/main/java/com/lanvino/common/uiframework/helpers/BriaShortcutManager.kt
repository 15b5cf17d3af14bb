/*
 * Keeps the launcher's dynamic shortcuts up to date. The list holds a compose-message shortcut
 * while IM presence is on, followed by call shortcuts for up to three recent distinct numbers from
 * the call log. start combines a locale-and-presence stream with a debounced call-log stream and
 * writes each combined list to the system shortcut manager. Each call shortcut takes its name and
 * circular avatar from the associated contact, falling back to the remote default name and a
 * default avatar. destroy disposes the one subscription that start creates.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.getNumberForContacts
import com.lanvino.common.controller.calllog.getRemoteDefaultDisplayName
import com.lanvino.common.controller.calllog.repository.CallLogRepo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class BriaShortcutManager constructor(
    private val context: Context,
    private val callLogApi: CallLogRepo,
    private val settings: Settings,
    private val rxSettings: RxSettings,
    private val localeChangeObservable: LocaleChangedObservable
) {
    /**
     * The subscription from start, which stays null when start returns early.
     */
    private var disposable: Disposable? = null

    fun start() {
        // When the feature setting is off, nothing subscribes and destroy has nothing to dispose.
        if (!settings.getBool(ESetting.FeatureShortcutManager)) {
            Log.d(TAG, "FeatureShortcutManager turned off.")
            return
        }
        // ShortcutManager is only available from API 25 (N_MR1), so older devices return before it
        // is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Log.d(TAG, "Insufficient SDK level: ${Build.VERSION.SDK_INT}.")
            return
        }
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        // combineLatest waits until both sources have emitted. startWith gives the locale stream
        // its first signal, so the list is built as soon as presence is known, and each later
        // locale change rebuilds it so the label is read in the new language.
        val startActivitiesObservable = Observables.combineLatest(
            localeChangeObservable.rxObservable.startWith(GenericSignal),
            rxSettings.imPresence
        ) { _: GenericSignal,
            imPresence: Boolean ->
            val activitiesList = mutableListOf<ShortcutInfo>()
            if (imPresence) {
                activitiesList.add(createComposeNewMessageShortcut())
            }
            activitiesList
        }

        // The debounce waits until no new call-log list has arrived for one second, so a burst of
        // changes leads to only one rebuild.
        val favouritesObservable = callLogApi
            .getAll()
            .toObservable()
            .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
            .map {allCallLogs -> allCallLogs.toGroupedCallLogs(NUMBER_OF_SHOWN_CALL_LOGS) }
            .flatMap { groups ->
                Observable.fromIterable(groups)
                    .filter { hasValidData(it) }
                    .concatMap { callLogGroup -> createCallShortcut(callLogGroup).toObservable() }
                    .toList()
                    .toObservable()
            }

        // The compose shortcut comes first and the call shortcuts follow. Each emission replaces
        // the full set of dynamic shortcuts, and an error is logged and ends the subscription.
        disposable = Observables.combineLatest(startActivitiesObservable, favouritesObservable) { composeNew, callShortcuts ->
            composeNew + callShortcuts
        }
            .subscribe({ shortcuts -> shortcutManager.dynamicShortcuts = shortcuts },
                { error -> Log.e(TAG, "Failed to update shortcuts.", error) })
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private fun createComposeNewMessageShortcut(): ShortcutInfo {
        // The action string lets the main activity tell a compose request apart from a call
        // request.
        val composeNewMessageIntent = Intent(context, ModuleClassFinder.instance.mainActivityClass)
        composeNewMessageIntent.action = "FAST_SHORTCUT_ACTION_MESSAGE"
        // Because the id is fixed, each rebuild replaces the same compose shortcut instead of
        // adding a new one.
        return ShortcutInfo.Builder(context, "composeIM")
            .setShortLabel(context.getString(R.string.tComposeNewIM))
            .setLongLabel(context.getString(R.string.tComposeNewIM))
            .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active))
            .setIntent(composeNewMessageIntent)
            .build()
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    internal fun createCallShortcut(callLogEntity: CallLogEntity): Single<ShortcutInfo> {
        // The contact's name is used when a contact is found, otherwise the remote default display
        // name; a null from either becomes an empty string.
        val displayName =
            callLogEntity.getAssociatedContact()
                .map { abContact -> abContact.displayName.orEmpty() }
                .toSingle(callLogEntity.getRemoteDefaultDisplayName().orEmpty())
                .map { it.orEmpty() }

        // get() blocks the subscribing thread until Glide has produced the 100x100 circle-cropped
        // bitmap. When there is no contact or no photo, the default avatar resource is used.
        val avatar = callLogEntity.getAssociatedContact()
            .flatMap { contact -> contact.getPhotoAsMaybe(context) }
            .map {drawableAvatar -> GlideApp.with(context)
                .asBitmap()
                .load(drawableAvatar)
                .circleCrop()
                .submit(100, 100)
                .get() }
            .map { avatar -> Icon.createWithBitmap(avatar) }
            .toSingle(Icon.createWithResource(context, R.drawable.default_avatar))

        // The call-log entry id serves as the shortcut id, so the same entry keeps the same
        // shortcut across rebuilds.
        return Singles.zip(displayName, avatar) { displayName: String, icon: Icon ->
            ShortcutInfo.Builder(context, callLogEntity.id.toString())
                .setShortLabel(displayName)
                .setLongLabel(displayName)
                .setIcon(icon)
                .setIntent(getCallIntent(callLogEntity.getNumberForContacts()))
                .build()
        }
    }

    /**
     * Returns at most n entries, the first of each number. With n = 3 and numbers A, B, A, C, D,
     * this yields the first A, B and C entries. An empty list gives an empty result.
     */
    private fun List<CallLogEntity>.toGroupedCallLogs(n: Int): List<CallLogEntity> {
        val result = mutableListOf<CallLogEntity>()

        for (entity in this) {
            // an entry is taken only when no taken one has its number
            if (result.none { it.compareNumber(entity) }) {
                result.add(entity)
            }
            // The check runs after each entry, so the scan stops as soon as n distinct numbers
            // have been collected.
            if (result.size == n) {
                break
            }

        }

        return result
    }

    private fun getCallIntent(number: String): Intent {
        val callIntent =
            Intent(context, ModuleClassFinder.instance.mainActivityClass)
        callIntent.action = "FAST_SHORTCUT_ACTION_CALL"
        // The number becomes the scheme-specific part of a sip URI, so 1234 gives sip:1234.
        callIntent.data = Uri.fromParts("sip", number, null)
        return callIntent
    }

    fun destroy() {
        // This does nothing when start returned early and no subscription exists.
        disposable?.dispose()
    }

    internal fun hasValidData(callLogEntity: CallLogEntity): Boolean {
        // Entries with no number are dropped. The rest also need a remote domain unless they are
        // conference calls, so number 100 with an empty domain and type CONFERENCE is kept.
        if (callLogEntity.number.isEmpty()) return false

        return callLogEntity.remoteDomain.isNotEmpty()
                || callLogEntity.callType == CallType.CONFERENCE
                || callLogEntity.callType == CallType.CONFERENCE_HOSTED
    }

    companion object {
        private const val TAG = "BriaShortcutManager"
        /**
         * This is the n passed to toGroupedCallLogs, which caps the number of call shortcuts.
         */
        private const val NUMBER_OF_SHOWN_CALL_LOGS = 3
    }
}
