package com.lanvino.common.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics
import com.lanvino.common.analytics.sendMessagingAccountsAnalytics
import com.lanvino.common.authentication.BiometricAuthentication
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.buddy.BuddyFinderByNumberOrName
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.calllog.repository.CallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorListenerSide
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.gooddynamics.GoodController
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelper
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BrandableCallActionReceiver
import com.lanvino.common.modules.android.LivingActivitiesTracker
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.network.NetworkTrafficMonitor
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.notification.NotificationBuddyRequest
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.notification.NotificationVM
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.sdkwrapper.MediaEncryption
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.ui.ConfigurationChangeNotifier
import com.lanvino.common.uiframework.activities.ActivityResolver
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.branding.AbstractCustomizerFactory
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uiframework.helpers.ProximityManager
import com.lanvino.common.uiframework.helpers.UiStorage
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ScreenRecorderUI
import com.lanvino.common.util.Utils
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.regex.Pattern

@SuppressLint("NewApi")
object BriaGraph {

    private const val LOG_TAG: String = "BriaGraph"

    /**
     * Pushes happen only while the object's property delegates are being built; shutdown() drains
     * it.
     */
    private val stack: Deque<() -> Unit> = ArrayDeque()

    // Lazily created instance whose creation time is recorded for instrumentation
    private fun <T> singleton(initializer: () -> T): Lazy<T> {
        // This uses Kotlin's default synchronized lazy, so concurrent first reads block until one
        // thread finishes. Initializers must not depend on each other in a cycle: re-reading a
        // property from inside its own initializer on the same thread runs the initializer again
        // and recurses without end.
        return lazy { recordExecutionTime(initializer) }
    }

    /**
     * initialize() must run before any initializer that reads application. Reading it earlier
     * throws UninitializedPropertyAccessException. Building the object does not read it, because
     * all delegates here defer their initializers.
     */
    lateinit var application: Application

    // Callbacks are invoked in reverse registration order by shutdown()
    private fun <T> registerForShutdown(target: T, callback: (T) -> Unit): T {
        stack.push {
            callback(target)
        }
        return target
    }

    fun shutdown() {
        // Each callback is popped before it runs, so one that throws is not retried and does not
        // stop the rest. After the loop the stack is empty, and since callbacks are only pushed
        // during object initialization, a second call does nothing.
        while (stack.isNotEmpty()) {
            val poppedCallback = stack.pop()
            try {
                poppedCallback.invoke()
            } catch (e: Throwable) {
                CrashInDebug.with(LOG_TAG, e)
            }
        }
    }

    fun initialize(application: Application) {
        this.application = application
    }


    val settings: Settings by singleton {
        createSettings()
    }

    val androidSoundInfo: AndroidSoundInfo by singleton {
        createAndroidSoundInfo()
    }

    val pttCallLog: PttCallLog by singleton {
        createPttCallLog()
    }

    val pttAudioDevice: PttAudioDevice by singleton {
        // Reading this property forces creation of every dependency listed, in argument order, on
        // the calling thread.
        PttAudioDevice(permissionChecker, androidSoundInfo, pushToTalk, settings, pttChannels, pttConversations, configurationChangeNotifier, crashlytics)
    }

    val ownPresenceRepository: OwnPresenceRepository by singleton {
        RxOwnPresenceRepository(application, accountRegistrationStateTracker, permissionChecker, powerCtrl, ownPresenceManager, provisioning, rxSettings, accounts)
    }

    val sipBuddyAccounts: SipBuddyAccounts by singleton {
        RxSipBuddyAccounts(accountRegistrationStateTracker, permissionChecker, accountBalanceModule, accounts)
    }

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider by singleton {
        RxPresenceStatusChangeEnabledProvider(accounts, rxSettings, callHeads)
    }

    /**
     * Drafts share the IM executor with other users of imExecutorService, so work for them is
     * serialized on that one thread.
     */
    val draftInstantMessages: DraftInstantMessages by singleton {
        DraftInstantMessages(
            permissionChecker,
            imExecutorService.executor,
            true
        )
    }

    val accountRegistrationStateTracker: AccountRegistrationStateTracker by singleton {
        AccountRegistrationStateTracker()
    }

    val presenceStatuses: PresenceStatuses by singleton {
        DynamicPresenceStatuses(application, xmppProxyAccounts, rxSettings, permissionChecker, accounts, accountRegistrationStateTracker)
    }

