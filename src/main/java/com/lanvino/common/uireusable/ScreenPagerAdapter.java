/*
 * Lets a ViewPager show whole screens run by a ScreenManager, with each page's object being its
 * screen descriptor (IScreenEnum) rather than a view. mScreens maps page index to a branded
 * descriptor, and mBundles holds a pending config bundle per descriptor that is used up when that
 * page is instantiated or destroyed. instantiateItem shows the screen in a new FrameLayout, then
 * resumes it if it is the current page and pauses it otherwise. setPrimaryItem records the current
 * page and pauses every other screen before resuming the primary one. Views are matched to
 * descriptors by reading each child's String tag and asking the manager for the screen with that
 * name, and mismatches throw in debug builds but only notify the OnDataCorruptedListener in
 * release builds.
 */
package com.lanvino.common.uireusable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * ScreenPagerAdapter takes a list of individual Screens and allows them to be used in a pager.
 */
public class ScreenPagerAdapter extends PagerAdapter implements ScreenHolder {

    public static final String KEY_PAGES_INVALIDATED = "PAGES_INVALIDATED";
    private static final String TAG = "ScreenPagerAdapter";

    //region Fields
    private SparseArrayCompat<IScreenEnum> mScreens;
    /**
     * Pending config per branded descriptor; values may be null because setScreens stores whatever
     * initialBundle it was given.
     */
    private Map<IScreenEnum, Bundle> mBundles;
    /**
     * -1 means no page chosen yet; setScreens moves it to 0 once there is at least one screen, and
     * setPrimaryItem keeps it current afterwards.
     */
    private int mCurrentPage;

    private OnAdapterUpdateListener mUpdateListener;
    private OnDataCorruptedListener mDataCorruptedListener;
    private ScreenManager mManager;

    /**
     * Re-entrancy guard for putScreen; it is set for the duration of the try block and always
     * cleared in finally.
     */
    private boolean mInPutScreen = false;
    //endregion

    //region Lifecycle
    public ScreenPagerAdapter(@NonNull ScreenManager manager, @NonNull IScreenEnum[] screens, @Nullable Bundle initialBundle) {
        // Starts at -1 so that the setScreens call below selects page 0.
        mCurrentPage = -1;
        mManager = manager;

        mScreens = new SparseArrayCompat<>(screens.length);
        mBundles = new HashMap<>();
        // Passing false skips notifyDataSetChanged while the adapter is still being constructed.
        setScreens(screens, initialBundle, false);
    }

    /**
     * Creates every screen up front only while the activity state is NONE or CREATED; in any later
     * state it does nothing.
     */
    private void preCreateScreens(@NonNull IScreenEnum[] screens) {
        if (mManager.getActivityState() == EActivityState.NONE || mManager.getActivityState() == EActivityState.CREATED) {
            for (IScreenEnum screenEnum : screens) {
                // Callers pass unbranded descriptors, so they are branded here to match the keys
                // stored in mBundles.
                screenEnum = mManager.getScreenBranding().brand(screenEnum);
                AbstractScreen newScreen = mManager.create(screenEnum, mBundles.get(screenEnum));
                newScreen.setScreenHolderPager(this);
            }
        }
    }
    //endregion

    //region Screen Adapter Lifecycle

    public void setOnAdapterUpdateListener(@Nullable OnAdapterUpdateListener listener) {
        mUpdateListener = listener;
    }

    public void setOnDataCorruptedListener(@Nullable OnDataCorruptedListener listener) {
        mDataCorruptedListener = listener;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        if (mUpdateListener != null) mUpdateListener.onUpdateStarted();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (mUpdateListener != null) mUpdateListener.onUpdateFinished();
    }

