/*
 * Runs the app's main background service: it turns start-command intents into tasks, watches phone
 * and collaboration events, and decides when to bring up the call screen. Until the controllers
 * announce themselves through ControllerObservable, start tasks wait in a queue. The subscription
 * then replays them on the main thread, attaches the phone and collaboration listeners and sets
 * mControllerInitialized, which gates both command handling and showCallUi. Each listener callback
 * goes through showCallUi to shouldShowCall, whose verdict depends on settings, screen and lock
 * state, the call count and the phone state it last recorded. onDestroy undoes this setup and
 * clears the shared instance.
 */
package com.lanvino.voip.service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.notification.NotificationsHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

/**
 * Main service. It handles start commands and notification actions and brings up the call UI.
 */
public class BriaVoipService extends ControllersService
{
    private static final String TAG = "BriaVoipService";

    private NotificationsHandler mNotificationsHandler;

    /**
     * Holds start tasks that arrived before the controllers were ready, in arrival order; the
     * controller subscription runs each once and then empties the queue.
     */
    private Queue<Runnable> mPendingCommands = new ConcurrentLinkedQueue<>();

    /**
     * Set only inside the main-thread controller subscription and reset in onDestroy; while false,
     * commands are queued and no call UI is shown.
     */
    private boolean mControllerInitialized;

    /**
     * Last phone state recorded by shouldShowCall, with eCallEnded stored as eIdle, so the next
     * incoming or ringing state compares as a change.
     */
    private IPhoneCtrlEvents.EPhoneState mPreviousState;

    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Casts the instance registered through setInstance, which onCreate sets to this and onDestroy
     * clears; the cast fails if another ControllersService subclass is registered.
     */
    public static BriaVoipService get()
    {
        return (BriaVoipService) ControllersService.get();
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate(), pid = " + Process.myPid());
        EntryPointTracker.INSTANCE.track(TAG);

        mNotificationsHandler = BriaGraph.INSTANCE.getNotificationsHandler();
        mNotificationsHandler.createTemporaryStatus(this);

        // Publishes a state for this component id; the same id gets further states at the end of
        // onCreate and during onDestroy, and is cleared last.
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 1);

        super.onCreate();

        // Registered only after super.onCreate(), so get() returns this service from here until
        // onDestroy.
        setInstance(this);

