/*
 * Builds and publishes the settings menu list. getVisibleItems decides which menu entries show and
 * in what order, using GUI-visibility branding, feature settings, the license type and controller
 * state. refreshSettingsItemList turns each entry into an IconizedListItem with a branded title,
 * icon and optional badge, then inserts up to three custom web tabs and fires ITEM_LIST_CHANGED.
 * The list is stored under a lock and read through the data provider. It is rebuilt on subscribe,
 * on changes to the observed settings, on SSM updates with id 0, and on emissions from the
 * remote-sync and dev-mode streams. onCreate must run first because it allocates the list those
 * refreshes fill.
 */
package com.lanvino.voip.ui.main.settings;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelper;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.ERemoteSyncState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.CustomWebTab;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsScreenPresenter extends AbstractPresenter
        implements ISettingsObserver, SsmController.IObserver {

    /**
     * Pairs each menu entry with its title string and icon resource; declaration order does not
     * set menu order, getVisibleItems does.
     */
    public enum ESettingsListItem {
        Accounts(R.string.tAccounts, R.drawable.more_accounts),
        Preferences(R.string.tPreferences, R.drawable.more_preferences),
        Advanced(R.string.tAdvancedSettings, R.drawable.more_settings),
        CollabSettings(R.string.tCollabConferenceSettings, R.drawable.more_confsettings),
        Help(R.string.tHelp, R.drawable.more_help),
        About(R.string.tAboutApp, R.drawable.more_about),
        Share(R.string.tSocialMediaShareTitle, R.drawable.more_share),
        ExtraItem(R.string.tExtraSettingsItemOne, R.drawable.more_about),
        HelpDesk(R.string.tSupportService, R.drawable.more_helpdesk),
        Logout(R.string.tLogoutButton, R.drawable.more_signout),
        Premium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
        Developer(R.string.tDeveloperOptions, R.drawable.ic_developer_mode),
        Dnd(R.string.call_management_DoNotDisturb, R.drawable.icon_rmr_dnd_normal),
        Fwd(R.string.call_management_CallForwarding, R.drawable.icon_rmr_forward_normal),
        Rmn(R.string.call_management_RingMyNumbers, R.drawable.icon_rmr_ringnumbers_normal),
        Blocked(R.string.call_management_BlockNumbers, R.drawable.more_about),
        E911(R.string.call_management_911, R.drawable.more_e911),
        Broadworks(R.string.tBroadWorks, R.drawable.more_broadband),
        Announcements(R.string.tAnnouncements, R.drawable.ic_announcements),
        UpdateEmergencyAddress(R.string.tUpdateEmergencyAddress, R.drawable.more_address);

        private int mStringId;
        private int mIconId;

        ESettingsListItem(int stringId, int iconId) {
            this.mStringId = stringId;
            this.mIconId = iconId;
        }

        public int getStringId() {
            return mStringId;
        }

        public int getIconId() {
            return mIconId;
        }
    }

    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED
    }

    /**
     * Guards mItemList, which refreshSettingsItemList may rebuild from a background sync emission
     * while the view reads it through the data provider.
     */
    private final Object mItemListSyncObj = new Object();
    /**
     * Null until onCreate allocates it; getItemsCount treats null as an empty list.
     */
    private List<IconizedListItem> mItemList;
    /**
     * Read-only view of mItemList handed to the list UI; each method holds the lock only for its
     * own call, so a count and a later getItemAt are separate lock acquisitions.
     */
    private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            synchronized (mItemListSyncObj) {
                return mItemList != null ? mItemList.size() : 0;
            }
        }

        @Override
        public IconizedListItem getItemAt(int pos) {
            synchronized (mItemListSyncObj) {
                return mItemList.get(pos);
            }
        }

        @Override
        public void clean() {
            synchronized (mItemListSyncObj) {
                mItemList.clear();
            }
        }
    };

    /**
     * Only these three settings reach onSettingsChanged; they are the inputs to the list and to
     * the Preferences forwarding badge, and must stay in step with the check there.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.GuiVisibilities, ESetting.ForwardCalls, ESetting.ForwardToNumber);

    /**
     * Each getter looks the dependency up in BriaGraph on every call instead of caching it in a
     * field.
     */
    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private SsmController getSsmController() {
        return BriaGraph.INSTANCE.getSsmController();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }

    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private RemoteDebugController getRemoteDebugController() {
        return BriaGraph.INSTANCE.getRemoteDebugController();
    }

    private XmppSyncUiHelper getMessageSync() {
        return BriaGraph.INSTANCE.getXmppSyncUiHelper();
    }

    private CallLogRemoteStorage getCallLogSync() {
        return BriaGraph.INSTANCE.getRemoteCallLogStorage();
    }

    /**
     * Subscription to the merged message-sync and call-log-sync state streams, disposed in
     * onDestroy.
     */
    private Disposable syncDisposable;
    private Disposable mDevModeDisposable;


    @Override
    @SuppressLint("RxSubscribeOnError")
    @MainThread
    public void onCreate() {
        super.onCreate();
        // Allocated before the subscriptions below, because any emission they deliver calls
        // refreshSettingsItemList, which clears and fills this list.
        mItemList = new LinkedList<>();
        getSettings().attachWeakObserver(this, mObservedSettings);
        getSsmController().getObservable().attachWeakObserver(this);
        // Any state emission from either sync source rebuilds the list so the Accounts sync badge
        // stays current; there is no observeOn, so the rebuild runs on the emitting thread, which
        // is why the list is locked. The empty error handler keeps RxJava from passing errors to
        // its global handler.
        syncDisposable = Observable.merge(getMessageSync().getMergedState(), getCallLogSync().getState())
                .subscribe(connected -> refreshSettingsItemList(),
                        e -> { /* sync errors are ignored */ });
        // Dev-mode changes are observed off the main thread but delivered on it, so the rebuild
        // runs on the main thread.
        mDevModeDisposable = ClientConfig.get().getDevModeObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devModeEnabled-> refreshSettingsItemList());
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Releases every registration made in onCreate before the base class tears down.
        dispose(mDevModeDisposable);
        getSsmController().getObservable().detachObserver(this);
        getSettings().detachObserver(this);
        syncDisposable.dispose();
        super.onDestroy();
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        // Builds the list when a view subscribes, so it receives a populated list and an
        // ITEM_LIST_CHANGED event right away.
        super.onSubscribe();
        refreshSettingsItemList();
    }

    public ISimpleDataProvider<IconizedListItem> getSettingsItemListDataProvider() {
        return mItemDataProvider;
    }

    /**
     * Computes the visible entries before taking the lock, rebuilds the list under it, and fires
     * the change event only after the lock is released.
     */
    private void refreshSettingsItemList() {
        List<ESettingsListItem> visibleItems = getVisibleItems();

        synchronized (mItemListSyncObj) {
            mItemList.clear();
            for (ESettingsListItem item : visibleItems) {
                String title = LocalString.getBrandedString(getContext(), getString(item.getStringId()));
                // With subscription licensing on, the Premium entry keeps its icon but is titled
                // as a subscription.
                if (item == ESettingsListItem.Premium && getBillingCtrl().isSubscriptionLicensingEnabled())
                    title = LocalString.getBrandedString(getContext(), getString(R.string.tSubscription));

                // The web entry takes its title straight from the WebName setting, without
                // branding.
                if (item == ESettingsListItem.ExtraItem) {
                    title = getSettings().getStr(ESetting.WebName);
                }

                IconizedListItem.BadgeInfo badge = getBadge(item);
                IconizedListItem builder = new IconizedListItem(item, title, item.getIconId(), badge);
                mItemList.add(builder);
            }

            if ( getSettings().getBool(ESetting.FeatureCustomWebTabs)) {
                List<CustomWebTab> tabs = getSettings().getList(ESetting.CustomWebTabs, CustomWebTab.class);
                if (tabs != null) {
                    // Orders tabs by ascending index so that later insertions land after earlier
                    // ones.
                    Collections.sort(tabs, (a,b)-> a.index-b.index <=0?-1:1);
                    // Only the first three tabs after sorting are considered, and disabled ones
                    // still use up a slot. For example, with indices 0, 2, 5 and 7 where index 2
                    // is disabled, only the tabs at 0 and 5 are added.
                    for (CustomWebTab t :  ListUtils.take(tabs, 3)) {
                        if (!t.enabled)
                            continue;
                        // A tab with no icon name gets the default icon; otherwise the name is
                        // resolved as a drawable in the app package, and Resources.getIdentifier
                        // yields 0 when no such drawable exists.
                        int icon = TextUtils.isEmpty(t.icon) ? R.drawable.more_about
                         : getContext().getResources().getIdentifier(t.icon, "drawable", getContext().getPackageName());
                        // Clamps the tab's position to the current list bounds. With 5 items,
                        // index 9 inserts at 5 (the end) and index -2 inserts at 0.
                        int index = Math.min(Math.max(0,t.index), mItemList.size());
                        IconizedListItem builder = new IconizedListItem(t, t.title, icon, null);
                        mItemList.add(index, builder);
                    }
                }
            }
        }

        // Notifies subscribers after the lock is released, so a listener can read the provider
        // without waiting on it.
        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }

    /**
     * Order of the checks below is the menu order: the web entry first, the fixed screens next,
     * then feature-dependent entries, About always, and Developer last. A GUI element missing from
     * the visibility map gives null, which is not Hidden, so that entry shows.
     */
    private List<ESettingsListItem> getVisibleItems() {
        Map<EGuiElement, EGuiVisibility> guiVisibilities = ClientConfig.get().getGuiVisibilities();
        List<ESettingsListItem> result = new ArrayList<>();

        if ( getSettings().getBool(ESetting.FeatureShowWebTab)
         && !TextUtils.isEmpty(getSettings().getStr(ESetting.WebUrl)))
            result.add(ESettingsListItem.ExtraItem);

        if (guiVisibilities.get(EGuiElement.Accounts) != EGuiVisibility.Hidden)
            result.add(ESettingsListItem.Accounts);
        if (guiVisibilities.get(EGuiElement.UserPrefsScreen) != EGuiVisibility.Hidden)
            result.add(ESettingsListItem.Preferences);
        if (guiVisibilities.get(EGuiElement.AdvancedSettingsGlobalScreen) != EGuiVisibility.Hidden)
            result.add(ESettingsListItem.Advanced);

        if (getCollaborationController().isCollabAvailable())
            result.add(ESettingsListItem.CollabSettings);

        if (BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled())
            result.add(ESettingsListItem.Broadworks);

        EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType(getContext());
        // Only free and store-licensed builds can show Premium; any other license type adds
        // nothing here.
        switch (baseLicenseType) {
            case eFree:
                // Fall through on purpose

            case eAndroidMarket:
                // Needs billing to be available, and either debug mode, which overrides a Hidden
                // PremiumFeatures visibility, or a visible PremiumFeatures element.
                if ( BillingUtils.isBillingAvailable()
                    && (ClientConfig.get().isDebugMode() || guiVisibilities.get(EGuiElement.PremiumFeatures) != EGuiVisibility.Hidden))
                    result.add(SettingsScreenPresenter.ESettingsListItem.Premium);
                break;
        }
        // The four call-management entries are added together under one feature flag.
        if ( getSettings().getBool(ESetting.FeatureRogersCallManagement)) {
            result.add(SettingsScreenPresenter.ESettingsListItem.Dnd);
            result.add(SettingsScreenPresenter.ESettingsListItem.Fwd);
            result.add(SettingsScreenPresenter.ESettingsListItem.Rmn);
            result.add(SettingsScreenPresenter.ESettingsListItem.Blocked);
        }
        if ( getSettings().getBool(ESetting.FeatureRogersE911Address))
            result.add(SettingsScreenPresenter.ESettingsListItem.E911);

        // Help needs all three: the help screen not hidden by feature, Help not hidden by
        // branding, and web help enabled.
        if ( !getSettings().getBool(ESetting.FeatureHideHelpScreen) && guiVisibilities.get(EGuiElement.Help) != EGuiVisibility.Hidden
          && getSettings().getBool(ESetting.FeatureWebHelp))
            result.add(ESettingsListItem.Help);

        if (getSettings().getBool(ESetting.FeatureWifiOnlyRegistration))
            result.add(ESettingsListItem.UpdateEmergencyAddress);

        // Helpdesk button
        if(getRemoteDebugController().remoteDebugEnabled())
            result.add(ESettingsListItem.HelpDesk);

        // About is the only entry added unconditionally, so the list is never empty.
        result.add(ESettingsListItem.About);

        if ( getSettings().getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu) )
            result.add(ESettingsListItem.Logout);

        // Announcements needs both simplified service messages to be enabled and an announcement
        // to be available.
        if(getSsmController().areSimplifiedServiceMessagesEnabled() && getSsmController().isAnnouncementAvailable()){
            result.add(ESettingsListItem.Announcements);
        }

        if ( ClientConfig.get().isDebugMode() )
            result.add(ESettingsListItem.Developer);

        return result;
    }

    /**
     * Badge shows:
     * - sync indicator when a remote sync connection for the accounts is failing;
     * - short forwarding label when Call Forwarding is enabled;
     * - "!" for an unread announcement
     *
     * @param item the menu item
     * @return the badge for the menu item or null if no badge is displayed
     */
    private IconizedListItem.BadgeInfo getBadge(ESettingsListItem item){
        // Only Accounts, Preferences and Announcements can get a badge; every other entry returns
        // null.
        IconizedListItem.BadgeInfo badge = null;

        if (item == ESettingsListItem.Accounts) {
            // The sync indicator is considered only when at least one account exists and remote
            // sync is on.
            boolean showRed = !BriaGraph.INSTANCE.getAccounts().getAccounts().isEmpty()
            && getSettings().getBool(ESetting.FeatureRemoteSync);

            if(showRed){
                // A failing message-sync connection decides first; call-log sync is checked only
                // when messaging is fine and call-history sync is enabled, and then any state
                // other than Connected counts as failing.
                showRed = getMessageSync().anyConnectionFailing(getAccounts());
                if(!showRed && getSettings().getBool(ESetting.UseCallHistoryStrettoSync))
                    showRed =  getCallLogSync().getCurrentState() != ERemoteSyncState.Connected;

                if (showRed)
                     badge = new IconizedListItem.BadgeInfo(R.drawable.ic_tab_im_sync_indicator, null);
            }
        } else if (item == ESettingsListItem.Preferences) {
            if(getSettings().getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(getSettings().getStr(ESetting.ForwardToNumber))){
                // Needs forwarding on and a non-empty target number; this badge passes -1 for the
                // icon and a short text label.
                badge = new IconizedListItem.BadgeInfo(-1, getString(R.string.tForwardCallsShort));
            }
        } else if (item ==ESettingsListItem.Announcements && !getSsmController().isAnnouncementRead()){
            // An unread announcement badge is a "!" text label with -1 for the icon.
            badge = new IconizedListItem.BadgeInfo(-1, "!");
        }
        return badge;
    }

    /** The first badge that the list shows, for the Settings tab; null when it shows none. */
    public IconizedListItem.BadgeInfo getTabBadge() {
        // Rebuilds the visible entries rather than reading mItemList, so the result follows menu
        // order: an Accounts sync indicator wins over the Preferences forwarding label.
        for (ESettingsListItem item : getVisibleItems()) {
            IconizedListItem.BadgeInfo badge = getBadge(item);
            if (badge != null)
                return badge;
        }
        return null;
    }

    public String getExtraItemUrl() {
        String url = getSettings().getStr(ESetting.WebUrl);
        // String.replace swaps every literal "loginusername" in the URL for the provisioning
        // username before branding is applied.
        url = url.replace("loginusername", getSettings().getStr(ESetting.ProvisioningUsername));
        return LocalString.getBrandedString(getContext(), url);
    }

    public String getExtraItemName() {
        return getSettings().getStr(ESetting.WebName);
    }

    public String getSsmLink(){
        return getSsmController().getCurrentAnnouncementLink();
    }

    public boolean showLogoutWarning() {
        // A logout warning is wanted whenever at least one call exists.
        return getPhoneCtrl().getCallCount() > 0;
    }

    public void logout() {
        // Logout does nothing unless provisioning is enabled.
        if (!getSettings().getBool(ESetting.FeatureProvisioning))
            return;

        if (getSettings().getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            // Clears the stored provisioning password in a committed transaction before logging
            // out, when that feature asks for it.
            Settings.Transaction t = getSettings().startTransaction();
            t.set(ESetting.ProvisioningPassword, "");
            t.commitUpdates();
        }
        getProvisioning().logOut();
    }

    @Override
    public void onSettingsChanged(Set<ESetting> set) {
        // The set can hold several changed settings, and any one of the observed three is enough
        // to rebuild.
        if (set.contains(ESetting.GuiVisibilities)
                || set.contains(ESetting.ForwardCalls)
                || set.contains(ESetting.ForwardToNumber)) {
            refreshSettingsItemList();
        }
    }

    @Override
    public void onSsmUpdate(SsmUpdate update) {
        // Only updates whose SSM id is 0 rebuild the list; updates with any other id are ignored.
        if(update.getSsmId() == 0)
            refreshSettingsItemList();
    }

    public String getUpdateEmergencyAddressUrl() {
        // Returns the configured emergency-address URL after branding substitution.
        return LocalString.getBrandedString(getContext(), getSettings().getStr(ESetting.UpdateEmergencyAddressUrl));
    }
}
