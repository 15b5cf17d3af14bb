/*
 * The application class holds the process-wide instance and drives both startup and shutdown.
 * onCreate publishes component 1 in state 1 and sets up logging, the clock and the Rx error
 * handler. It then runs afterGDIsAuthorized at once unless the build is a Good Dynamics build, in
 * which case some other caller must run it later. afterGDIsAuthorized runs the one-time
 * initialization in a fixed order and ends by publishing state 3. die() shuts the process down
 * over several passes: each pass that has to wait for activities or the service to finish returns,
 * and die is called again later. Once nothing is left to wait for, it destroys the framework on a
 * background thread and exits the process.
 */
package com.lanvino.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.gooddynamics.GoodEventHandler;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.DevFlags;
import com.lanvino.common.modules.InitializerForSlowComponentsNeededEarly;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.NoncriticalComponentsInitializer;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.rx.RxJavaDefaultExceptionHandlerKt;
import com.lanvino.common.startup.MainActivityDependencies;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.AppClock;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogConfigurator;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;
import com.google.firebase.FirebaseApp;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class BriaApplication extends MultiDexApplication {

    private static final String TAG = "BriaApplication";

    /**
     * Set first thing in onCreate, so getInstance returns null only before the platform has
     * created the application.
     */
    private static BriaApplication mInstance;

    /**
     * Set by die and never cleared; the activity callbacks read it to start the next shutdown pass
     * once the last activity is gone.
     */
    private AtomicBoolean mIsShuttingDown = new AtomicBoolean(false);
    /**
     * Set only after every startup step has run, so an exception partway through leaves it false
     * and a later afterGDIsAuthorized call starts again from the top.
     */
    private boolean briaAppInitComplete = false;

    /**
     * Holds the wait for the service to reach state 6; each die pass that has to stop the service
     * replaces it.
     */
    @Nullable
    private Disposable mServiceLifecycleDisposable;

    /**
     * Passed to prepareShutdown; it is what ends the process when prepareShutdown returned false
     * and the accounts become ready only later.
     */
    private IAccountsShutdownReadyListener mAccountsShutdownReadyListener = new IAccountsShutdownReadyListener() {
        @Override
        public void onReadyToShutdown() {
            Log.d(TAG, "onReadyToShutdown - executing System.exit(0)");
            Settings.get(BriaApplication.this).destroy();
            System.exit(0);
        }
    };

    /**
     * Registered only at the end of afterGDIsAuthorized, so activities created before that are not
     * in this list.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new ActivityLifecycleCallbacksAdapter() {

        // Weak references, so an activity that is never reported as destroyed is not kept alive;
        // entries whose referent is gone are pruned on the next destroy.
        private List<WeakReference<Activity>> mLivingActivities = new ArrayList<>();

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            mLivingActivities.add(new WeakReference<>(activity));
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Walks backwards so that removing index i never shifts an entry not yet visited; for
            // example with [A, cleared, B] and B destroyed, i=2 drops B, i=1 drops the cleared ref
            // and A stays.
            for (int i = mLivingActivities.size() - 1; i >= 0; i--) {
                WeakReference<Activity> ref = mLivingActivities.get(i);
                if (ref.get() == null) {
                    mLivingActivities.remove(i);
                } else if (ref.get() == activity) {
                    mLivingActivities.remove(i);
                }
            }
            if (mIsShuttingDown.get() && mLivingActivities.isEmpty()) {
                Log.d(TAG, "onActivityDestroyed: Last activity - destroying components...");
                // Posted instead of called inline so die runs only after this onDestroy callback
                // has returned.
                new Handler(Looper.getMainLooper()).post(BriaApplication.this::die);
            }
        }
    };

    @Override
    public void onCreate() {
        AndroidLog.d(TAG, "BriaApplication.onCreate [start]");

        // The instance and state 1 are published before super.onCreate, so code that runs during
        // super already sees them.
        mInstance = this;
        ComponentLifecycle.INSTANCE.publishComponentState(1, 1);

        super.onCreate();

        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(this);
        LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(this);

        AppClock.start();

        RxJavaDefaultExceptionHandlerKt.set();

        // In a Good Dynamics build initialization is deferred: isBriaAppInitComplete stays false
        // until something calls afterGDIsAuthorized.
        if (!Utils.Build.isGoodDynamicsBuild(this)) {
            afterGDIsAuthorized();
        }

        Log.d(TAG, "BriaApplication.onCreate [end]");
    }

    public static BriaApplication getInstance() {
        return mInstance;
    }

    public boolean isBriaAppInitComplete() {
        return briaAppInitComplete;
    }

    public void afterGDIsAuthorized() {
        Log.d(TAG, "afterGDIsAuthorized is called");
        if (briaAppInitComplete) {
            Log.d(TAG, "afterGDIsAuthorized is already called - do not initialize twice");
            return;
        }

        // The graph comes first because crash reporting, the accounts and the activity tracker
        // below are all obtained from BriaGraph.
        BriaGraph.INSTANCE.initialize(this);

        Analytics.init(this);

        initializeCrashReporting();
        initializeStorage();
        DevFlags.setUp();

        AndroidThreeTen.init(this);

        InitializerForSlowComponentsNeededEarly.initialize();

        ClientConfig.get().init(this);

        initializeFramework();

        BriaGraph.INSTANCE.getLivingActivitiesTracker().track();
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        // State 3 is the only state in which die goes on to destroy the components.
        ComponentLifecycle.INSTANCE.publishComponentState(1, 3);

        briaAppInitComplete = true;

        PushMessageHelper.saveExistingPushToken();
        Log.d(TAG, "afterGDIsAuthorized ended");
    }

    /**
     * Leftovers from a previous crash are collected before any new handler is installed, and the
     * uncaught-exception handler is registered last.
     */
    private void initializeCrashReporting() {
        Log.d(TAG, "initializeCrashReporting [start]");

        boolean isCpcCrashHandlerEnabled = Utils.Build.isCpcCrashHandlerEnabled(this);
        if (isCpcCrashHandlerEnabled) {
            // Picks up what a crash in the previous run left behind
            CpcExceptionHandler.checkIfCrashed(this);
        }

        boolean isNdkCrashHandlerEnabled = Utils.Build.isNdkCrashHandlerEnabled(this);
        if (isNdkCrashHandlerEnabled) {
            NativeCrashManager.initFromContext(this);

            if (NativeCrashManager.checkIfCrashed()) {
                // Crashed in the previous execution, save the system log
                NativeCrashManager.saveSystemLog(this);
            }
        }

        // Enable Crashlytics and Firebase only if google_app_id resource exists
        boolean hasGoogleAppId = getResources().getIdentifier("google_app_id", "string", getPackageName()) != 0;
        // getIdentifier returns 0 when no such resource exists, so builds without it skip
        // Crashlytics and Firebase entirely.
        if (hasGoogleAppId) {
            Log.d(TAG, "Initializing Crashlytics");

            BriaGraph.INSTANCE.getCrashlytics().sendPendingReports();

            CrashInDebug.INSTANCE.init(BriaGraph.INSTANCE.getCrashlytics());
        }

        if (hasGoogleAppId) {
            Log.d(TAG, "Initializing Firebase");

            // A failing Firebase init is logged and startup carries on without it.
            try {
                FirebaseApp.initializeApp(this);

            } catch (Exception e) {
                Log.d(TAG, "Firebase init failed", e);
            }
        }

        Utils.loadCPLibraries(this);

        boolean isHockeyAppEnabled = Utils.Build.isHockeyAppEnabled(this);
        if (isHockeyAppEnabled) {
            Log.d(TAG, "Initializing HockeyApp crash manager");

            CrashManager.initialize(this, getString(R.string.app_hockeyapp_id), new CrashManagerListener() {
                @Override
                public String getDescription() {
                    // Asked by the crash manager for the description text it attaches to a crash
                    // report.
                    return Utils.Build.getHockeyAppCrashDescription(BriaApplication.this);
                }
            });
        }

        if (isNdkCrashHandlerEnabled) {
            Log.d(TAG, "Initializing Breakpad crash manager");

            // Fills Constants from the app; the dumps go to the crash SDK's storage directory.
            Constants.loadFromContext(this);
            NativeCrashHandler.setUpBreakpad(Constants.getHockeyAppStorageDir(this).getAbsolutePath());
        }

        if (isCpcCrashHandlerEnabled) {
            // Registers the uncaught exception handler
            CpcExceptionHandler.register(this);
        }

        Log.d(TAG, "initializeCrashReporting [end]");
    }

    private void initializeStorage() {
        // The return values are dropped; the calls are made only so these objects get created
        // during startup.
        GoodEventHandler.get();
        Settings.get(this);
    }

    private void initializeFramework() {
        ControllerAndSipStackInitializer.INSTANCE.initialize(this);
        MainActivityDependencies.INSTANCE.preload();
    }

    /**
     * May run several times: each pass that must wait returns early and is started again by the
     * activity callbacks, by the service reaching state 6, or by a post to the main thread.
     */
    public void die() {
        Log.d(TAG, "BriaApplication.die [start]");
        mIsShuttingDown.set(true);

        BriaGraph.INSTANCE.getLivingActivitiesTracker().shutDown();
        // Returns when the call was posted to the main thread, activities were finished, or the
        // service is still running.
        if (!checkDestructionPreconditions()) return;

        int componentState = ComponentLifecycle.INSTANCE.getLastState(1);

        // State 4 is published just below, so a second pass that gets here after destruction has
        // started is ignored.
        if (componentState >= 4) {
            Log.w(TAG, "die: Not proceeding with 'destroy'. Component state is " + ComponentLifecycle.stateName(componentState), new Exception());
            return;
        }

        // Any state other than 3 means startup never finished; CrashInDebug reports it and the
        // process exits without tearing anything down.
        if (!(componentState == 3)) {
            CrashInDebug.with(TAG, "Got die, but in state " + ComponentLifecycle.stateName(componentState));
            System.exit(0);
            return;
        }

        ComponentLifecycle.INSTANCE.publishComponentState(1, 4);

        // True when nothing has to be waited for: the process then ends below. Otherwise the
        // listener ends the process once accounts report they are ready.
        boolean readyToShutdown = BriaGraph.INSTANCE.getAccounts().prepareShutdown(mAccountsShutdownReadyListener, false);

        CustomSchedulers.destroy();
        // The teardown runs on a computation thread and the result is handled on the main thread,
        // where state 6 is published and all lifecycle state is cleared.
        Completable.fromAction(this::destroyFramework)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            Log.i(TAG, "die: All components are now destroyed.");

                            ComponentLifecycle.INSTANCE.publishComponentState(1, 6);
                            ComponentLifecycle.INSTANCE.clearAll();

                            Log.d(TAG, "BriaApplication.die [end]");

                            // When prepareShutdown returned false, the accounts listener ends the
                            // process instead of this branch.
                            if (readyToShutdown) {
                                Log.d(TAG, "die: Calling System.exit(0)");
                                Settings.get(BriaApplication.this).destroy();
                                System.exit(0);
                            }
                        },
                        e -> {
                            // An error in the teardown is only logged; the process is not exited
                            // from here.
                            Log.e(TAG, "Throwable ", e);
                        }
                );
    }

    private void destroyFramework() {
        // BriaGraph is shut down last because the steps before it still fetch objects from it.
        BriaGraph.INSTANCE.getNotificationsHandler().onShutdown();
        NoncriticalComponentsInitializer.INSTANCE.shutdown();
        ControllerAndSipStackInitializer.INSTANCE.destroy();
        BriaGraph.INSTANCE.shutdown();
    }

    @SuppressLint("RxSubscribeOnError")
    @CheckResult
    private boolean checkDestructionPreconditions() {
        // Shutdown has to run on the main thread; a call from any other thread is posted there and
        // this pass stops.
        if (!AndroidUtils.isThisMainThread()) {
            Log.d(TAG, "die: Called from " + Thread.currentThread().getName() + ", posting to main thread");
            new Handler(Looper.getMainLooper()).post(this::die);
            return false;
        }

        Log.i(TAG, "die: Called from " + Thread.currentThread().getName());
        int finishedActivityCount = 0;
        for (Activity activity : BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities()) {
            if (activity != null && !activity.isDestroyed()) {
                // Finishing leads to onActivityDestroyed, which starts die again once the tracked
                // list is empty.
                activity.finish();
                finishedActivityCount++;
            } else {
                if (ClientConfig.get().isDebugMode()) {
                    // In debug mode a dead or null entry is fatal; otherwise it is only logged and
                    // skipped.
                    throw new IllegalStateException("How is this activity alive in this list?");
                }
                Log.e(TAG, "die: Activity is not living in 'living activities' - " + activity);
            }
        }

        if (finishedActivityCount > 0) {
            Log.i(TAG, "die: Finished some Activities, waiting for onDestroy() event");
            return false;
        }

        Log.i(TAG, "die: No activities to finish, proceeding with shut down");

        long serviceState = ComponentLifecycle.INSTANCE.getLastState(4194320);
        // State 0 or any state of 6 or more counts as the service not running; anything in between
        // means it must be stopped first.
        if (!(serviceState == 0 || serviceState >= 6)) {

            Log.i(TAG, "die: Service is alive, killing service...");
            startService(new Intent("COMMAND_SHUT_DOWN", null, this, ModuleClassFinder.instance.getServiceClass()));

            // The previous wait is disposed before a new one is made, so at most one subscription
            // ever calls die.
            dispose(mServiceLifecycleDisposable);
            mServiceLifecycleDisposable = ComponentLifecycle.INSTANCE.track(4194320)
                    .filter(change -> change.getState() == 6)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(change -> {
                        Log.i(TAG, "die: Service is now destroyed");
                        dispose(mServiceLifecycleDisposable);
                        die();
                    });
            return false;
        }

        Log.i(TAG, "die: Service is dead, proceeding with shutdown");
        return true;
    }

    private void dispose(@Nullable Disposable disposable) {
        // Tolerates null and already-disposed values, so it can be called before the first
        // subscription exists and again from inside its own callback.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

}
