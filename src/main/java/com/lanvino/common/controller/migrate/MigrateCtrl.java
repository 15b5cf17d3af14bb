/*
 * Coordinates moving settings and contacts between this app and other installed apps from the
 * EMigrateApp list. It works out the usable source apps once, decides whether an import should be
 * offered, and starts imports and serves export requests. migrateImport opens a settings
 * transaction and takes a snapshot of a Solo user's hardwired account before it hands the
 * transaction and mImportStateObserver to MigrateImport. When the import reaches a final state,
 * that observer commits or rolls back the transaction, re-creates a lost hardwired account after a
 * success, and forwards each state to the IObservers registered through getObservable.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MigrateCtrl {

    private static final String LOG_TAG = "MigrateCtrl";

    @NonNull private final Context mContext;
    private final Settings mSettings;
    private final IAccounts mAccounts;
    /**
     * Holds the outside listeners that fireOnImportStateChanged notifies.
     */
    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * This is null until the first getInstalledApps call, and after that it is never rebuilt. Apps
     * installed or removed later are not noticed by this instance.
     */
    private ArrayList<EMigrateApp> mInstalledApps;
    /**
     * Each migrateImport call replaces this. A non-null value is how isImportInProgress tells that
     * an import started during the life of this instance.
     */
    private MigrateImport mMigrateImport = null;
    /**
     * Opened in migrateImport, and only the observer below ends it.
     */
    private Settings.Transaction mImportSettingsTransaction;
    /**
     * A snapshot taken before the import starts, so that reAddHardwiredAccount can tell whether
     * the import removed that account.
     */
    private Account mHardwiredAccount;
    private MigrateExport mMigrateExport;
    /**
     * This observer relies on mImportSettingsTransaction and mHardwiredAccount having been set by
     * migrateImport before the import sends any state.
     */
    private MigrateImport.IMigrateImportStateObserver mImportStateObserver = new MigrateImport.IMigrateImportStateObserver() {
        @Override
        public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
            Log.d(LOG_TAG, "onImportStateChanged - " + state);
            // Non-final states leave the transaction open and are only passed on to the observers.
            if (state.isFinalState()) {
                if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
                    // The commit runs first, so the imported settings are in effect before the
                    // account check and the IM setup read them.
                    mImportSettingsTransaction.commitUpdates();

                    // The import may drop the hardwired account of a Solo user; recreate it if it was lost.
                    reAddHardwiredAccount();

                    // Prepare the IM data for the imported conversations of the current owner.
                    BriaGraph.INSTANCE.getImData().setupConvert(mContext, Settings.get(mContext).getOwner());
                }
                else {
                    // Any final state other than ImportSuccess discards every change made through
                    // the transaction.
                    mImportSettingsTransaction.rollbackUpdates();
                }
            }
            // This is reached for every state, final or not, after the transaction has been
            // handled.
            fireOnImportStateChanged(state);
        }
    };

    public interface IObserver {
        void onImportStateChanged(MigrateImport.EMigrateImportState state);
    }

    public MigrateCtrl(@NonNull Context aContext, Settings aSettings, IAccounts aAccounts) {
        mContext = aContext;
        mSettings = aSettings;
        mAccounts = aAccounts;
    }

    /**
     * Walks the EMigrateApp values in declaration order and keeps each app that is installed,
     * meets the minimum version code and is not this app itself. Callers get the cached list
     * itself, so they all share the same mutable instance.
     */
    public List<EMigrateApp> getInstalledApps() {
        if (mInstalledApps == null) {
            mInstalledApps = new ArrayList<>();

            PackageManager pm = mContext.getPackageManager();
            String packageNameOfThisApp = mContext.getApplicationContext().getPackageName();

            for (EMigrateApp migrateApp : EMigrateApp.values()) {
                PackageInfo packageInfo = getPackageInfo(migrateApp.getPackageName(), pm);
                // An app that is not installed yields null here and is skipped.
                if (packageInfo == null) continue;
                if (!isValidVersionCode(pm, packageInfo)) continue;
                // This step drops the entry whose package name matches this app, so the app never
                // lists itself as a source.
                if (!checksOut(migrateApp, packageNameOfThisApp)) continue;

                mInstalledApps.add(migrateApp);
            }
        }
        return mInstalledApps;
    }

    /**
     * Returns null instead of throwing when the package is not installed. The flag value 0 asks
     * for no extra package details.
     */
    private PackageInfo getPackageInfo(String applPackageName, PackageManager pm) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(applPackageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return packageInfo;
    }

    private boolean checksOut(@NonNull final EMigrateApp migrateApp, @Nullable final String packageNameOfThisApp) {
        // TextUtils.equals treats two nulls as equal, so with a null name for this app only an
        // entry with a null package name would be excluded.
        return !TextUtils.equals(packageNameOfThisApp, migrateApp.getPackageName());
    }

    private boolean isValidVersionCode(@NonNull PackageManager pm, @NonNull PackageInfo packageInfo) {
        int versionCode;
        // On API 28 and later the long version code is read, and the cast to int keeps only its
        // lower 32 bits.
        if (Build.VERSION.SDK_INT >= 28) {
            versionCode = (int) packageInfo.getLongVersionCode();
        } else {
            versionCode = packageInfo.versionCode;
        }
        if (Utils.Build.isTabletBuild(mContext)) {
            return versionCode >= MigrateConst.RETAIL_VERSION_CODE_TABLET;
        } else {
            return versionCode >= MigrateConst.RETAIL_VERSION_CODE_SMARTPHONE;
        }
    }

    /**
     * Returns true only when import is enabled, no import decision has been made yet, at least one
     * source app exists and the provisioning rule allows it. It also has a side effect: when no
     * source app exists, it stores the decision as NOT_IMPORTED and marks the import completed.
     * Later calls then return false even if an app is installed afterwards.
     */
    public boolean isImportEligible() {

        List<EMigrateApp> installedApps = getInstalledApps();

        final boolean importEnabled = mSettings.getBool(ESetting.SettingsImportEnabled);
        final boolean inXFeature = mSettings.getBool(ESetting.FeatureX);
        EBriaXUserType brandingType = mSettings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class);

        boolean dialogNeverRespondedTo = mSettings.getEnum(ESetting.ImportDecision, EImportDecision.class) == EImportDecision.UNDECIDED;

        final boolean clientsExist = !installedApps.isEmpty();

        // with provisioning and X enabled, import is offered only to Managed or Solo users, except Solo users whose only source is Stretto
        final boolean provFeature = mSettings.getBool(ESetting.FeatureProvisioning);
        final boolean userIsManagedOrSolo = (brandingType == EBriaXUserType.Managed ||
            brandingType == EBriaXUserType.Solo);
        final boolean userIsSoloFromStretto = (brandingType == EBriaXUserType.Solo &&
            installedApps.size() == 1 &&
            installedApps.get(0) == EMigrateApp.BriaStretto );
        // If either provisioning or FeatureX is off, the import is allowed. With both on, the user
        // must be Managed or Solo. A Solo user is still refused when exactly one source exists and
        // it is the one named above; a Solo user with two sources, one of them that app, is
        // allowed.
        final boolean okToImport = (!provFeature || !inXFeature || (userIsManagedOrSolo && !userIsSoloFromStretto));

        final boolean result = importEnabled && dialogNeverRespondedTo && clientsExist && okToImport;

        // with no source to import from, the decision is stored so the import is not offered again
        if (!clientsExist) {
            mSettings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
            mSettings.set(ESetting.ImportCompleted, true);
        }

        Log.d(LOG_TAG, "importEnabled: " + importEnabled
                + ", dialogNeverRespondedTo: " + dialogNeverRespondedTo
                + ", otherClientsExist: " + clientsExist
                + ", okToImport: " + okToImport
                + ", result: " + result);

        return result;
    }

    /**
     * Returns true only when a decision has been recorded, the import is not marked completed and
     * migrateImport was called on this instance. A new instance, for example after the app
     * restarts, reports false even if ImportCompleted was never set.
     */
    public boolean isImportInProgress() {
        boolean dialogRespondedTo = mSettings.getEnum(ESetting.ImportDecision, EImportDecision.class) != EImportDecision.UNDECIDED;
        boolean importWasInThisSession = ( mMigrateImport != null );
        boolean importEndConfirmed = mSettings.getBool(ESetting.ImportCompleted);
        final boolean result = dialogRespondedTo && !importEndConfirmed && importWasInThisSession;
        Log.d(LOG_TAG, "dialogRespondedTo: " + dialogRespondedTo
            + ", importEndConfirmed: " + importEndConfirmed
            + ", importWasInThisSession: " + importWasInThisSession
            + ", result: " + result);

        return result;
    }

    public void migrateExport(Intent intent) {

        if (!mSettings.getBool(ESetting.SettingsExportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - settings export not enabled");
            return;
        }

        // Created on the first enabled request and reused for every later one.
        if (mMigrateExport == null) {
            mMigrateExport = new MigrateExport(mContext);
        }
        mMigrateExport.handleRequest(mSettings, intent, mAccounts);
    }

    /** Import settings and contacts */
    public void migrateImport(EMigrateApp migrateApp) {
        // With no blocks given, both Settings and Contacts are imported.
        migrateImport(migrateApp, MigrateImport.EImportBlock.Settings, MigrateImport.EImportBlock.Contacts);
    }

    /** Import the specified blocks */
    public void migrateImport(EMigrateApp migrateApp, MigrateImport.EImportBlock... importWhat) {

        // When disabled, it returns before creating any import, transaction or snapshot, so the
        // state from any earlier import is left unchanged.
        if (!mSettings.getBool(ESetting.SettingsImportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - import not enabled");
            return;
        }

        // A second call replaces the import, the transaction and the snapshot, and the observer
        // then acts on the newest transaction.
        mMigrateImport = new MigrateImport(mContext);
        mImportSettingsTransaction = mSettings.startTransaction();
        // The transaction and the snapshot must be in place before sendRequest runs, because the
        // observer may read them as soon as the import reports a state.
        mHardwiredAccount = getHardwiredAccountForSolo();
        mMigrateImport.sendRequest(migrateApp, mImportSettingsTransaction, mImportStateObserver, importWhat);
    }

    /**
     * Public, so a state can also be pushed to the observers directly, without going through the
     * import observer.
     */
    public void fireOnImportStateChanged(final MigrateImport.EMigrateImportState state) {
        notifyObserver(observer -> observer.onImportStateChanged(state));
    }

    /** @return
     *  the hardwired account of a Solo user if there is exactly one, otherwise null
     */
    @Nullable
    public Account getHardwiredAccountForSolo() {
        // Returns the account only for a Solo user who has exactly one account with Hardwired set.
        // No such account, or two or more of them, gives null.
        EBriaXUserType type = mSettings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class);
        if (type == EBriaXUserType.Solo) {
            List<Account> accounts = mAccounts.getAccounts(account -> account.getBool(EAccountSetting.Hardwired));
            if (accounts.size() == 1) {
                return accounts.get(0);
            }
        }
        return null;
    }

    private void reAddHardwiredAccount() {
        // This acts only if a hardwired account existed before the import and the lookup now finds
        // none. That lookup also returns null when two or more hardwired accounts exist.
        if (mHardwiredAccount != null && getHardwiredAccountForSolo() == null) {
            // the hardwired account was lost during the import
            AccountTemplate bakedTemplate = mSettings.getAccountTemplatesProvider().getProvisionedTemplate(EAccountType.Xmpp);
            // Only an Xmpp account is re-created, and only when a provisioned Xmpp template
            // exists. The saved account's values are copied into that template, and a new account
            // is built from the result.
            if ((mHardwiredAccount.getType() == EAccountType.Xmpp) && (null != bakedTemplate)) {
                mAccounts.createAccount(mHardwiredAccount.getData().copyValuesToTemplate(bakedTemplate));
            }
        }
    }

    private void notifyObserver(INotificationAction<IObserver> aAction) {
        mObservers.notifyObservers(aAction);
    }

    /**
     * Returns the same delegate that notifyObserver uses, so observers registered here receive
     * every forwarded import state.
     */
    public IObservable<IObserver> getObservable() {
        return mObservers;
    }
}
