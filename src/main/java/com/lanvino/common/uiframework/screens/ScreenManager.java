/*
 * Keeps the live screens of one activity in a map keyed by a name derived from each descriptor,
 * creates them on demand by reflection, and drives each one's lifecycle to match the activity
 * state it is told about. Showing a screen hides whatever else sits in the target container,
 * creates or moves the screen there, then starts or resumes it to catch up with the activity.
 * Saved state is written per screen name and read back once, when a screen of that name is next
 * created after onActivityRestoringState. The first created screen that implements ICoordinator
 * becomes the coordinator; it gets back presses first and drains intents queued until the activity
 * resumes.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the screens of one activity by descriptor, shows them in containers, and carries the
 * activity's lifecycle, saved state and intents to them. A screen is known by its name, which is
 * unique per descriptor.
 */
public class ScreenManager {

    private static final String TAG = "ScreenManager";
    /** Extra set on an intent once a coordinator handled it. */
    private static final String KEY_INTENT_HANDLED = "KEY_INTENT_HANDLED_BY_SCREEN_MANAGER";
    /** A screen shown with this flag is left for its holder to resume. */
    private static final String KEY_SKIP_RESUME = "KEY_SKIP_RESUME";

    private final AbstractActivity mActivity;
    private final IScreenBranding mScreenBranding;
    /**
     * Creation order is kept: onBackPressed asks the newest screen first, while onKeyDown asks the
     * oldest first. Most loops iterate a copy because callbacks may show or hide screens and
     * change this map.
     */
    private final Map<String, AbstractScreen<?>> mScreens = new LinkedHashMap<>();
    private final Deque<Intent> mPendingIntents = new ArrayDeque<>();
    /**
     * Last state given to setActivityState; while it is NONE, showing a screen only creates it,
     * without starting it.
     */
    private EActivityState mActivityState = EActivityState.NONE;
    @Nullable
    private Bundle mRestoredState;
    @Nullable
    private ICoordinator mCoordinator;

    public ScreenManager(@NonNull AbstractActivity activity, @NonNull IScreenBranding screenBranding) {
        mActivity = activity;
        mScreenBranding = screenBranding;
    }

    @NonNull
    public AbstractActivity getActivity() {
        return mActivity;
    }

    @NonNull
    public IScreenBranding getScreenBranding() {
        return mScreenBranding;
    }

    @NonNull
    public EActivityState getActivityState() {
        return mActivityState;
    }

    @Nullable
    public ICoordinator getCoordinator() {
        return mCoordinator;
    }

    //region Screens

    @NonNull
    private static String nameOf(@NonNull IScreenEnum descriptor) {
        // The result is the map key, the saved-state bundle key and the container tag; for a
        // constant HOME of an enum whose simple name is Screens it is "Screens.HOME".
        return descriptor.getClass().getSimpleName() + "." + descriptor.name();
    }

    @Nullable
    public AbstractScreen<?> getScreen(@NonNull IScreenEnum descriptor) {
        return mScreens.get(nameOf(descriptor));
    }

    @Nullable
    public AbstractScreen<?> findScreenByName(@Nullable String name) {
        return name == null ? null : mScreens.get(name);
    }

    /**
     * 1 for a screen without a parent, one more for each parent above it.
     */
    public int getHierarchyLevel(@NonNull IScreenEnum descriptor) {
        // Counts the descriptor plus each ancestor; a descriptor whose parent has no parent gives
        // 2.
        int level = 1;
        for (IScreenEnum parent = descriptor.getParent(); parent != null; parent = parent.getParent()) {
            level++;
        }
        return level;
    }

