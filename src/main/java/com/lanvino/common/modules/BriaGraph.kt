/*
 * Holds the app's shared objects as properties of one Kotlin object. Each is built on its first
 * read through a lazy delegate, and the same instance is returned on every later read. Most
 * properties go through singleton(), which times each build per thread so
 * dumpInstrumentationToLog() can print a bar chart of build times; the three nullable properties
 * use plain lazy and are not timed. Objects that need teardown leave callbacks on a LIFO stack,
 * pushed when the delegates are built or from providers, and shutdown() pops and runs them.
 * initialize() must store the Application before anything that reads it is touched, and the
 * functions after the properties keep none of their results.
 */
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
import com.lanvino.common.controller.presence.DynamicPresenceStatuses
import com.lanvino.common.controller.presence.RxOwnPresenceRepository
import com.lanvino.common.controller.presence.RxPresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.RxSipBuddyAccounts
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

/**
 * NewApi is suppressed for the whole object, so lint does not flag API-level use in any
 * initializer here; goodReviewDriver repeats it on its getter.
 */
@SuppressLint("NewApi")
object BriaGraph {

    /**
     * Tag for both the init-stats dump and the errors caught during shutdown().
     */
    private const val LOG_TAG: String = "BriaGraph"

    /**
     * Pushes happen while the object's property delegates are being built and when a provider
     * builds its instance; shutdown() drains it.
     */
    private val stack: Deque<() -> Unit> = ArrayDeque()

    // Lazily created instance whose creation time is recorded for instrumentation
    private fun <T> singleton(initializer: () -> T): Lazy<T> {
        // Plain lazy uses the synchronized mode, so when two threads read a property at once only
        // one runs the initializer and the other gets its result. If the initializer throws,
        // nothing is cached and the next read tries again, adding another time record. A
        // dependency cycle between two properties makes the same thread re-enter the initializer
        // until the stack overflows, because the lock is reentrant and the value is still unset.
        return lazy { recordExecutionTime(initializer) }
    }

    /**
     * Reading it before initialize() throws UninitializedPropertyAccessException, so
     * ownPresenceRepository, presenceStatuses, startContactsSearch, getDevice and getString all
     * need initialize() to have run first.
     */
    lateinit var application: Application

    // Callbacks are invoked in reverse registration order by shutdown()
    internal fun <T> registerForShutdown(target: T, callback: (T) -> Unit): T {
        // The closure captures target, so whatever was registered stays reachable from this object
        // until shutdown() pops it.
        stack.push {
            callback(target)
        }
        // Returning target unchanged lets a call wrap a delegate in place, as the `by
        // registerForShutdown(singleton { ... }) { ... }` properties below do; there target is the
        // Lazy itself.
        return target
    }

    /**
     * The providers' form: `X(...).registerForShutdown(XShutdown)` inside `with(BriaGraph)`.
     */
    @JvmName("registerThisForShutdown")
    internal fun <T> T.registerForShutdown(shutdown: (T) -> Unit): T = registerForShutdown(this, shutdown)

    fun shutdown() {
        // Each callback is popped before it runs, so one that throws is not retried and does not
        // stop the rest. After the loop the stack is empty, so a second call does nothing unless
        // an instance was built in between.
        while (stack.isNotEmpty()) {
            // Callbacks pushed while another callback runs are also popped by this same loop,
            // before the older ones beneath them.
            val poppedCallback = stack.pop()
            try {
                poppedCallback.invoke()
            } catch (e: Throwable) {
                // Errors as well as exceptions are caught here and handed to CrashInDebug together
                // with the log tag.
                CrashInDebug.with(LOG_TAG, e)
            }
        }
    }

    /**
     * Only stores the reference; nothing is built here, and every property is still created on its
     * first read.
     */
    fun initialize(application: Application) {
        this.application = application
    }


    /**
     * Read directly by getBuddyComparator() and brandColors(), besides whatever providers use it.
     */
    val settings: Settings by singleton {
        SettingsProvider()
    }

    val androidSoundInfo: AndroidSoundInfo by singleton {
        AndroidSoundInfoProvider()
    }

    val pttCallLog: PttCallLog by singleton {
        PttCallLogProvider()
    }

    val pttAudioDevice: PttAudioDevice by singleton {
        PttAudioDeviceProvider()
    }