        // Both this subscription and onStartCommand run on the main thread, so a task is either
        // queued before the flag flips and replayed here, or run directly afterwards, and never
        // both.
        Disposable controllerCreationDisposable = ControllerObservable.getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        controllersWereCreated -> {
                            mControllerInitialized = true;
                            BriaGraph.INSTANCE.getPhoneCtrl().getObservable().attachWeakObserver(mPhoneListener);
                            BriaGraph.INSTANCE.getCollaborationController().getObservable().attachWeakObserver(mCollabListener);
                            mNotificationsHandler.notifyServiceAvailable();
                            // The queue is cleared in doOnComplete, after every pending task has
                            // run, so none of them is dropped or run twice.
                            mDisposables.add(
                                    Observable.fromIterable(mPendingCommands)
                                            .doOnComplete(() -> mPendingCommands.clear())
                                            .forEach(Runnable::run));
                        },
                        error -> Log.e(TAG, "onCreate: Controllers failed to create", error));

        mDisposables.add(controllerCreationDisposable);

        Log.i(TAG, "Service created");

        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 3);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, (null == intent) ? "null" : intent.toURI());
        mNotificationsHandler.updateServiceNotification();

        // The task is built even for a null intent, which is what a sticky restart delivers; the
        // task then takes the empty-action path and does nothing.
        Runnable startCommandTask = getStartCommandTask(intent, flags);

        Preconditions.checkNotNull(startCommandTask, "Commands must not be null");
        if (!mControllerInitialized)
        {
            mPendingCommands.add(startCommandTask);
        }
        else
        {
            startCommandTask.run();
        }

        ISettings settings = BriaGraph.INSTANCE.getSettings();
        // A missing settings object defaults to asking for a restart; a sticky result also
        // requires that isGoodDynamicsBuild is false.
        boolean restartIsDesired = settings == null || settings.getBool(ESetting.RestartOnCrash);

        if (restartIsDesired && !Utils.Build.isGoodDynamicsBuild(this))
        {
            return Service.START_STICKY;
        }
        else
        {
            return Service.START_NOT_STICKY;
        }

    }


    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy(), pid = " + Process.myPid());
        super.onDestroy();
        // The destroy state is published first, and the final states after the try block, so they
        // are sent even when teardown throws.
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 4);

        try
        {
            // The null check covers the field being nulled on an earlier pass; disposing also ends
            // a controller subscription that has not fired yet.
            if (mDisposables != null && !mDisposables.isDisposed())
            {
                mDisposables.dispose();
                mDisposables = null;
            }
            // Listeners are detached before their fields are nulled, because detachObserver needs
            // the same references that were attached.
            BriaGraph.INSTANCE.getPhoneCtrl().getObservable().detachObserver(mPhoneListener);
            BriaGraph.INSTANCE.getCollaborationController().getObservable().detachObserver(mCollabListener);
            mPhoneListener = null;
            mCollabListener = null;

            mPendingCommands.clear();
            stopForeground(true);
            mControllerInitialized = false;
            setInstance(null);
        }
        catch (Exception e)
        {
            // Any teardown failure is passed to CrashInDebug, and the lifecycle states below are
            // still published.
            CrashInDebug.with(TAG, e);
        }

        Log.i(TAG, "Sending service death broadcast");
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 6);
        ComponentLifecycle.INSTANCE.clear(4194320);
    }

    /**
     * Returns a closure over the intent and flags instead of acting at once, so the same work can
     * be queued; extras and action are read only when it finally runs.
     */
    @NotNull
    private Runnable getStartCommandTask(Intent intent, int flags)
    {
        return () ->
        {
            String action;
            String source;
            Bundle extras = null;
            if (null != intent)
            {
                extras = intent.getExtras();
                // String.valueOf turns a null action into the text "null", which matches no case
                // and is not the call action, so such an intent is ignored.
                action = String.valueOf(intent.getAction());
                source = intent.getStringExtra("EXTRA_INTENT_SOURCE");
            }
            else
            {
                //setting empty string so that the next switch statement doesn't 
                //produce a null pointer exception
                action = "";
                source = null;
            }

            Log.d(TAG, "Start Command: intent = " + intent + "; flags = " + flags + "; source = " + source);

            switch (action)
            {
                // Notification actions are passed on with the whole intent, so the handler reads
                // its own extras.
                case "NOTIFICATION_MARK_AS_READ":
                case "NOTIFICATION_REPLY_ACTION":
                case "NOTIFICATION_MARK_AS_READ_CHATROOM":
                case "NOTIFICATION_REPLY_ACTION_CHATROOM":
                case "NOTIFICATION_SNOOZE":
                case "NOTIFICATION_ANSWER_CALL":
                case "NOTIFICATION_DECLINE_CALL":
                case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                case "NOTIFICATION_DISMISSED_MESSAGE":
                case "NOTIFICATION_DISMISSED_FILE_TRANSFER":
                case "NOTIFICATION_DISMISSED_CHAT_ROOM":
                case "ACTION_CALL_LOG_DISMISS":
                    mNotificationsHandler.handleActions(intent);
                    break;

                case "NOTIFICATION_DISMISSED_BRIA_API":
                case "NOTIFICATION_ACCEPT_API_ACCESS":
                case "NOTIFICATION_DECLINE_API_ACCESS":
                    BriaGraph.INSTANCE.getBriaApiNotifications().handleAction(intent);
                    break;

                // Dismissing this notification carries no data, so the intent is not passed on.
                case "NOTIFICATION_DISMISSED_PTT":
                    BriaGraph.INSTANCE.getPttConversations().notificationDismissed();
                    break;

                case "COMMAND_SHUT_DOWN":
                    Log.i(TAG, "getStartCommandTask: Shut down requested");
                    // Stopping the service leads to onDestroy, which detaches listeners and drops
                    // any still-queued tasks.
                    stopSelf();
                    break;

                case "migrate":
                    Log.d("MigrateImport", "Received migrate request");
                    BriaGraph.INSTANCE.getMigrateCtrl().migrateExport(intent);
                    break;

                default:
                {
                    // The call action depends on the package name; for a package "a.b" it is
                    // "a.b.action.CALL".
                    String ACTION_CALL = getPackageName() + ".action.CALL";
                    if (ACTION_CALL.equals(action))
                    {
                        // The activity gets the caller's extras, action and data so it sees the
                        // same request the service received.
                        Intent i = new Intent(this, MainActivity.class);
                        // A service has no task of its own to start the activity in.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (null != extras)
                        {
                            i.putExtras(extras);
                        }
                        i.setAction(ACTION_CALL);
                        i.setData(intent != null ? intent.getData() : null);

                        Log.d(TAG, "Starting activity: " + MainActivity.class);
                        startActivity(i);
                    }
                }
            }
        };
    }

    /**
     * Checks run in order, and the early returns before the heads-up test leave mPreviousState
     * unchanged. Example: state eIncomingVoipCall, previous eIdle, origin
     * "CALL_ACT_ORIGIN_STATE_CHANGED", one call gives a new ringing call and true; a repeat of the
     * same event then finds previous equal to state and returns false.
     */
    private boolean shouldShowCall(@NonNull String origin, CallData callData)
    {
        if (!mControllerInitialized)
        {
            return false;
        }
        if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.SuppressCallUI))
        {
            return false;
        }
        if (callData != null && callData.isSuppressCallUI())
        {
            return false;
        }

        // A collaboration connection without a conference call shows the UI at once, skipping the
        // call count and the stored state.
        if (BriaGraph.INSTANCE.getCollaborationController().hasVccsConnection() && !BriaGraph.INSTANCE.getCollaborationController().hasConferenceCall())
        {
            return true;
        }

        // isInteractive is used from API 23 on and isScreenOn before it; with no PowerManager the
        // screen counts as off, which rules out the heads-up case.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (pm != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                isScreenOn = pm.isInteractive();
            }
            else
            {
                isScreenOn = pm.isScreenOn();
            }
        }
        else
        {
            isScreenOn = false;
        }
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Counts as unlocked only with the screen on and no keyguard restriction; a missing
        // KeyguardManager counts as no restriction.
        boolean isDeviceUnlocked = (km == null || !km.inKeyguardRestrictedInputMode()) && isScreenOn;

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        EPhoneState state = BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState();

        // On an unlocked screen with heads-up notifications enabled (except on EMUI and MIUI), an incoming call is left to the notification
        if (state == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall
                && isDeviceUnlocked
                && (
                    // Earlier android versions
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            && BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsUseHeadsUp))
                    // Android 8 or higher
                    || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsUseHeadsUp)
                            && notificationManager != null
                            && notificationManager.getNotificationChannel("incoming_calls_channel_id_updated").getImportance() != NotificationManager.IMPORTANCE_NONE)
                        )

                && !Utils.System.isEMUI(BriaVoipService.this)
                && !Utils.System.isMIUI(BriaVoipService.this)
                && !"CALL_ACT_ORIGIN_FORCE_CALL_UI".equals(origin))
        {
            // Stores the incoming state, so a later state-changed event for the same call is not
            // new and does not open the screen; the force-call origin is excluded from this case.
            mPreviousState = state;
            return false;
        }

        boolean hasCalls = BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0;
        // "New" means the state differs from the stored one and is incoming or ringing.
        boolean isNewRingingCall = (state != mPreviousState) && (state == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall || state == IPhoneCtrlEvents.EPhoneState.eRinging);
        boolean notStateChangeOrigin = !"CALL_ACT_ORIGIN_STATE_CHANGED".equals(origin);
        boolean collabRequest = "COLLABORATION_CALL_ORIGIN".equals(origin);

        // A finished call is stored as idle, so the next ringing call counts as new.
        if (state == EPhoneState.eCallEnded || state == EPhoneState.eIdle)
        {
            mPreviousState = EPhoneState.eIdle;
        }
        else
        {
            mPreviousState = state;
        }

        // No active call always means false; otherwise any origin other than a state change shows
        // the UI, and a state change shows it only for a new ringing call.
        return hasCalls && (notStateChangeOrigin || isNewRingingCall || collabRequest);
    }

    public void showCallUi(@NonNull String origin, CallData callData)
    {
        if (!mControllerInitialized)
        {
            Log.e(TAG, "Cannot show call UI, controllers/observables not ready", new Exception("STACK"));
            return;
        }
        if (shouldShowCall(origin, callData))
        {
            Bundle extras = new Bundle();
            extras.putString("CALL_ACTIVITY_ORIGIN", origin);

            Intent intent = new Intent(this, CallActivity.class);
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings back a
            // CallActivity already in the task instead of adding another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("AVOID_WIZARD", true);
            intent.putExtras(extras);

            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already
            // exists, so the latest origin is the one delivered.
            PendingIntent pintent = PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The send is posted to the main looper and runs after the current callback returns,
            // so the log line below comes before the launch; a cancelled PendingIntent is only
            // logged.
            mainHandler.post(() ->
            {
                try
                {
                    pintent.send(this, -1, intent);
                }
                catch (PendingIntent.CanceledException e)
                {
                    Log.e(TAG, "showCallUi: Failed.", e);
                }
            });
            Log.i(TAG, "Starting call activity, origin is " + origin);
        }
        else
        {
            Log.w(TAG, "State is idle, not showing call activity.");
        }
    }

    /**
     * Reacts only when the collaboration connection comes up while a conference is monitored; its
     * origin string is not the collaboration origin, so it counts as a non-state-change request.
     */
    private ICollaborationObserver mCollabListener = new CollabObserverAdapter()
    {
        @Override
        public void onVccsConnectionChanged(boolean connected)
        {
            if (connected && BriaGraph.INSTANCE.getCollaborationController().getMonitoredConference() != null)
            {
                showCallUi("Collab connection state changed", null);
            }
        }
    };

    /**
     * Kept in a field so the same instance can be attached once the controllers exist and detached
     * in onDestroy.
     */
    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter()
    {
        @Override
        public void onPhoneStateChanged(EPhoneState state, CallData callData)
        {
            // Idle states never open the call screen, but other states still pass through
            // shouldShowCall, which records them.
            if (state != EPhoneState.eIdle)
            {
                showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED", callData);
            }
        }

        @Override
        public void onForceCallUi()
        {
            if (BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() != EPhoneState.eIdle)
            {
                // The force origin skips the heads-up case, so the screen opens even when a
                // notification would normally handle the call.
                showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI", null);
            }
        }

        @Override
        public void onIncomingCallUiNeeded()
        {
            if (BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() != EPhoneState.eIdle)
            {
                // This origin is not a state change, so it shows the UI whenever a call exists and
                // the earlier checks pass.
                showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED", null);
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
        Log.d(TAG, "BriaVoipService: onTaskRemoved (" + intent + ")");

        // From API 26 on, removing the task leaves calls and notifications as they are.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            return;
        }

        // Only a task started by ACTION_MAIN triggers hanging up every call and cancelling every
        // notification.
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction()))
        {
            if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0)
            {
                BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                stopForeground(true);
            }
            BriaGraph.INSTANCE.getNotificationManager().cancelAll();
        }
        Log.d(TAG, "onTaskRemoved done");
    }
}
