/*
 * Imports settings and contacts from another installed app over a session of intents and replies.
 * sendRequest sends a discover request to the remote app's service through a PendingIntent,
 * passing a Messenger, and the remote app answers through that Messenger to MessengerHandler. Each
 * accepted reply cancels the pending timeout, advances mImportState and calls sendNextRequest,
 * which takes the next queued block, or ends the session and reports ImportSuccess once the queue
 * is empty. Every request carries mImportSessionId, and all requests after discover also carry the
 * session key from the discover reply. Replies with another session ID, or arriving in a final
 * state, are ignored.
 */
package com.lanvino.common.controller.migrate;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeHelper;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jsoup.internal.StringUtil;

public class MigrateImport {
    public static final String TAG = "MigrateImport";

    /**
     * The order of the blocks in the array given to sendRequest sets the order in which they are
     * requested.
     */
    public enum EImportBlock {
        Settings,
        Contacts;
    }

    /**
     * The flag passed to each constant marks the four terminal states. Once one is reached,
     * MessengerHandler drops every later message, including a late timeout.
     */
    public enum EMigrateImportState {
        DiscoverRequestSent(false),
        DiscoverResponseReceived(false),
        GetSettingsRequestSent(false),
        GetSettingsResponseReceived(false),
        GetSettingsResponseProcessed(false),
        GetContactsRequestSent(false),
        GetContactsResponseReceived(false),
        GetContactsResponseProcessed(false),
        RequestTimeout(true),
        RequestDenied(true),
        LoginRequired(true),
        ImportSuccess(true);

        private boolean mFinalState;

        private EMigrateImportState(boolean finalState) {
            mFinalState = finalState;
        }

        public boolean isFinalState() {
            return mFinalState;
        }
    }

    /**
     * Called synchronously from setImportState, so it runs on the thread that called sendRequest
     * or on the handler's looper thread.
     */
    public interface IMigrateImportStateObserver {
        void onImportStateChanged(EMigrateImportState state);
    }

    /**
     * Held weakly so a pending import does not keep the context alive; get() is called again for
     * every send.
     */
    private WeakReference<Context> mContextRef;
    /**
     * The handler uses the looper of the thread that builds this object. The messenger wrapping it
     * is put in every request so the remote app can reply.
     */
    private Handler mHandler = new MessengerHandler();
    private Messenger mMessenger = new Messenger(mHandler);
    /**
     * Created once in sendRequest and reused for every later request; each send passes a new
     * fill-in intent with that request's extras.
     */
    PendingIntent mPendingIntent;
    /**
     * Blocks still to request; sendNextRequest removes from the front.
     */
    private ArrayList<EImportBlock> mImportBlocks;
    /**
     * Set only by an accepted discover reply. Its session key is read by every later request, so
     * those are sent only after discover succeeds.
     */
    private MigrateUtil.DiscoverResponse mDiscoverResponse;
    private EMigrateApp mImportApp;
    /**
     * Replaced on each sendRequest, so replies and timeouts from an earlier session fail the ID
     * check in handleMessage.
     */
    private String mImportSessionId;
    /**
     * Null until the first sendRequest; the handler rejects all messages while it is null.
     */
    private EMigrateImportState mImportState;
    private IMigrateImportStateObserver mObserver;
    /**
     * Remote service class name, chosen from the remote app's version code.
     */
    private String mServicePath;
    private ISettings<ESetting> mSettings;
    /**
     * This app's own package name; it decides how many settings are requested.
     */
    private final String mPackageName;

    public MigrateImport(Context context) {
        mContextRef = new WeakReference<>(context);
        mPackageName = context.getApplicationContext().getPackageName();
    }

    // Call this method to start importing.
    public void sendRequest(EMigrateApp importApp, ISettings<ESetting> settings, IMigrateImportStateObserver observer, EImportBlock[] importBlocks) {
        // A null array returns before any state changes, so the observer is never called. An empty
        // array still sends discover, and the first sendNextRequest then goes straight to end
        // session and ImportSuccess.
        if (importBlocks == null) {
            return;
        }

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // support remove(0).
        mImportBlocks = new ArrayList<>(importBlocks.length);
        mImportBlocks.addAll(Arrays.asList(importBlocks));
        mImportApp = importApp;

        // The remote app's installed version code selects which service path to target.
        int remoteVersionCode = MigrateUtil.getVersionNumber(mContextRef.get().getPackageManager(), mImportApp.getPackageName());
        mServicePath = mImportApp.getServicePath(remoteVersionCode);

        mSettings = settings;
        mObserver = observer;

        Intent pendingIntent = new Intent();
        pendingIntent.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        // From API 26 a foreground-service PendingIntent is used. Otherwise a plain service one is
        // used, in both cases with request code 0 and no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPendingIntent = PendingIntent.getForegroundService(mContextRef.get(), 0, pendingIntent, 0);
        } else {
            mPendingIntent = PendingIntent.getService(mContextRef.get(), 0, pendingIntent, 0);
        }