    /**
     * Reading this forces its seven delegated arguments first, in argument order, each through its
     * own delegate. Their builds run inside this one, so their time records are listed after it
     * and their milliseconds are counted in its total too.
     */
    val ownPresenceRepository: OwnPresenceRepository by singleton {
        RxOwnPresenceRepository(application, accountRegistrationStateTracker, permissionChecker, powerCtrl, ownPresenceManager, provisioning, rxSettings, accounts)
    }

    /**
     * accountBalanceModule is nullable, so this repository may be constructed with null for it.
     */
    val sipBuddyAccounts: SipBuddyAccounts by singleton {
        RxSipBuddyAccounts(accountRegistrationStateTracker, permissionChecker, accountBalanceModule, accounts)
    }

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider by singleton {
        RxPresenceStatusChangeEnabledProvider(accounts, rxSettings, callHeads)
    }

    /**
     * Gets the one shared IM executor rather than a thread of its own.
     */
    val draftInstantMessages: DraftInstantMessages by singleton {
        DraftInstantMessages(
            permissionChecker,
            imExecutorService,
            true
        )
    }

    /**
     * Built from accounts and passed to ownPresenceRepository, sipBuddyAccounts and
     * presenceStatuses, so those three share one tracker instance.
     */
    val accountRegistrationStateTracker: AccountRegistrationStateTracker by singleton {
        AccountRegistrationStateTracker(accounts)
    }

    val presenceStatuses: PresenceStatuses by singleton {
        DynamicPresenceStatuses(application, xmppProxyAccounts, rxSettings, permissionChecker, accounts, accountRegistrationStateTracker)
    }

    val blockSendingOfVideoWhenScreenIsOff: BlockSendingOfVideoWhenScreenIsOff by singleton {
        BlockSendingOfVideoInitializer()
    }
    val recyclerToolkit: RecyclerToolkit by singleton {
        RecyclerToolkitProvider()
    }

    val brandableCallActionReceiver: BrandableCallActionReceiver by singleton {
        BrandableCallActionReceiverInitializer()
    }

    val livingActivitiesTracker: LivingActivitiesTracker by singleton {
        LivingActivitiesTrackerProvider()
    }

    val networkModule: NetworkModule by singleton {
        NetworkModuleProvider()
    }

    val localeChangedObservable: LocaleChangedObservable by singleton {
        LocaleChangedObservableProvider()
    }

    val shortcutManager: BriaShortcutManager by singleton {
        BriaShortcutManagerProvider()
    }

    val orion: Orion by singleton {
        OrionProvider()
    }

    @get:SuppressLint("NewApi")
    val goodReviewDriver: GoodReviewDriver by singleton {
        GoodReviewDriverProvider()
    }

    val cpcCallingSchemesPattern: Pattern by singleton {
        CpcCallingSchemesPatternProvider()
    }

    val notificationManager: NotificationManagerCompat by singleton {
        NotificationManagerProvider()
    }
    val notificationsHandler: NotificationsHandler by singleton {
        NotificationsHandlerProvider()
    }
    val notificationVM: NotificationVM by singleton {
        NotificationVMProvider()
    }

    val notificationBuddyRequests: NotificationBuddyRequest by singleton {
        NotificationBuddyRequestsProvider()
    }

    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by singleton {
        PresenceDataProviderProvider()
    }

    /**
     * Passed straight into ownPresenceRepository, sipBuddyAccounts,
     * presenceStatusChangeEnabledProvider, accountRegistrationStateTracker and presenceStatuses,
     * and read by sendMessagingAccountsAnalytics().
     */
    val accounts: IAccounts by singleton {
        AccountsProvider()
    }

    val provisioning: IProvisioning by singleton {
        ProvisioningProvider()
    }

    val videoController: VideoController by singleton {
        VideoControllerProvider()
    }

