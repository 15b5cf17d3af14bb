/*
 * Hosts one coordinator screen per activity. onCreate inflates the subclass's layout, builds a
 * ScreenManager with the subclass's branding, restores saved state if there is any, then shows the
 * branded coordinator synchronously in the wrapper container. Lifecycle steps, new intents, back
 * and key presses, activity and permission results, and picture-in-picture changes are then
 * forwarded to that ScreenManager. The manager is created in onCreate, so every forwarding method
 * relies on onCreate having run first. A static weak reference tracks the activity that resumed
 * last.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionsObservable;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * An activity that hosts one coordinator screen, chosen by {@link #determineCoordinatorDescriptor()},
 * in the container of its wrapper layout. Its ScreenManager carries the lifecycle, saved state,
 * intents, results and back presses to the screens.
 */
public abstract class AbstractActivity extends AbstractLifecycleActivity {

    private static final String TAG = "AbstractActivity";

    /**
     * The reference is weak so that holding an activity here does not keep it from being
     * collected. get() can return null. It is set on each resume and cleared on destroy.
     */
    private static WeakReference<AbstractActivity> sFocusedActivity = new WeakReference<>(null);

    private ScreenManager mScreenManager;

    @Nullable
    public static AbstractActivity getFocusedActivity() {
        return sFocusedActivity.get();
    }

    public static void setFocusedActivity(@Nullable AbstractActivity activity) {
        sFocusedActivity = new WeakReference<>(activity);
    }

    @NonNull
    public abstract IActivityEnum getDescriptor();

    @NonNull
    public abstract IScreenBranding getScreenBranding();

    @NonNull
    protected abstract IScreenEnum determineCoordinatorDescriptor();

    @LayoutRes
    public abstract int getLayoutResourceId();

    @NonNull
    public ScreenManager getNewScreenManager() {
        return mScreenManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        mScreenManager = new ScreenManager(this, getScreenBranding());
        // Only a recreated activity has saved state. On a first start the restore step is skipped,
        // and the manager goes straight to CREATED.
        if (savedInstanceState != null) {
            mScreenManager.onActivityRestoringState(savedInstanceState);
        }
        mScreenManager.setActivityState(EActivityState.CREATED);

        // The subclass's descriptor passes through the branding first, and the branded descriptor
        // is the one that is both logged and shown.
        IScreenEnum coordinator = getScreenBranding().brand(determineCoordinatorDescriptor());
        Log.d(TAG, getDescriptor().name() + " shows " + coordinator.name());
        Bundle extras = getIntent().getExtras();
        // An activity started without extras passes an empty Bundle, so the coordinator always
        // receives a non-null argument bundle.
        mScreenManager.synchronousShow(coordinator, getScreenContainer(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                extras == null ? new Bundle() : extras);
        // The launching intent is only queued here. onNewIntent both queues and handles its
        // intent.
        mScreenManager.queuePendingIntent(getIntent());
    }

    @NonNull
    private ViewGroup getScreenContainer() {
        // If the layout has no wrapper container, or that id is not a ViewGroup, the window's
        // content view is used instead.
        View container = findViewById(R.id.activity_layout_wrapper_container);
        if (container instanceof ViewGroup) {
            return (ViewGroup) container;
        }
        return findViewById(android.R.id.content);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        mScreenManager.queuePendingIntent(intent);
        mScreenManager.handlePendingIntents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mScreenManager.setActivityState(EActivityState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The focused activity is the one that resumed last. It stays focused until another
        // activity resumes or this one is destroyed.
        setFocusedActivity(this);
        mScreenManager.setActivityState(EActivityState.RESUMED);
    }

    @Override
    protected void onPause() {
        // Screens see PAUSED before the framework's onPause runs. Start and resume are the
        // reverse: their state is set after super.
        mScreenManager.setActivityState(EActivityState.PAUSED);
        super.onPause();
    }

    @Override
    public void doOnStopOperation() {
        mScreenManager.setActivityState(EActivityState.STOPPED);
    }

    @Override
    public void doOnDestroyOperation() {
        mScreenManager.setActivityState(EActivityState.DESTROYED);
        // The reference is cleared only if it still points here. For example, if A resumes, then B
        // resumes, and then A is destroyed, B stays focused.
        if (getFocusedActivity() == this) {
            setFocusedActivity(null);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mScreenManager.onActivitySaveState(outState);
    }

    @Override
    public void onBackPressed() {
        // The framework's default back handling runs only when the ScreenManager reports that no
        // screen consumed the press.
        if (!mScreenManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Because of the short-circuit, super sees the key only when the screens did not consume
        // it.
        return mScreenManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the presenter manager first and the screens second.
        BriaGraph.INSTANCE.getPresenterManager().onActivityResult(this, requestCode, resultCode, data);
        mScreenManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results fan out in a fixed order: first the shared permissions observable,
        // then the presenter manager, then the screens.
        PermissionsObservable.INSTANCE.notify(requestCode, permissions, grantResults);
        BriaGraph.INSTANCE.getPresenterManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
        mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        mScreenManager.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BriaGraph.INSTANCE.getPresenterManager().onLowMemory();
    }
}