        // The same Intent object is reused for the discover request. Its action and extras are
        // added after the PendingIntent exists, so they reach the service only as the fill-in
        // passed to send.
        Intent requestIntent = pendingIntent;
        requestIntent.setAction("migrate");
        requestIntent.putExtra("request", "request_discover");
        requestIntent.putExtra("migrate_messenger", mMessenger);
        mImportSessionId = MigrateUtil.generateSessionId();
        requestIntent.putExtra("migrate_session_id", mImportSessionId);
        Log.d(TAG, "Sending request with: " + requestIntent + ", extras: " + requestIntent.getExtras());
        // A cancelled PendingIntent is only logged. The state still becomes DiscoverRequestSent,
        // so the timeout fires 30 s later and the session ends in RequestTimeout.
        try {
            mPendingIntent.send(mContextRef.get(), 0, requestIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendRequest - exception while sending pending intent: ", e);
        }
        setImportState(EMigrateImportState.DiscoverRequestSent);
        setupTimeout();
    }

    private void setupTimeout() {
        // The timeout travels as an ordinary message with what 7 and the current session ID, so it
        // passes the same session check as real replies. A stale timeout from an earlier session
        // is therefore ignored.
        Message message = Message.obtain();
        message.what = 7;
        Bundle data = new Bundle(1);
        data.putString("response_session_id", mImportSessionId);
        message.setData(data);
        // 30000 ms is 30 s per request; each accepted reply removes it with removeMessages(7)
        // before the next request arms a new one.
        mHandler.sendMessageDelayed(message, 30000L);
    }

    private void setImportState(EMigrateImportState importState) {
        mImportState = importState;
        if (mObserver != null) {
            mObserver.onImportStateChanged(mImportState);
        }
    }

    /**
     * Example with [Settings, Contacts]: the discover reply triggers the settings request, the
     * settings reply triggers the contacts request, and the contacts reply finds the queue empty.
     * That last step sends end session and reports ImportSuccess; no timeout is armed for end
     * session.
     */
    private void sendNextRequest() {
        if (mImportBlocks.isEmpty()) {
            sendEndSessionRequest();
            setImportState(EMigrateImportState.ImportSuccess);
        } else {
            EImportBlock nextBlock = mImportBlocks.remove(0);
            switch (nextBlock) {
                case Settings:
                    sendGetSettingsRequest();
                    // The state is set after the send so the reply check in handleMessage matches
                    // GetSettingsRequestSent.
                    setImportState(EMigrateImportState.GetSettingsRequestSent);
                    break;
                case Contacts:
                    sendGetContactsRequest();
                    setImportState(EMigrateImportState.GetContactsRequestSent);
                    break;
            }
            // Each new block request gets a fresh 30 s timeout.
            setupTimeout();
        }
    }