    @Override
    public IScreenEnum instantiateItem(ViewGroup container, int position) {
        IScreenEnum screenEnum = getScreenDescriptor(position);
        debug("Instantiating item at [" + position + "], descriptor will be " + screenEnum);
        if (screenEnum == null) {
            throw new IllegalStateException("Screen descriptor is null, you must add screens before this happens");
        }
        // Each page gets its own FrameLayout, added to the pager before the screen is shown into
        // it.
        FrameLayout frame = new FrameLayout(container.getContext());
        container.addView(frame);

        // The stored bundle is copied so that adding KEY_SKIP_RESUME does not change the pending
        // config; when there is none, a fresh bundle records where it came from.
        Bundle configBundle = mBundles.get(screenEnum);
        if (configBundle == null) {
            configBundle = new Bundle(1);
            configBundle.putString("KEY_ORIGIN", "ScreenPagerAdapter#instantiateItem()");
        } else {
            configBundle = new Bundle(configBundle);
        }
        // The show skips its own resume step, and the resume or pause below sets the state
        // instead.
        configBundle.putBoolean("KEY_SKIP_RESUME", true);

        // Example: with mCurrentPage 0, instantiating positions 0 and 1 resumes screen 0 and
        // pauses screen 1.
        boolean alreadyInActiveState = (mCurrentPage == position);

        mManager.synchronousShow(screenEnum,
                frame,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                this,
                configBundle);

        if (alreadyInActiveState) {
            mManager.resumeScreen(screenEnum, false);
        } else {
            mManager.pauseScreen(screenEnum, false);
        }

        // Discard old config
        mBundles.remove(screenEnum);

        return screenEnum;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // The object passed in is the descriptor that instantiateItem returned for this page.
        debug("Destroying item at [" + position + "], descriptor is " + view);
        IScreenEnum screenEnum = (IScreenEnum) view;
        AbstractScreen screen = null;
        FrameLayout frame = null;
        // Scans the pager's children for the FrameLayout whose tagged screen has this descriptor,
        // stopping at the first match.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof FrameLayout && child.getTag() instanceof String) {
                screen = mManager.findScreenByName((String) child.getTag());
                if (screen != null && view.equals(screen.getDescriptor())) {
                    frame = (FrameLayout)child;
                    break;
                }
            }
        }
        // With no matching frame, debug mode throws; otherwise the listener is told and no view is
        // removed.
        if (screen == null || frame == null) {
            if(ClientConfig.get().isDebugMode()) {
                throw new IllegalStateException("Screen container not found for " +screenEnum);
            } else if (mDataCorruptedListener != null) {
                mDataCorruptedListener.onDataCorrupted();
            }
        } else {
            // The screen is hidden before its frame is detached, and any pending bundle for it is
            // dropped.
            mManager.synchronousHide(screen, frame);
            container.removeView(frame);
            mBundles.remove(screenEnum);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Acts only when the position changes, and passes false so no data-set change is raised
        // from inside the pager's own update.
        if (mCurrentPage != position) {
            mCurrentPage = position;
            updateScreenStates(position, false);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity (==) with the screen's descriptor, whereas destroyItem uses equals.
        boolean isViewFromObject = false; // Guilty until proven innocent.

        Object tag = view.getTag();
        if (tag instanceof String) {
            AbstractScreen screen = mManager.findScreenByName((String) tag);
            if (screen != null && object == screen.getDescriptor()) {
                isViewFromObject = true;
            }
        }

        return isViewFromObject;
    }

    /**
     * Ensure the screen whose position matches the passed page index has resume() called and that
     * the rest have pause() called.
     */
    public void updateScreenStates(int pageIndex) {
        updateScreenStates(pageIndex, true);
    }

    /**
     * Pauses every non-primary screen first and resumes the primary one only after the loop, so
     * the screen being resumed is never paused afterwards.
     */
    private void updateScreenStates(int pageIndex, boolean notifyDatasetChanged) {
        debug("Updating screen states at primary position ["+pageIndex+"], notify enabled: " + notifyDatasetChanged);
        // Need this so that we don't, say, pause the screen we are about to resume() by mistake.
        IScreenEnum primaryScreen = null;
        // Loops over slots but compares the key, not the slot, to pageIndex; for example, with
        // keys 0, 1 and 2 and pageIndex 1, screens 0 and 2 are paused and screen 1 is resumed.
        for (int i = 0; i < getCount(); i++) {
            int key = mScreens.keyAt(i);
            IScreenEnum descriptor = mScreens.get(key);
            if (descriptor == null) {
                throw new IllegalStateException("Descriptor can't be null here!");
            }

            if (key == pageIndex) {
                primaryScreen = descriptor;
            } else {
                mManager.pauseScreen(descriptor, false);
            }
        }

        // When no key equals pageIndex, debug builds in strict mode throw with the focused
        // activity's state; other builds log and notify the corruption listener.
        if (primaryScreen != null) {
            mManager.resumeScreen(primaryScreen, false);
        } else {
            if (ClientConfig.get().isDebugMode() && ClientConfig.get().isStrictMode()) {
                AbstractActivity focusedActivity = AbstractActivity.getFocusedActivity();
                if (focusedActivity == null) {
                    Log.e(TAG, "Updating screen states... No activity available!");
                    throw new IllegalStateException("Activity is null... Did you exit too quickly?");
                }
                Log.e(TAG, "Updating screen states... Activity is " + focusedActivity.getDescriptor() +
                        ", State: " + focusedActivity.getLifecycle().getCurrentState());
                throw new IllegalStateException("Primary screen descriptor is null... Did you exit too quickly?");
            }
            Log.e(TAG, "Updating screen states... Primary screen descriptor is null!");
            if (mDataCorruptedListener != null) mDataCorruptedListener.onDataCorrupted();
        }

        if (notifyDatasetChanged) notifyDataSetChanged();
    }
    //endregion

    //region Setters/Getters
    public void setScreens(@NonNull IScreenEnum[] screens, @Nullable Bundle initialBundle) {
        setScreens(screens, initialBundle, true);
    }

    /**
     * Replaces all pages: clears both maps, puts the branded descriptors at keys 0..n-1, and gives
     * each one the same initialBundle.
     */
    private void setScreens(@NonNull IScreenEnum[] screens, @Nullable Bundle initialBundle, boolean notifyDatasetChanged) {
        debug("Setting screens " + Arrays.toString(screens) + ", notify enabled: " + notifyDatasetChanged);
        mScreens.clear();
        mBundles.clear();

        for (int i = 0; i < screens.length; i++) {
            IScreenEnum screenEnum = mManager.getScreenBranding().brand(screens[i]);
            mScreens.put(i, screenEnum);
            mBundles.put(screenEnum, initialBundle);
        }

        if (screens.length > 0 && mCurrentPage == -1) {
            mCurrentPage = 0;
        }

        // Receives the unbranded array, because preCreateScreens brands each entry itself.
        preCreateScreens(screens);

        if (notifyDatasetChanged) notifyDataSetChanged();
    }

    public void putScreen(@NonNull IScreenEnum screenEnum, int index, @Nullable Bundle initialBundle) {
        putScreen(screenEnum, index, initialBundle, true);
    }

    /**
     * Adds or replaces the descriptor at key index and stores its bundle for a later
     * instantiateItem; if the manager already holds that screen, it gets the new config at once
     * through onNewConfig.
     */
    private void putScreen(@NonNull IScreenEnum screenEnum, int index, @Nullable Bundle initialBundle, boolean notifyDatasetChanged) {
        // A nested call is reported through CrashInDebug, but the put still goes ahead.
        if (mInPutScreen) {
            CrashInDebug.with(TAG, "Already in putScreen. As a workaround, try posting the action.");
        }
        mInPutScreen = true;
        try {
            debug("Putting screen " + screenEnum.name() + " at [" + index + "], notify enabled: " + notifyDatasetChanged);
            mScreens.put(index, screenEnum);
            mBundles.put(screenEnum, initialBundle);

            // TODO: If we do not have this screen, we have a bigger problem on our hands!
            int keyIndex = mScreens.indexOfValue(screenEnum);
            if (keyIndex != -1) {
                AbstractScreen screen = mManager.getScreen(mScreens.valueAt(keyIndex));
                if (screen != null) {
                    screen.onNewConfig(initialBundle);
                }
            }

            if (notifyDatasetChanged) {
                notifyDataSetChanged();
            }
        } finally {
            mInPutScreen = false;
        }
    }

    @Nullable
    public IScreenEnum removeScreen(int index) {
        return removeScreen(index, true);
    }

    @Nullable
    private IScreenEnum removeScreen(int index, boolean notifyDatasetChanged) {
        debug("Removing screen at ["+index+"], notify enabled: " + notifyDatasetChanged);
        IScreenEnum screen = getScreenDescriptor(index);
        mScreens.remove(index);

        IScreenEnum [] screens = new IScreenEnum[getCount()];
        for (int i  = 0; i < getCount(); i++) {
            int key = mScreens.keyAt(i);
            screens[i] = mScreens.get(key);
        }
        setScreens(screens, null, notifyDatasetChanged);
        return screen;
    }

    @NonNull
    public IScreenEnum[] getScreens() {
        // Returns descriptors in ascending key order, one per slot.
        IScreenEnum [] screens = new IScreenEnum[getCount()];
        for (int i  = 0; i < getCount(); i++) {
            int key = mScreens.keyAt(i);
            screens[i] = mScreens.get(key);
        }
        return screens;
    }

    @Nullable
    public IScreenEnum getScreenDescriptor(int position) {
        // Looks up by key, returning null when no screen is stored at that position.
        return mScreens.get(position);
    }
    //endregion

    @Override
    public int getItemPosition(Object object)
    {
        // Reports the descriptor's current key, so a screen whose key changed moves to it;
        // POSITION_NONE tells the pager to drop a page whose descriptor is gone.
        int index = mScreens.indexOfValue((IScreenEnum)object);
        return index == -1 ? POSITION_NONE : mScreens.keyAt(index);
    }

    @Override
    public int getCount() {
        return mScreens.size();
    }

    /**
     * Notifies the pager before mManager is cleared, since the pager's reaction can call back into
     * methods that use the manager; after clean, those methods cannot run.
     */
    public void clean(){
        mScreens.clear();
        mBundles.clear();
        notifyDataSetChanged();

        mManager = null;
        mUpdateListener = null;
        mCurrentPage = 0;
    }

    //region Debug
    private void debug(String message) {
        // Logs only in debug mode.
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, message);
        }
    }
    //endregion

    //region Listeners
    public interface OnAdapterUpdateListener {
        /**
         * Called from startUpdate and finishUpdate, after the base PagerAdapter calls.
         */
        void onUpdateStarted();
        void onUpdateFinished();
    }

    @FunctionalInterface
    public interface OnDataCorruptedListener {
        /**
         * Raised when destroyItem cannot find a page's frame, or when updateScreenStates finds no
         * screen at the primary index outside strict debug mode.
         */
        void onDataCorrupted();
    }
    //endregion
}