    val licenseController: LicenseController by singleton {
        LicenseControllerProvider()
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by singleton {
        SipBuddyPresenceControllerProvider()
    }

    val callLogApi: CallLogRepo by singleton {
        CallLogRepoManagerProvider()
    }

    /**
     * The delegate is the Lazy returned by registerForShutdown. Its teardown callback is pushed
     * when BriaGraph itself is initialized, whether or not the storage is ever read, and
     * CallLogRemoteStorageDestroyer is handed the Lazy rather than the storage.
     */
    val remoteCallLogStorage: CallLogRemoteStorage by  registerForShutdown(singleton {
        CallLogRemoteStorageProvider()
    }) {
        CallLogRemoteStorageDestroyer(it)
    }

    /**
     * Pushed just after remoteCallLogStorage's callback during object init, so shutdown() runs
     * this destroyer before the call log storage's one.
     */
    val remoteSyncMessagesModule: RemoteSyncMessagesModule by registerForShutdown(singleton {
        RemoteSyncMessagesModuleProvider()
    }) {
        RemoteSyncMessagesModuleDestroyer(it)
    }

    val xmppSyncUiHelper: XmppSyncUiHelper by singleton {
        XmppSyncUiHelperProvider()
    }

    val contactsApi: ContactsApiImpl by singleton {
        ContactsApiProvider()
    }

    val favoritesApi: FavoritesApi by singleton {
        FavoritesApiProvider()
    }

    val generalPurposeExecutor: Executor by singleton {
        GeneralPurposeExecutorProvider()
    }

    /**
     * Built once and shared; draftInstantMessages receives this same instance.
     */
    val imExecutorService: SingleThreadScheduledAndLoggedExecutor by singleton {
        ImExecutorServiceProvider()
    }

    val imData: ImData by singleton {
        ImDataProvider()
    }

    val phoneCtrl: PhoneController by singleton {
        PhoneCtrlProvider()
    }

    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton {
        PhoneCtrlObservableProvider()
    }

    val crashlytics: ICrashlytics by singleton {
        CrashlyticsProvider()
    }

    val teams: TeamsModule by singleton {
        TeamsProvider()
    }

    val permissionChecker: PermissionChecker by singleton {
        PermissionCheckerProvider()
    }

    /**
     * Private; callers reach it only through the two get*Side() casts below, which return this
     * same instance.
     */
    private val coordinatedEventAggregator: CoordinatedEventAggregator by singleton {
        CoordinatedEventAggregatorProvider()
    }

    val contentResolver: ContentResolver by singleton {
        ContentResolverProvider()
    }

    /**
     * Uses plain lazy rather than singleton, so its build is not timed; recordExecutionTime casts
     * the result to Any, and a null from the provider would throw there. A null result is cached
     * like any other, so the provider runs once.
     */
    val ldapModule: LdapModule? by lazy {
        LdapModuleProvider()
    }

    /**
     * Plain lazy and nullable for the same reason as ldapModule.
     */
    val genbandContactModule: GenbandContactModule? by lazy {
        GenbandContactModuleProvider()
    }

    val broadWorksModule: BroadworksModule by singleton {
        BroadWorksModuleProvider()
    }

    val singleTouchToCallHelper: SingleTouchToCallHelper by singleton {
        SingleTouchToCallHelperProvider()
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by singleton {
        ImListAdapterMentionsHelperProvider()
    }

    val buddyFinderByNumberOrName: BuddyFinderByNumberOrName by singleton {
        BuddyFinderByNumberOrNameProvider()
    }

    val buddyRequests: BuddyRequests by singleton {
        BuddyRequestsProvider()
    }

    val presenterManager: PresenterManager by singleton {
        PresenterManagerProvider()
    }

    val abstractCustomizerFactory: AbstractCustomizerFactory by singleton {
        AbstractCustomizerFactoryInitializer()
    }

    val accountsRx: AccountsRx by singleton {
        AccountsRxInitializer()
    }

    val pushToTalk: PushToTalk by singleton {
        PushToTalkProvider()
    }

    val pttConversations: PttConversations by singleton {
        PttConversationsProvider()
    }

    val pttChannels: PttChannels by singleton {
        PttChannelsProvider()
    }

    val pttMute: PttMute by singleton {
        PttMuteProvider()
    }

    val notificationPtt: NotificationPtt by singleton {
        NotificationPttProvider()
    }

    val coloring: Coloring by singleton {
        ColoringProvider()
    }

    val chatApi: ChatApi by singleton {
        ChatApiProvider()
    }

    /**
     * Also passed to presenceStatusChangeEnabledProvider's constructor.
     */
    val callHeads: CallHeadController by singleton {
        CallHeadControllerProvider()
    }

    val deviceFeatures: DeviceFeatures by singleton {
        DeviceFeaturesProvider()
    }

    val phoneNumberUtils: PhoneNumberUtils by singleton {
        PhoneNumberUtilsProvider()
    }

    val mwi: Mwi by singleton {
        MwiProvider()
    }

    val cloudServicesManager: CloudServicesManager by singleton {
        CloudServicesManagerProvider()
    }

    /**
     * Plain lazy like ldapModule; a null here reaches sipBuddyAccounts' constructor as is.
     */
    val accountBalanceModule: AccountBalanceModule? by lazy {
        AccountBalanceModuleProvider()
    }

    val brandedStrings: BrandedStrings by singleton {
        BrandedStringsProvider()
    }

    val xmppProxyAccounts: XmppProxyAccounts by singleton {
        XmppProxyAccountsProvider()
    }

    val xmppRosterEventAggregator: XmppRosterEventAggregator by singleton {
        XmppRosterEventAggregatorProvider()
    }

    val xmppVCardEventAggregator: XmppVCardEventAggregator by singleton {
        XmppVCardEventAggregatorProvider()
    }

    val callReminders: CallReminders by singleton {
        CallRemindersProvider()
    }

    val buddies: Buddies by singleton {
        BuddiesProvider()
    }

    val sipBuddies: SipBuddies by singleton {
        SipBuddiesProvider()
    }

    val xmppBuddies: XmppBuddies by singleton {
        XmppBuddiesProvider()
    }

    val ownPresenceManager: OwnPresenceManager by singleton {
        OwnPresenceManagerProvider()
    }

    val powerCtrl: PowerCtrl by singleton {
        PowerCtrlProvider()
    }

    val goodController: GoodController by singleton {
        GoodControllerProvider()
    }

    val migrateCtrl: MigrateCtrl by singleton {
        MigrateCtrlProvider()
    }

    val bwServiceMgtController: BWServiceMgtController by singleton {
        BwServiceMgtControllerInitializer()
    }

    val onboardingModule: OnboardingModule by singleton {
        OnboardingModuleProvider()
    }

    val ssmController: SsmController by singleton {
        SsmControllerProvider()
    }

    val collaborationController: CollaborationController by singleton {
        CollaborationControllerProvider()
    }

    val genericAnalyticsController: GenericAnalyticsController by singleton {
        GenericAnalyticsControllerProvider()
    }

    val backgroundVsForegroundAnalytics: BackgroundVsForegroundAnalytics by singleton {
        BackgroundVsForegroundAnalyticsInitializer()
    }

    val guiVisibilityStore: GuiVisibilityStore by singleton {
        GuiVisibilityStoreProvider()
    }

    val activityResolver: ActivityResolver by singleton {
        ActivityResolverProvider()
    }

    val billingCtrl: BillingCtrl by singleton {
        BillingCtrlProvider()
    }

    val remoteDebugController: RemoteDebugController by singleton {
        RemoteDebugControllerProvider()
    }

    val uiStorage: UiStorage by singleton {
        UiStorageProvider()
    }

    val systemServices: SystemServices by singleton {
        SystemServicesProvider()
    }

    val proximityManager: ProximityManager by singleton {
        ProximityManagerProvider()
    }

    val isComposingSource: IsComposingSource by singleton {
        IsComposingSourceProvider()
    }

    /**
     * Source of the settings streams combined by getQueryFilter, getXmppBuddyNameFormatter and
     * getContactNameFormatter, and passed to three of the presence objects above.
     */
    val rxSettings: RxSettings by singleton {
        RxSettingsProvider()
    }

    val rxSettingsOwner: RxSettingsOwner by singleton {
        RxSettingsOwnerProvider()
    }

    val mediaEncryption: MediaEncryption by singleton {
        MediaEncryptionProvider()
    }

    val contactsDB: ContactsDB by singleton {
        ContactsDBProvider()
    }

    val toaster: Toaster by singleton {
        ToasterProvider()
    }

    val callBlockerHelper: CallBlockingHelper by singleton {
        CallBlockerHelperProvider()
    }

    val smartWatchDetector: SmartWatchDetector by singleton {
        SmartWatchDetectorProvider()
    }

    val screenRecorderUI: ScreenRecorderUI by singleton {
        ScreenRecorderUIProvider()
    }

    val pttCallHead: PttCallHead by singleton {
        PttCallHeadProvider()
    }

    val networkTrafficMonitor: NetworkTrafficMonitor by singleton {
        NetworkTrafficMonitorProvider()
    }

    val biometricAuthentication: BiometricAuthentication by singleton {
        BiometricAuthenticationInitializer()
    }

    val configurationChangeNotifier: ConfigurationChangeNotifier by singleton {
        ConfigurationChangeNotifierProvider()
    }

    val backgroundOrForegroundObservable: BackgroundOrForegroundObservable by singleton {
        BackgroundOrForegroundObservableInitializer()
    }

    val briaApiNotifications: NotificationBriaApi by singleton {
        BriaApiNotificationsInitializer()
    }

    /**
     * Last of the three delegate-time registrations. With no other pushes, shutdown() runs
     * BriaServerControllerDisposer first, then the sync module's destroyer, then the call log
     * storage's destroyer.
     */
    val briaServerController: WebApiController by registerForShutdown(singleton {
        BriaServerControllerInitializer()
    }) {
        BriaServerControllerDisposer(it)
    }

    val groupChat: GroupChat by singleton {
        GroupChatProvider()
    }

    val callControl: CallControlByDeviceOrientation by singleton {
        CallControlInitializer()
    }

    /**
     * Returns a new builder bound to the Application on each call.
     */
    fun startContactsSearch(): ContactFetcher.Builder {
        return ContactFetcher.builder(application)
    }

    /**
     * Calls create() on every call, unlike imExecutorService, which is built once and shared.
     */
    fun singleThreadScheduledAndLoggedExecutorFactory() = SingleThreadScheduledAndLoggedExecutor.create()

    /**
     * Both sides are `as` casts of the one private aggregator; reading either builds it if needed,
     * and a class not implementing the interface would throw ClassCastException here.
     */
    fun getCoordinatedEventAggregatorPublishSide() = coordinatedEventAggregator as ICoordinatedEventAggregatorPublishSide

    fun getCoordinatedEventAggregatorListenerSide() = coordinatedEventAggregator as ICoordinatedEventAggregatorListenerSide

    /**
     * Builds a new comparator on every call from the ContactSortOrder setting as it stands then,
     * so a later change is seen only by the next call.
     */
    fun getBuddyComparator(): BuddyComparator {
        return BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))
    }