    /**
     * Builds a fresh explicit intent for the settings request and lists the names of the settings
     * it wants.
     */
    private void sendGetSettingsRequest() {
        Intent requestIntent = new Intent();
        requestIntent.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        requestIntent.setAction("migrate");
        requestIntent.putExtra("request", "request_get_settngs");
        requestIntent.putExtra("migrate_messenger", mMessenger);
        requestIntent.putExtra("migrate_session_id", mImportSessionId);
        requestIntent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        // If this app's package name is blank, only USER_SETTINGS is requested.
        boolean blank = StringUtil.isBlank(mPackageName);
        if (blank) {
            Log.e(TAG, "The package name of the importing application could not have been obtained." +
                    " Importing the smallest set of settings.");
        }
        String[] analyzeValues;
        // For that package, USER_SETTINGS and GENERIC_USER_SETTINGS are joined. For example, with
        // 3 and 2 entries, indices 0–2 come from the first array and 3–4 from the second at i − 3.
        if (!blank && mPackageName.equals("com.rendator.bria")) {
            analyzeValues = new String[MigrateConst.USER_SETTINGS.length + MigrateConst.GENERIC_USER_SETTINGS.length];
            for (int i = 0; i < MigrateConst.USER_SETTINGS.length; i++) {
                analyzeValues[i] = MigrateConst.USER_SETTINGS[i].name();
            }
            for (int i = MigrateConst.USER_SETTINGS.length, l = i + MigrateConst.GENERIC_USER_SETTINGS.length; i < l; i++) {
                analyzeValues[i] = MigrateConst.GENERIC_USER_SETTINGS[i - MigrateConst.USER_SETTINGS.length].name();
            }
        } else {
            analyzeValues = new String[MigrateConst.USER_SETTINGS.length];
            for (int i = 0; i < MigrateConst.USER_SETTINGS.length; i++) {
                analyzeValues[i] = MigrateConst.USER_SETTINGS[i].name();
            }
        }
        // Sent as constant names; importSettings maps returned names back with ESetting.valueOf.
        requestIntent.putExtra("migrate_settings", analyzeValues);
        try {
            mPendingIntent.send(mContextRef.get(), 0, requestIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetSettingsRequest - exception while sending pending intent: ", e);
        }
    }

    /**
     * Same session extras as the settings request but with no settings list; the reply arrives as
     * what 5.
     */
    private void sendGetContactsRequest() {
        Intent requestIntent = new Intent();
        requestIntent.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        requestIntent.setAction("migrate");
        requestIntent.putExtra("request", "request_get_contacts");
        requestIntent.putExtra("migrate_messenger", mMessenger);
        requestIntent.putExtra("migrate_session_id", mImportSessionId);
        requestIntent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);
        try {
            mPendingIntent.send(mContextRef.get(), 0, requestIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: ", e);
        }
    }

    /**
     * Sent last. Its reply is not awaited, because the state is set to ImportSuccess right after.
     */
    private void sendEndSessionRequest() {
        Intent requestIntent = new Intent();
        requestIntent.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        requestIntent.setAction("migrate");
        requestIntent.putExtra("request", "request_end_session");
        requestIntent.putExtra("migrate_messenger", mMessenger);
        requestIntent.putExtra("migrate_session_id", mImportSessionId);
        requestIntent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);
        try {
            mPendingIntent.send(mContextRef.get(), 0, requestIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendEndSessionRequest - exception while sending pending intent: ", e);
        }
    }

    @SuppressLint("HandlerLeak")
    private class MessengerHandler extends Handler {
        @Override
        public void handleMessage(@NotNull Message message) {
            // Messages arriving before any session or after a final state are dropped, so a reply
            // after a timeout cannot restart the flow.
            if (mImportState == null || mImportState.isFinalState()) {
                Log.e(TAG, "handleMessage - Can not handle message in sate: " + mImportState);
                return;
            }
            Bundle messageData = message.getData();
            // A class loader is needed to unmarshal the app's own Parcelable types from the
            // Bundle.
            messageData.setClassLoader(MigrateUtil.DiscoverResponse.class.getClassLoader());
            String sessionId = messageData.getString("response_session_id");
            if (mImportSessionId == null || !mImportSessionId.equals(sessionId)) {
                Log.e(TAG, "handleMessage - Invalid response session ID");
                return;
            }
            switch (message.what) {
                case 1:
                    // A discover reply is accepted only while DiscoverRequestSent, so duplicate
                    // discover replies are ignored.
                    if (mImportState != EMigrateImportState.DiscoverRequestSent) {
                        Log.e(TAG, "handleMessage - Discover response received in invalid state: " + mImportState);
                        return;
                    }
                    MigrateUtil.DiscoverResponse discoverResponse = (MigrateUtil.DiscoverResponse) messageData.getParcelable("response_data");
                    if (discoverResponse == null) {
                        Log.e(TAG, "handleMessage - Invalid discover response");
                        return;
                    }
                    // The timeout is cancelled before sendNextRequest arms the one for the next
                    // request.
                    mHandler.removeMessages(7);
                    setImportState(EMigrateImportState.DiscoverResponseReceived);
                    mDiscoverResponse = discoverResponse;
                    sendNextRequest();
                    break;
                case 2:
                    // The settings reply is accepted only while the settings request is
                    // outstanding.
                    if (mImportState != EMigrateImportState.GetSettingsRequestSent) {
                        Log.e(TAG, "handleMessage - Get settings response received in invalid state: " + mImportState);
                        return;
                    }
                    mHandler.removeMessages(7);
                    setImportState(EMigrateImportState.GetSettingsResponseReceived);
                    // Runs synchronously, so the observer sees Received, then Processed, then the
                    // next request's state.
                    importSettings(messageData);
                    setImportState(EMigrateImportState.GetSettingsResponseProcessed);
                    sendNextRequest();
                    break;
                // Login required ends the session at once; no end session request is sent.
                case 10:
                    mHandler.removeMessages(7);
                    setImportState(EMigrateImportState.LoginRequired);
                    break;
                case 7:
                    // Only states waiting for a reply turn a timeout into RequestTimeout; in any
                    // other non-final state it is just logged.
                    if (mImportState == EMigrateImportState.DiscoverRequestSent
                            || mImportState == EMigrateImportState.GetSettingsRequestSent
                            || mImportState == EMigrateImportState.GetContactsRequestSent) {
                        Log.e(TAG, "handleMessage - Request timed out in state: " + mImportState);
                        setImportState(EMigrateImportState.RequestTimeout);
                    } else {
                        Log.e(TAG, "handleMessage - Timeout received in invalid state: " + mImportState);
                    }
                    break;
                // A denial is terminal and cancels the pending timeout.
                case 6:
                    mHandler.removeMessages(7);
                    setImportState(EMigrateImportState.RequestDenied);
                    break;
                case 5:
                    // Switches the class loader so the contact parcel type can be unmarshalled.
                    messageData.setClassLoader(ContactDbMigrationHelper.ContactDbParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetContactsRequestSent) {
                        Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                        return;
                    }
                    ContactDbMigrationHelper.ContactDbParcel parcel = (ContactDbMigrationHelper.ContactDbParcel) messageData.getParcelable("response_data");
                    if (parcel == null) {
                        Log.e(TAG, "handleMessage - Invalid get IM response");
                        return;
                    }
                    mHandler.removeMessages(7);
                    setImportState(EMigrateImportState.GetContactsResponseReceived);
                    // The contact data is written synchronously before the state moves to
                    // GetContactsResponseProcessed.
                    ContactDbMigrationHelper.migrateContactsWrite(parcel);
                    setImportState(EMigrateImportState.GetContactsResponseProcessed);
                    sendNextRequest();
                    break;
                default:
                    Log.e(TAG, "handleMessage - Unknown message: " + message.what);
                    break;
            }
        }
    }

    /**
     * Reads the list of settings from the reply and stores each usable value into mSettings.
     * Entries with no type, or whose value fails to deserialize, are logged and skipped, so one
     * bad entry does not stop the rest. A missing list returns before the default account values
     * are filled in.
     */
    private void importSettings(Bundle data) {
        data.setClassLoader(MigrateUtil.GetSettingsResponse.class.getClassLoader());
        ArrayList<MigrateUtil.GetSettingsResponse> settings = data.getParcelableArrayList("response_data");
        if (settings == null) {
            Log.e(TAG, "importSettings - Invalid get settings response");
            return;
        }
        for (MigrateUtil.GetSettingsResponse getSettingsResponse : settings) {
            if (getSettingsResponse.type == null) {
                Log.w(TAG, "importSettings - setting do not exist in remote app: " + getSettingsResponse.setting);
                continue;
            }
            // A fresh value object of the type named in the reply is created, then filled from the
            // serialized string.
            AbstractSettingValue value = SettingType.getType(getSettingsResponse.type).getInstance();
            try {
                value.deserialize(getSettingsResponse.value);
            } catch (Exception e) {
                Log.w(TAG, "importSettings - could not deserialize setting value for setting: " + getSettingsResponse.setting);
                Log.w(TAG, "importSettings - exception: " + e);
                continue;
            }
            // The remote setting name is mapped back to the local ESetting constant with the same
            // name.
            ESetting setting = ESetting.valueOf(getSettingsResponse.setting);
            mSettings.set(setting, value);
        }

        //after settings arrived, calculate those with the default values, especially account details
        SettingsUpgradeHelper.addMissingAccSettingDefaultValuesFromBranding(
                mSettings,
                BriaGraph.INSTANCE.getSettings().getAccountTemplatesProvider().getAccountTemplates()
        );
    }
}