    /**
     * Returns the live screen of this descriptor, or makes it: constructed, attached and created
     * with the given bundle (or its saved state when the activity is being restored).
     */
    @NonNull
    @MainThread
    public AbstractScreen<?> create(@NonNull IScreenEnum descriptor, @Nullable Bundle bundle) {
        String name = nameOf(descriptor);
        AbstractScreen<?> screen = mScreens.get(name);
        // A live screen is returned as is, and the given bundle is ignored.
        if (screen != null) {
            return screen;
        }
        try {
            // Needs an accessible no-argument constructor; any failure is rethrown as
            // IllegalStateException.
            screen = descriptor.getScreenClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create screen " + descriptor, e);
        }
        // Set before attach so the screen already has the current coordinator while it attaches
        // and creates.
        screen.setCoordinator(mCoordinator);
        screen.attach(this, descriptor, name);
        // A null bundle keeps whatever bundle the screen already holds.
        if (bundle != null) {
            screen.mBundle = bundle;
        }
        // Registered before onCreate, so lookups by descriptor or name made during onCreate find
        // this screen.
        mScreens.put(name, screen);

        Bundle saved = mRestoredState == null ? null : mRestoredState.getBundle(name);
        if (mRestoredState != null) {
            mRestoredState.remove(name);
        }
        // A coordinator screen takes the role only if none is set, then is given itself as
        // coordinator.
        if (screen instanceof ICoordinator && mCoordinator == null) {
            mCoordinator = (ICoordinator) screen;
            screen.setCoordinator(mCoordinator);
        }
        debug("Creating " + name + (saved != null ? " from saved state" : ""));
        screen.setStateRestored(saved != null);
        // When restoring, onCreate gets the saved bundle instead of mBundle, and onRestoreState
        // then receives that same bundle.
        screen.onCreate(saved != null ? saved : screen.mBundle);
        if (saved != null) {
            screen.onRestoreState(saved);
        }
        return screen;
    }

    public void synchronousShow(@NonNull IScreenEnum descriptor, @NonNull ViewGroup container,
                                @NonNull ViewGroup.LayoutParams params, @Nullable Bundle bundle) {
        synchronousShow(descriptor, container, params, null, bundle);
    }

    /**
     * Shows the screen in the container, hiding the screen that was there, and brings it to the
     * activity's state: started once the activity started, resumed once it resumed (unless the
     * bundle asks its holder to resume it).
     */
    @MainThread
    public void synchronousShow(@NonNull IScreenEnum descriptor, @NonNull ViewGroup container,
                                @NonNull ViewGroup.LayoutParams params, @Nullable ScreenHolder holder,
                                @Nullable Bundle bundle) {
        AbstractScreen<?> existing = getScreen(descriptor);
        // The same screen already in this container is not recreated; it only gets onNewConfig
        // with the new bundle, which may be null.
        if (existing != null && existing.getLayout().getParent() == container) {
            existing.onNewConfig(bundle);
            return;
        }
        // Every other screen in this container is ended and dropped; iterating a copy is needed
        // because synchronousHide removes map entries.
        for (AbstractScreen<?> shown : new ArrayList<>(mScreens.values())) {
            if (shown != existing && shown.getLayout().getParent() == container) {
                synchronousHide(shown, container);
            }
        }

        AbstractScreen<?> screen = create(descriptor, bundle);
        // A non-null existing screen here sits in another container; create returns it unchanged,
        // so it is moved rather than rebuilt.
        if (existing != null) {
            screen.onNewConfig(bundle);
        }
        if (holder instanceof ScreenPagerAdapter) {
            screen.setScreenHolderPager((ScreenPagerAdapter) holder);
        } else if (holder instanceof ScreenHolderDialog) {
            screen.setScreenHolderDialog((ScreenHolderDialog) holder);
        }

        ViewParent oldParent = screen.getLayout().getParent();
        // A view can have only one parent, so it is detached first; Android's addView throws for a
        // child that still has a parent.
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(screen.getLayout());
        }
        container.setTag(screen.getName());
        container.addView(screen.getLayout(), params);