    val blockSendingOfVideoWhenScreenIsOff: BlockSendingOfVideoWhenScreenIsOff by singleton {
        BlockSendingOfVideoWhenScreenIsOff(settings)
    }
    val recyclerToolkit: RecyclerToolkit by singleton {
        RecyclerToolkit(callHeads, pttCallHead)
    }

    val brandableCallActionReceiver: BrandableCallActionReceiver by singleton {
        BrandableCallActionReceiver(
            Utils.getAppPkgName(application),
            pttCallHead, permissionChecker, recyclerToolkit)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by singleton {
        LivingActivitiesTracker(application, callHeads)
    }

    val networkModule: NetworkModule by singleton {
        createNetworkModule()
    }

    val localeChangedObservable: LocaleChangedObservable by singleton {
        createLocaleChangedObservable()
    }

    val shortcutManager: BriaShortcutManager by singleton {
        createShortcutManager()
    }

    val orion: Orion by singleton {
        createOrion()
    }

    @SuppressLint("NewApi")
    val goodReviewDriver: GoodReviewDriver by singleton {
        createGoodReviewDriver()
    }

    val cpcCallingSchemesPattern: Pattern by singleton {
        createCpcCallingSchemesPattern()
    }

    val notificationManager: NotificationManagerCompat by singleton {
        createNotificationManager()
    }
    val notificationsHandler: NotificationsHandler by singleton {
        createNotificationsHandler()
    }
    val notificationVM: NotificationVM by singleton {
        createNotificationVM()
    }

    val notificationBuddyRequests: NotificationBuddyRequest by singleton {
        createNotificationBuddyRequests()
    }

    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by singleton {
        createPresenceDataProvider()
    }

    val accounts: IAccounts by singleton {
        createAccounts()
    }

    val provisioning: IProvisioning by singleton {
        createProvisioning()
    }

    val videoController: VideoController by singleton {
        createVideoController()
    }

    val licenseController: LicenseController by singleton {
        createLicenseController()
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by singleton {
        createSipBuddyPresenceController()
    }

    val callLogApi: CallLogRepo by singleton {
        createCallLogApi()
    }

    /**
     * The argument to registerForShutdown is the Lazy delegate, not the instance, so the callback
     * receives the Lazy itself. It is pushed when BriaGraph is first initialized, whether or not
     * the value is ever read; the callee can check isInitialized() before touching value.
     */
    val remoteCallLogStorage: CallLogRemoteStorage by  registerForShutdown(singleton {
        createRemoteCallLogStorage()
    }) {
        shutdownRemoteCallLogStorage(it)
    }

    val remoteSyncMessagesModule: RemoteSyncMessagesModule by registerForShutdown(singleton {
        createRemoteSyncMessagesModule()
    }) {
        shutdownRemoteSyncMessagesModule(it)
    }

    val xmppSyncUiHelper: XmppSyncUiHelper by singleton {
        createXmppSyncUiHelper()
    }

    val contactsApi: ContactsApiImpl by singleton {
        createContactsApi()
    }

    val favoritesApi: FavoritesApi by singleton {
        createFavoritesApi()
    }

    val generalPurposeExecutor: Executor by singleton {
        createGeneralPurposeExecutor()
    }

    val imExecutorService: SingleThreadScheduledAndLoggedExecutor by singleton {
        createImExecutorService()
    }

    val imData: ImData by singleton {
        createImData()
    }

    val phoneCtrl: PhoneController by singleton {
        createPhoneCtrl()
    }

    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton {
        createPhoneCtrlObservable()
    }

    val crashlytics: ICrashlytics by singleton {
        createCrashlytics()
    }

    val teams: TeamsModule by singleton {
        createTeams()
    }

    val permissionChecker: PermissionChecker by singleton {
        createPermissionChecker()
    }

    private val coordinatedEventAggregator: CoordinatedEventAggregator by singleton {
        createCoordinatedEventAggregator()
    }

    val contentResolver: ContentResolver by singleton {
        createContentResolver()
    }

    /**
     * This is nullable, so it cannot go through singleton(), whose timing casts the result to Any.
     * It is created lazily but not recorded in the init stats.
     */
    val ldapModule: LdapModule? by lazy {
        createLdapModule()
    }

    val genbandContactModule: GenbandContactModule? by lazy {
        createGenbandContactModule()
    }

    val broadWorksModule: BroadworksModule by singleton {
        createBroadWorksModule()
    }

    val singleTouchToCallHelper: SingleTouchToCallHelper by singleton {
        createSingleTouchToCallHelper()
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by singleton {
        createImListAdapterMentionsHelper()
    }

    val buddyFinderByNumberOrName: BuddyFinderByNumberOrName by singleton {
        createBuddyFinderByNumberOrName()
    }

    val buddyRequests: BuddyRequests by singleton {
        createBuddyRequests()
    }

    val presenterManager: PresenterManager by singleton {
        createPresenterManager()
    }

    val abstractCustomizerFactory: AbstractCustomizerFactory by singleton {
        createAbstractCustomizerFactory()
    }

    val accountsRx: AccountsRx by singleton {
        createAccountsRx()
    }

    val pushToTalk: PushToTalk by singleton {
        createPushToTalk()
    }

    val pttConversations: PttConversations by singleton {
        createPttConversations()
    }

    val pttChannels: PttChannels by singleton {
        createPttChannels()
    }

    val pttMute: PttMute by singleton {
        createPttMute()
    }

    val notificationPtt: NotificationPtt by singleton {
        createNotificationPtt()
    }

    val coloring: Coloring by singleton {
        createColoring()
    }

    val chatApi: ChatApi by singleton {
        createChatApi()
    }

    val callHeads: CallHeadController by singleton {
        // This is read once, when callHeads is first created. A later change to whether a
        // foreground service is allowed does not affect the existing controller.
        val disableCallHeads = Utils.isForegroundServiceNotAllowed(application)
        CallHeadController(application, disableCallHeads, pttCallHead)
    }

    val deviceFeatures: DeviceFeatures by singleton {
        createDeviceFeatures()
    }

    val phoneNumberUtils: PhoneNumberUtils by singleton {
        createPhoneNumberUtils()
    }

    val mwi: Mwi by singleton {
        createMwi()
    }

    val cloudServicesManager: CloudServicesManager by singleton {
        createCloudServicesManager()
    }

    /**
     * This is nullable for the same reason as ldapModule. sipBuddyAccounts receives this value, so
     * that consumer has to accept null.
     */
    val accountBalanceModule: AccountBalanceModule? by lazy {
        createAccountBalanceModule()
    }

    val brandedStrings: BrandedStrings by singleton {
        createBrandedStrings()
    }

    val xmppProxyAccounts: XmppProxyAccounts by singleton {
        createXmppProxyAccounts()
    }

    val xmppRosterEventAggregator: XmppRosterEventAggregator by singleton {
        createXmppRosterEventAggregator()
    }

    val xmppVCardEventAggregator: XmppVCardEventAggregator by singleton {
        createXmppVCardEventAggregator()
    }

    val callReminders: CallReminders by singleton {
        createCallReminders()
    }

    val buddies: Buddies by singleton {
        createBuddies()
    }

    val sipBuddies: SipBuddies by singleton {
        createSipBuddies()
    }

    val xmppBuddies: XmppBuddies by singleton {
        createXmppBuddies()
    }

    val ownPresenceManager: OwnPresenceManager by singleton {
        createOwnPresenceManager()
    }

    val powerCtrl: PowerCtrl by singleton {
        createPowerCtrl()
    }

    val goodController: GoodController by singleton {
        createGoodController()
    }

    val migrateCtrl: MigrateCtrl by singleton {
        createMigrateCtrl()
    }

    val bwServiceMgtController: BWServiceMgtController by singleton {
        createBwServiceMgtController()
    }

    val onboardingModule: OnboardingModule by singleton {
        createOnboardingModule()
    }

    val ssmController: SsmController by singleton {
        createSsmController()
    }

    val collaborationController: CollaborationController by singleton {
        createCollaborationController()
    }

    val genericAnalyticsController: GenericAnalyticsController by singleton {
        createGenericAnalyticsController()
    }

    val backgroundVsForegroundAnalytics: BackgroundVsForegroundAnalytics by singleton {
        createBackgroundVsForegroundAnalytics()
    }

    val guiVisibilityStore: GuiVisibilityStore by singleton {
        createGuiVisibilityStore()
    }

    val activityResolver: ActivityResolver by singleton {
        createActivityResolver()
    }

    val billingCtrl: BillingCtrl by singleton {
        createBillingCtrl()
    }

    val remoteDebugController: RemoteDebugController by singleton {
        createRemoteDebugController()
    }

    val uiStorage: UiStorage by singleton {
        createUiStorage()
    }

    val systemServices: SystemServices by singleton {
        createSystemServices()
    }

    val proximityManager: ProximityManager by singleton {
        createProximityManager()
    }

    val isComposingSource: IsComposingSource by singleton {
        createIsComposingSource()
    }

    val rxSettings: RxSettings by singleton {
        createRxSettings()
    }

    val rxSettingsOwner: RxSettingsOwner by singleton {
        createRxSettingsOwner()
    }

    val mediaEncryption: MediaEncryption by singleton {
        createMediaEncryption()
    }

    val contactsDB: ContactsDB by singleton {
        createContactsDB()
    }

    val toaster: Toaster by singleton {
        createToaster()
    }

    val callBlockerHelper: CallBlockingHelper by singleton {
        createCallBlockerHelper()
    }

    val smartWatchDetector: SmartWatchDetector by singleton {
        createSmartWatchDetector()
    }

    val screenRecorderUI: ScreenRecorderUI by singleton {
        createScreenRecorderUI()
    }

    val pttCallHead: PttCallHead by singleton {
        createPttCallHead()
    }

    val networkTrafficMonitor: NetworkTrafficMonitor by singleton {
        createNetworkTrafficMonitor()
    }

    val biometricAuthentication: BiometricAuthentication by singleton {
        createBiometricAuthentication()
    }

    val configurationChangeNotifier: ConfigurationChangeNotifier by singleton {
        createConfigurationChangeNotifier()
    }

    val backgroundOrForegroundObservable: BackgroundOrForegroundObservable by singleton {
        createBackgroundOrForegroundObservable()
    }

    val briaApiNotifications: NotificationBriaApi by singleton {
        createBriaApiNotifications()
    }

    /**
     * Delegates are built top to bottom when the object initializes, so this is the last callback
     * registered. shutdown() runs it first, then remoteSyncMessagesModule's, then
     * remoteCallLogStorage's.
     */
    val briaServerController: WebApiController by registerForShutdown(singleton {
        createBriaServerController()
    }) {
        shutdownBriaServerController(it)
    }

    val groupChat: GroupChat by singleton {
        createGroupChat()
    }

    val callControl: CallControlByDeviceOrientation by singleton {
        createCallControl()
    }

    fun startContactsSearch(): ContactFetcher.Builder {
        return ContactFetcher.builder(application)
    }

    /**
     * Unlike imExecutorService, this result is not held in the graph; each caller owns what it
     * gets back.
     */
    fun singleThreadScheduledAndLoggedExecutorFactory() = SingleThreadScheduledAndLoggedExecutor.create()

    /**
     * Both sides are views of the same private aggregator instance. Publishers and listeners
     * obtained here therefore always meet in one object.
     */
    fun getCoordinatedEventAggregatorPublishSide() = coordinatedEventAggregator as ICoordinatedEventAggregatorPublishSide

    fun getCoordinatedEventAggregatorListenerSide() = coordinatedEventAggregator as ICoordinatedEventAggregatorListenerSide

    fun getBuddyComparator(): BuddyComparator {
        // A new comparator is built on every call from the current sort-order setting, so callers
        // see setting changes without any subscription.
        return BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))
    }

    fun getCHAT_REPO(): ChatRepoImpl {
        return imData.chatRepo
    }

    fun getChatRoomApi(): ChatRoomApiImpl = chatApi.chatRoomApi

    fun sendMessagingAccountsAnalytics() {
        sendMessagingAccountsAnalytics(accounts)
    }

    /**
     * This is resolved from application on every call and not cached.
     */
    fun getDevice(): Device = Utils.getDevice(application)

    fun getQueryFilter(): Observable<QueryFilter> {
        // A new filter is emitted whenever the brand tint setting emits; nothing is cached here.
        return rxSettings.colorBrandTint.map { it.toQueryFilter() }
    }

    fun getXmppBuddyNameFormatter(): Observable<XmppBuddyNameFormatter> {
        // combineLatest emits only after both settings have emitted at least once. After that it
        // emits a new formatter whenever either setting changes.
        return Observables.combineLatest(rxSettings.contactNamesArrangement, rxSettings.contactsSortBy)
            .map { it.toXmppBuddyNameFormatter() }
    }

    fun getXmppBuddyComparator(): Observable<XmppBuddyComparator> {
        // This is derived from the name formatter, so it changes exactly when the formatter does:
        // on name arrangement or sort-order changes.
        return getXmppBuddyNameFormatter().map { it.toXmppBuddyComparator() }
    }

    fun getContactNameFormatter(): Observable<ContactNameFormatter> {
        return Observables.combineLatest(rxSettings.contactNamesArrangement, rxSettings.contactsSortBy)
            .map { it.toContactNameFormatter() }
    }

    fun getString(@StringRes stringRes: Int): String {
        return application.getString(stringRes)
    }

    /**
     * A new BrandColors wraps settings on every call; it is not held as a singleton.
     */
    fun brandColors() = BrandColors(settings)

    /**
     * Records are grouped per thread by name, so threads with the same name share a list. The
     * copy-on-write lists let the dump iterate a snapshot while other threads are still adding
     * records.
     */
    private val timeRecordsByThread = CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>>()

    /**
     * The defaults let a record exist before the initializer has produced a value. In the dump,
     * className and millisSpent are destructured by position, so their order matters.
     */
    private data class TimeRecord(
        var className: String = "",
        var millisSpent: Long = 0
    )

    private fun addTimeRecord(): TimeRecord {
        val name = Thread.currentThread().name
        // This lookup is a linear scan over thread groups; the list only grows, one entry per
        // distinct thread name that created a singleton.
        var lookup = timeRecordsByThread.firstOrNull { it.first == name }
        if (lookup == null) {
            lookup = name to CopyOnWriteArrayList()
            timeRecordsByThread.add(lookup)
        }
        val timeRecord = TimeRecord()
        lookup.second.add(timeRecord);
        return timeRecord
    }

    internal fun <T> recordExecutionTime(initializer: () -> T): T {
        // The record is added before the initializer runs. Dependencies resolved inside it appear
        // after it in the same thread's list, and its time includes theirs. If the initializer
        // throws, the record stays with an empty class name and 0 ms.
        val timeRecord = addTimeRecord()
        val startedAt = System.currentTimeMillis()
        val returned = initializer()
        // The cast to Any throws when the initializer returns null. That is why nullable
        // properties such as ldapModule use plain lazy and skip timing.
        timeRecord.className = (returned as Any).javaClass.simpleName
        timeRecord.millisSpent = System.currentTimeMillis() - startedAt
        return returned
    }

    internal fun dumpInstrumentationToLog() {
        // Example: with records of 700 and 350 ms, coef is 140 / 700 = 0.2, so the bars are 140
        // and 70 characters. Under 140 ms the scale is one character per millisecond. With no
        // records the maximum falls back to 0 and coef stays 1.0.
        val longestExecutionTime = timeRecordsByThread.flatMap { it.second }.map { it.millisSpent }.maxOrNull() ?: 0L
        val coef = if (longestExecutionTime < 140) {
            1.0
        } else {
            140.0 / longestExecutionTime
        }
        val headerCell = { text: String -> "$text\t" }
        // Header and value cells are formatted the same way: the text followed by a tab, so the
        // columns line up in the log.
        val valueCell = { text: String -> "$text\t" }
        // Bar length is scaled so the longest record fits in 140 characters
        val barCell = { timeSpent: Long -> "#".repeat((timeSpent * coef).toInt()) }
        val content = buildString {
            appendLine()
            append("Dumping init stats")
            appendLine()
            appendLine()
            appendLine()
            append(headerCell("class name"))
            append(valueCell("ms"))
            appendLine()
            for ((threadName, records) in timeRecordsByThread) {
                append(threadName)
                appendLine()
                // Records print in the order they were added, which is the order initializers
                // started on that thread, not the order they finished.
                for ((className, timeSpent) in records) {
                    append(headerCell(className))
                    append(valueCell(timeSpent.toString()))
                    append(barCell(timeSpent))
                    appendLine()
                }
                appendLine()
            }
        }
        Log.d(LOG_TAG, content)
    }

    private class BriaDependency

    /**
     * The constructor parameters are not declared as properties, so they are usable only during
     * construction.
     */
    private class BriaComponent(
        directDependency: BriaDependency,
        deferredDependency: () -> BriaDependency,
        observableDependency: Observable<BriaDependency>,
        transientObservableDependency: Observable<Optional<BriaDependency>>,
    ) {

    }

    class A {

        var shutdownCallback: (() -> Unit)? = null

        /**
         * This does nothing until shutdownCallback has been assigned.
         */
        fun shutdown() {
            shutdownCallback?.invoke()
        }

    }

    val a: A by singleton {
        A()
    }

    class BDependsOnA(val a: A) {

        var shutdownCallback: (() -> Unit)? = null

        /**
         * This does nothing until shutdownCallback has been assigned.
         */
        fun shutdown() {
            shutdownCallback?.invoke()
        }

    }

    /**
     * Reading bDependsOnA creates a first, so a is always initialized before bDependsOnA.
     */
    val bDependsOnA: BDependsOnA by singleton {
        BDependsOnA(a)
    }

}