    /**
     * Forces imData to be built on first use, then hands back its chatRepo.
     */
    fun getCHAT_REPO(): ChatRepoImpl {
        return imData.chatRepo
    }

    /**
     * Forces chatApi to be built if needed and returns its chat room API.
     */
    fun getChatRoomApi(): ChatRoomApiImpl = chatApi.chatRoomApi

    /**
     * Not recursive: this member takes no parameters, so the call with accounts resolves to the
     * imported top-level function of the same name.
     */
    fun sendMessagingAccountsAnalytics() {
        sendMessagingAccountsAnalytics(accounts)
    }

    fun getDevice(): Device = Utils.getDevice(application)

    /**
     * A new chain on each call; every tint value from colorBrandTint is mapped through
     * QueryFilterMapper.
     */
    fun getQueryFilter(): Observable<QueryFilter> {
        return rxSettings.colorBrandTint.map(QueryFilterMapper)
    }

    /**
     * combineLatest emits nothing until both settings streams have emitted once, then emits a new
     * formatter each time either of them changes.
     */
    fun getXmppBuddyNameFormatter(): Observable<XmppBuddyNameFormatter> {
        return Observables.combineLatest(rxSettings.contactNamesArrangement, rxSettings.contactsSortBy)
            .map(XmppBuddyNameFormatterMapper)
    }