        // A holder that resumes its screens itself sets this flag to true; an absent flag or a
        // null bundle means the screen is resumed here.
        boolean skipResume = bundle != null && bundle.getBoolean(KEY_SKIP_RESUME, false);
        // Relies on the declaration order of EActivityState: any state at or after STARTED, except
        // DESTROYED, starts a screen that is not already started or resumed.
        if (mActivityState.ordinal() >= EActivityState.STARTED.ordinal() && mActivityState != EActivityState.DESTROYED
                && screen.getState() != AbstractScreen.EScreenState.STARTED
                && screen.getState() != AbstractScreen.EScreenState.RESUMED) {
            screen.onStart(screen.mBundle);
        }
        if (mActivityState == EActivityState.RESUMED && !skipResume && screen.getState() != AbstractScreen.EScreenState.RESUMED) {
            screen.onResume();
        }
    }

    /**
     * Takes the screen out of the container and ends it; its presenter stays for the next time the
     * screen is shown, unless the screen lived in a dialog.
     */
    @MainThread
    public void synchronousHide(@NonNull AbstractScreen<?> screen, @NonNull ViewGroup container) {
        debug("Hiding " + screen.getName());
        // Only a screen inside a dialog is ended as finishing; the flag is passed to pause, stop
        // and destroy alike.
        boolean finishing = screen.isInsideDialog();
        endScreen(screen, finishing);
        container.removeView(screen.getLayout());
        // Once removed, the next create for this descriptor constructs a new instance.
        mScreens.remove(screen.getName());
        if (screen == mCoordinator) {
            mCoordinator = null;
        }
    }

    /**
     * Steps down from the current state: a RESUMED screen is paused, stopped and destroyed; a
     * STARTED one is only stopped and destroyed; a CREATED one is only destroyed. The state is
     * read again after onPause because pausing changes it.
     */
    private void endScreen(@NonNull AbstractScreen<?> screen, boolean finishing) {
        AbstractScreen.EScreenState state = screen.getState();
        if (state == AbstractScreen.EScreenState.RESUMED) {
            screen.onPause(finishing);
            state = screen.getState();
        }
        if (state == AbstractScreen.EScreenState.STARTED || state == AbstractScreen.EScreenState.PAUSED) {
            screen.onStop(finishing);
        }
        if (screen.getState() != AbstractScreen.EScreenState.DESTROYED) {
            screen.onDestroy(finishing);
        }
    }

    public void resumeScreen(@NonNull IScreenEnum descriptor, boolean force) {
        AbstractScreen<?> screen = getScreen(descriptor);
        if (screen == null) {
            return;
        }
        // Without force, only a PAUSED or STARTED screen is resumed, and only while the activity
        // is RESUMED; with force, any screen not yet resumed, even a CREATED one, is resumed
        // whatever the activity state.
        if (screen.getState() == AbstractScreen.EScreenState.PAUSED
                || screen.getState() == AbstractScreen.EScreenState.STARTED
                || (force && screen.getState() != AbstractScreen.EScreenState.RESUMED)) {
            if (mActivityState == EActivityState.RESUMED || force) {
                screen.onResume();
            }
        }
    }

    public void pauseScreen(@NonNull IScreenEnum descriptor, boolean finishing) {
        AbstractScreen<?> screen = getScreen(descriptor);
        // Does nothing unless the screen is RESUMED, so repeated calls are harmless.
        if (screen != null && screen.getState() == AbstractScreen.EScreenState.RESUMED) {
            screen.onPause(finishing);
        }
    }

    //endregion

    //region Activity lifecycle

    /**
     * Moves every screen along with the activity.
     */
    @MainThread
    public void setActivityState(@NonNull EActivityState state) {
        mActivityState = state;
        // Read once, so every screen in this pass gets the same finishing flag.
        boolean finishing = mActivity.isFinishing();
        for (AbstractScreen<?> screen : new ArrayList<>(mScreens.values())) {
            AbstractScreen.EScreenState screenState = screen.getState();
            switch (state) {
                case STARTED:
                    // A STOPPED screen gets onRestart before onStart, while a CREATED screen gets
                    // only onStart.
                    if (screenState == AbstractScreen.EScreenState.STOPPED) {
                        screen.onRestart();
                    }
                    if (screenState == AbstractScreen.EScreenState.CREATED || screenState == AbstractScreen.EScreenState.STOPPED) {
                        screen.onStart(screen.mBundle);
                    }
                    break;
                case RESUMED:
                    // Screens in a pager are left paused here; resuming them is left to
                    // resumeScreen.
                    if (screenState != AbstractScreen.EScreenState.RESUMED && !screen.isInsidePager()) {
                        screen.onResume();
                    }
                    break;
                case PAUSED:
                    if (screenState == AbstractScreen.EScreenState.RESUMED) {
                        screen.onPause(finishing);
                    }
                    break;
                case STOPPED:
                    if (screenState == AbstractScreen.EScreenState.RESUMED) {
                        screen.onPause(finishing);
                    }
                    // State is read again because the onPause just above moves a RESUMED screen
                    // on.
                    if (screen.getState() == AbstractScreen.EScreenState.PAUSED || screen.getState() == AbstractScreen.EScreenState.STARTED) {
                        screen.onStop(finishing);
                    }
                    break;
                case DESTROYED:
                    endScreen(screen, finishing);
                    break;
                default:
                    break;
            }
        }
        if (state == EActivityState.RESUMED) {
            // Runs after every screen has been resumed, so the coordinator's handler deals with
            // resumed screens.
            handlePendingIntents();
        }
        if (state == EActivityState.DESTROYED) {
            // Cleared only after every screen has been ended above.
            mScreens.clear();
            mCoordinator = null;
        }
    }

    public void onActivitySaveState(@NonNull Bundle outState) {
        for (AbstractScreen<?> screen : mScreens.values()) {
            Bundle screenState = new Bundle();
            // Each screen writes into its own bundle, stored under its name, which is the key
            // create later reads.
            screen.onSaveState(screenState);
            outState.putBundle(screen.getName(), screenState);
        }
    }

    /**
     * Keeps the saved state for the screens created from now on.
     */
    public void onActivityRestoringState(@Nullable Bundle restoredState) {
        // A null bundle means screens created from now on start without saved state.
        mRestoredState = restoredState;
    }

    public boolean onBackPressed() {
        List<AbstractScreen<?>> screens = new ArrayList<>(mScreens.values());
        // The coordinator decides first: it asks its inner screens itself.
        if (mCoordinator instanceof AbstractScreen) {
            return ((AbstractScreen<?>) mCoordinator).onBackPressed(false);
        }
        // Reverse creation order, so the most recently created screen gets the first chance.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).onBackPressed(false)) {
                return true;
            }
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        for (AbstractScreen<?> screen : new ArrayList<>(mScreens.values())) {
            // Hidden screens are skipped; the first visible screen, in creation order, that
            // consumes the key ends the search.
            if (screen.isVisible() && screen.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (AbstractScreen<?> screen : new ArrayList<>(mScreens.values())) {
            // Every live screen gets the result whatever its state; each screen has to check the
            // request code itself.
            screen.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (AbstractScreen<?> screen : new ArrayList<>(mScreens.values())) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        for (AbstractScreen<?> screen : new ArrayList<>(mScreens.values())) {
            screen.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
    }

    //endregion

    //region Intents

    public static boolean hasHandledIntentFlag(@NonNull Intent intent) {
        // False when the extra is absent.
        return intent.getBooleanExtra(KEY_INTENT_HANDLED, false);
    }

    /**
     * Keeps the intent until the activity is resumed and has a coordinator with an intent handler.
     */
    public void queuePendingIntent(@NonNull Intent intent) {
        if (!mPendingIntents.contains(intent)) {
            mPendingIntents.add(intent);
        }
    }

    public void handlePendingIntents() {
        // Returning here leaves the queue untouched; it is drained on a later call, such as the
        // one made when the activity is next set to RESUMED.
        if (mActivityState != EActivityState.RESUMED || mCoordinator == null) {
            return;
        }
        AbstractIntentHandler handler = mCoordinator.getIntentHandler();
        if (handler == null) {
            return;
        }
        // The count is taken first, so each intent queued before the call is polled at most once.
        // A polled intent is dropped whether or not it is handled: with three queued and only the
        // first accepted, all three leave the queue and only the first is flagged.
        int count = mPendingIntents.size();
        for (int i = 0; i < count && !mPendingIntents.isEmpty(); i++) {
            Intent intent = mPendingIntents.poll();
            if (hasHandledIntentFlag(intent)) {
                continue;
            }
            if (handler.handle(intent)) {
                // The flag stays on the intent object, so if the same intent is queued again it is
                // skipped.
                intent.putExtra(KEY_INTENT_HANDLED, true);
            }
        }
    }

    //endregion

    private void debug(@NonNull String message) {
        Log.d(TAG, message);
    }
}
