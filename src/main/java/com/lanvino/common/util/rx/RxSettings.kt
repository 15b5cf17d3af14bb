/*
 * Exposes a fixed set of app settings as RxJava Observables built over one shared Settings
 * instance. Each setting gets a wrapper bound to its ESetting key, created only when its property
 * is first read. List settings use a generic wrapper that is given a lambda reading the typed
 * list. Public properties either forward a wrapper's observable unchanged or map its raw stored
 * value into a domain type.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import io.reactivex.Observable

/**
 * The default Kotlin lazy mode is synchronized, so concurrent first reads of a property still
 * build only one wrapper for that key.
 */
class RxSettings(private val settings: Settings) {
    private val mImPresence by lazy { BoolSettingRxObservable(settings, ESetting.ImPresence) }
    private val mNotificationsEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsEnabled) }
    private val mNotificationsMissedCallEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsMissedCallEnabled) }
    private val mNotificationsVoicemailEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsVoicemailEnabled) }
    private val mNotificationsBuddyRequestEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsBuddyRequestEnabled) }
    private val mSms by lazy { BoolSettingRxObservable(settings, ESetting.Sms) }
    private val mColorBrandTint by lazy { StringSettingRxObservable(settings, ESetting.ColorBrandTint) }
    private val mContactDisplayOrder by lazy { IntSettingRxObservable(settings, ESetting.ContactDisplayOrder) }
    private val mContactSortOrder by lazy { IntSettingRxObservable(settings, ESetting.ContactSortOrder) }

    private val mPttDefaultChannel by lazy { StringSettingRxObservable(settings, ESetting.PttDefaultChannel) }
    /**
     * There is no typed wrapper for lists, so the generic one gets a lambda that calls getList
     * with the element class (String here) for this same key.
     */
    private val mPttChannels by lazy { SettingRxObservable(settings, ESetting.PttChannels) { settings.getList(ESetting.PttChannels, String::class.java) } }
    private val mPttPinnedChannels by lazy { SettingRxObservable(settings, ESetting.PttPinnedChannels) { settings.getList(ESetting.PttPinnedChannels, String::class.java) } }
    private val mPttDisabledChannels by lazy { SettingRxObservable(settings, ESetting.PttDisabledChannels) { settings.getList(ESetting.PttDisabledChannels, String::class.java) } }
    private val mPushToTalkEnabled by lazy{ BoolSettingRxObservable(settings, ESetting.PushToTalkEnabled) }
    private val mPttUnicastPort by lazy { IntSettingRxObservable(settings, ESetting.PttUnicastPort) }
    /**
     * Like the channel lists, but getList is given PttUnicastIpRange as the element class, so the
     * list is read as ranges rather than strings.
     */
    private val mPttUnicastIpRanges by lazy { SettingRxObservable(settings, ESetting.PttUnicastIpRanges) { settings.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java) } }
    private val mPttKeepAlive by lazy { BoolSettingRxObservable(settings, ESetting.PttKeepAlive) }
    
    /**
     * The first read of any of these getters triggers construction of the matching lazy wrapper.
     * Later reads return that same wrapper's observable.
     */
    val imPresence: Observable<Boolean> get() = mImPresence.observable
    val notificationsEnabled: Observable<Boolean> get() = mNotificationsEnabled.observable
    val notificationsMissedCallEnabled: Observable<Boolean> get() = mNotificationsMissedCallEnabled.observable
    val notificationsVoicemailEnabled: Observable<Boolean> get() = mNotificationsVoicemailEnabled.observable
    val notificationsBuddyRequestEnabled: Observable<Boolean> get() = mNotificationsBuddyRequestEnabled.observable
    val sms: Observable<Boolean> get() = mSms.observable
    /**
     * The tint is stored as a string and goes through two steps. Coloring.decodeColor turns each
     * emitted string into a value, which is then wrapped in PackedColor. Each read of this getter
     * builds a new mapped chain over the same source. If decodeColor throws, RxJava's map turns
     * that into onError and ends the stream.
     */
    val colorBrandTint: Observable<PackedColor> get() = mColorBrandTint.observable.map { Coloring.decodeColor(it) }.map { PackedColor(it) }

    /**
     * The arrangement comes from the ContactDisplayOrder key, not a key of its own name. Each raw
     * int is converted by fromRawIntValue.
     */
    val contactNamesArrangement: Observable<ContactNamesArrangement> get() = mContactDisplayOrder.observable.map { ContactNamesArrangement.fromRawIntValue(it) }
    /**
     * The sort mode is read from ContactSortOrder as a raw int. Each emitted value is converted
     * through ContactsSortBy.fromRawIntValue.
     */
    val contactsSortBy: Observable<ContactsSortBy> get() = mContactSortOrder.observable.map { ContactsSortBy.fromRawIntValue(it) }

    val pttDefaultChannel: Observable<String> get() = mPttDefaultChannel.observable
    val pttChannels: Observable<List<String>> get() = mPttChannels.observable
    val pttPinnedChannels: Observable<List<String>> get() = mPttPinnedChannels.observable
    val pttDisabledChannels: Observable<List<String>> get() = mPttDisabledChannels.observable

    val pushToTalkEnabled: Observable<Boolean> get() = mPushToTalkEnabled.observable
    /**
     * The port is forwarded as the raw stored Int, with no range check at this layer.
     */
    val pttUnicastPort: Observable<Int> get() = mPttUnicastPort.observable
    val pttUnicastIpRanges: Observable<List<PttUnicastIpRange>> get() = mPttUnicastIpRanges.observable
    val pttKeepAlive: Observable<Boolean> get() = mPttKeepAlive.observable
}