    /**
     * Subscribes a fresh name-formatter chain, so a comparator is emitted whenever the name
     * arrangement or the sort order changes.
     */
    fun getXmppBuddyComparator(): Observable<XmppBuddyComparator> {
        return getXmppBuddyNameFormatter().map(XmppBuddyComparatorMapper)
    }

    /**
     * Same two inputs as the XMPP formatter, mapped to the local-contact formatter instead.
     */
    fun getContactNameFormatter(): Observable<ContactNameFormatter> {
        return Observables.combineLatest(rxSettings.contactNamesArrangement, rxSettings.contactsSortBy)
            .map(ContactNameFormatterMapper)
    }

    fun getString(@StringRes stringRes: Int): String {
        return application.getString(stringRes)
    }

    /**
     * A new BrandColors over the shared settings on every call.
     */
    fun brandColors() = BrandColors(settings)

    /**
     * One entry per thread name, each holding that thread's records in creation order.
     * Copy-on-write lists let dumpInstrumentationToLog iterate while other threads are still
     * adding records.
     */
    private val timeRecordsByThread = CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>>()

    /**
     * Mutable so the record can be added before the initializer runs and filled in afterwards; a
     * build that throws leaves the defaults, an empty class name and 0 ms.
     */
    private data class TimeRecord(
        var className: String = "",
        var millisSpent: Long = 0
    )

    private fun addTimeRecord(): TimeRecord {
        val name = Thread.currentThread().name
        // Finds the bucket by thread name, so two threads with the same name share one bucket.
        var lookup = timeRecordsByThread.firstOrNull { it.first == name }
        if (lookup == null) {
            lookup = name to CopyOnWriteArrayList()
            timeRecordsByThread.add(lookup)
        }
        // Appended now, before the build starts, so any nested builds it triggers are listed after
        // it.
        val timeRecord = TimeRecord()
        lookup.second.add(timeRecord);
        return timeRecord
    }

    /**
     * Example: if ownPresenceRepository takes 30 ms and the accountRegistrationStateTracker it
     * forces takes 12 ms of that, this thread's list gets a record of 30 ms and then one of 12 ms,
     * and the parent's time includes the child's.
     */
    internal fun <T> recordExecutionTime(initializer: () -> T): T {
        val timeRecord = addTimeRecord()
        val startedAt = System.currentTimeMillis()
        val returned = initializer()
        // The name is the runtime class of the built object, for example RxOwnPresenceRepository
        // for ownPresenceRepository, not the declared property type.
        timeRecord.className = (returned as Any).javaClass.simpleName
        // Wall-clock milliseconds, so a device clock change during a build skews the figure.
        timeRecord.millisSpent = System.currentTimeMillis() - startedAt
        return returned
    }

    internal fun dumpInstrumentationToLog() {
        // Falls back to 0 when nothing has been recorded, which keeps the scale at 1.0.
        val longestExecutionTime = timeRecordsByThread.flatMap { it.second }.map { it.millisSpent }.maxOrNull() ?: 0L
        // Example: a longest build of 280 ms gives 0.5, so a 100 ms record prints 50 '#'; when
        // every build is under 140 ms, each millisecond prints one '#'.
        val coef = if (longestExecutionTime < 140) {
            1.0
        } else {
            140.0 / longestExecutionTime
        }
        // Both cell helpers append a tab, so each row is tab-separated: class name, milliseconds,
        // then the bar.
        val headerCell = { text: String -> "$text\t" }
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
            // Threads appear in the order their first record was made, and records within a thread
            // in build order.
            for ((threadName, records) in timeRecordsByThread) {
                append(threadName)
                appendLine()
                // Destructures TimeRecord by its data-class components, className then
                // millisSpent.
                for ((className, timeSpent) in records) {
                    append(headerCell(className))
                    append(valueCell(timeSpent.toString()))
                    append(barCell(timeSpent))
                    appendLine()
                }
                appendLine()
            }
        }
        // The whole table goes out as one debug log message.
        Log.d(LOG_TAG, content)
    }

    private class BriaDependency

    /**
     * Takes one dependency in each of four forms: a ready instance, one deferred behind a
     * function, a stream of them and a stream of Optional values. The parameters are not declared
     * val, so none is kept after construction.
     */
    private class BriaComponent(
        directDependency: BriaDependency,
        deferredDependency: () -> BriaDependency,
        observableDependency: Observable<BriaDependency>,
        transientObservableDependency: Observable<Optional<BriaDependency>>,
    ) {

    }

    /**
     * Its shutdown() runs shutdownCallback only when one has been set; nothing in this object sets
     * it or pushes it onto the shutdown stack.
     */
    class A {

        var shutdownCallback: (() -> Unit)? = null

        fun shutdown() {
            shutdownCallback?.invoke()
        }

    }

    /**
     * Timed and cached like the other singleton properties.
     */
    val a: A by singleton {
        A()
    }

    /**
     * Receives the shared a; reading bDependsOnA builds a first if needed, so a's time record
     * comes after this one and is counted in its total.
     */
    class BDependsOnA(val a: A) {

        var shutdownCallback: (() -> Unit)? = null

        /**
         * Like A.shutdown(), this does nothing unless shutdownCallback was set.
         */
        fun shutdown() {
            shutdownCallback?.invoke()
        }

    }

    val bDependsOnA: BDependsOnA by singleton {
        BDependsOnA(a)
    }

}
