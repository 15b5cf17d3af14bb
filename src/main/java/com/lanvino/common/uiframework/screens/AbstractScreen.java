/*
 * The ScreenManager calls attach after construction, and it must come before any other use. It
 * inflates the layout named by an annotation on the class or its nearest annotated superclass,
 * fills annotated fields by reflection and then looks up the toolbar. The lifecycle callbacks move
 * mState through EScreenState. onCreate reads the result destination from mBundle and subscribes
 * to the presenter. onDestroy drops posted callbacks, the open dialog and popup, and the presenter
 * subscriptions, and when finishing it also releases the presenter. A screen shown for a result
 * carries its caller's name under KEY_RESULT_DESTINATION, and publishResult finds the caller by
 * that name to call its onNewMessage.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.android.material.snackbar.Snackbar;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionExplanationDialogBuilder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A screen: a layout inflated from its {@link Layout} annotation into a container that the
 * {@link ScreenManager} gives it, views injected from {@link InjectView} fields, coloured from
 * {@link ColorView} and wired to {@link #onClick(View)} by {@link Clickable}, a toolbar menu from
 * {@link Menu}, and a presenter from the PresenterManager, keyed by the screen's descriptor.
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter> implements
        IScreenActions<Presenter>,
        IPresenterObserver,
        IColorChangedObserver,
        IDefaultMenuProvider,
        View.OnClickListener,
        AbstractPresenter.IPermissionsRequestObserver {

    /**
     * Set by the lifecycle callbacks below and by setState; only RESUMED counts as visible, and
     * once DESTROYED is reached presenter events are dropped.
     */
    public enum EScreenState {
        NONE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    private static final String TAG = "AbstractScreen";
    /**
     * Bundle key under which showScreenForResult stores the caller's name; onCreate reads it back
     * into mResultDestination.
     */
    private static final String KEY_RESULT_DESTINATION = "KEY_RESULT_DESTINATION";
    /**
     * Static, so every screen looks for the same id and finds the undo bar that another screen
     * already added to the activity.
     */
    private static final int UNDO_ACTION_VIEW_ID = View.generateViewId();

    protected IScreenEnum mDescriptor;
    protected ICoordinator mCoordinator;
    protected ScreenManager mScreenManager;
    protected ViewGroup mLayout;
    protected Toolbar mToolbar;
    /** The bundle the screen was last shown with; never null. */
    protected Bundle mBundle = new Bundle();
    /** When set, the toolbar's up button does nothing. */
    protected boolean mIgnoreUpButton = false;
    /** Cleared when the screen stops. */
    protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();

    private String mName;
    private IScreenEnum mParent;
    private EScreenState mState = EScreenState.NONE;
    /**
     * Fetched on the first getPresenter call and kept from then on, even after destroyPresenter.
     */
    private Presenter mPresenter;
    private ScreenHolderDialog mHolderDialog;
    private ScreenPagerAdapter mHolderPager;
    /**
     * Name of the screen that waits for this one's result; null when no screen does.
     */
    private String mResultDestination;
    private boolean mStateRestored;
    private Dialog mDialog;
    /**
     * The id under which mDialog was shown; -1 while no dialog is tracked.
     */
    private int mDialogId = -1;
    /**
     * Main-thread handler behind post; everything queued on it is removed in onDestroy.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * mColoredViews and mColorAnnotations are filled together, so index i of one belongs to index
     * i of the other.
     */
    private final List<View> mColoredViews = new ArrayList<>();
    private final List<ColorView> mColorAnnotations = new ArrayList<>();
    /**
     * The popup menu showing now; cleared when it is dismissed or replaced.
     */
    @Nullable
    private PopupMenu mPopupMenu;

    //region Set up by the ScreenManager

    /**
     * Called once by the ScreenManager right after construction: inflates the layout, injects the
     * annotated views and sets up the toolbar.
     */
    void attach(@NonNull ScreenManager manager, @NonNull IScreenEnum descriptor, @NonNull String name) {
        // The manager is stored first because inflateLayout and the name-based resource lookup
        // reach the activity through it.
        mScreenManager = manager;
        mDescriptor = descriptor;
        mName = name;
        mParent = descriptor.getParent();
        mLayout = inflateLayout(LayoutInflater.from(manager.getActivity()));
        // Views are injected before setupToolbar, so a toolbar field filled by injection is kept
        // and the lookup by id is skipped.
        injectViews();
        setupToolbar();
    }

    @NonNull
    private ViewGroup inflateLayout(@NonNull LayoutInflater inflater) {
        int layoutId = 0;
        Layout layout = findAnnotation(getClass(), Layout.class);
        if (layout != null) {
            // A non-empty name wins over the numeric value; getIdentifier yields 0 when no layout
            // has that name, which leads to the empty frame below.
            layoutId = layout.name().isEmpty() ? layout.value() : resourceId(layout.name(), "layout");
        }
        // Without a usable layout the screen gets an empty FrameLayout, so mLayout is never null
        // after attach and lookups in it simply find nothing.
        if (layoutId == 0) {
            Log.w(TAG, "No layout for " + getClass().getSimpleName() + ", using an empty frame");
            return new android.widget.FrameLayout(inflater.getContext());
        }
        // Inflated without a parent, so the root is not attached here and its layout parameters
        // are left to whoever adds mLayout to a container.
        return (ViewGroup) inflater.inflate(layoutId, null, false);
    }

    private int resourceId(@NonNull String name, @NonNull String type) {
        Activity activity = mScreenManager.getActivity();
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Nullable
    private static <A extends java.lang.annotation.Annotation> A findAnnotation(Class<?> clazz, Class<A> type) {
        // Walks from the given class up through its superclasses and returns the first match, so a
        // subclass's own annotation hides its parent's. For example, with B extends A and only A
        // annotated, B gets A's annotation.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            A annotation = c.getAnnotation(type);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    private void injectViews() {
        // Scans the declared fields of each class from the concrete one up to, but not including,
        // AbstractScreen, so annotated private fields of intermediate base classes are injected
        // too.
        for (Class<?> c = getClass(); c != null && c != AbstractScreen.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView inject = field.getAnnotation(InjectView.class);
                if (inject == null) {
                    continue;
                }
                // The root itself is injected when its own id is the one asked for.
                View view = mLayout.getId() == inject.value() ? mLayout : mLayout.findViewById(inject.value());
                if (view == null) {
                    Log.w(TAG, getClass().getSimpleName() + ": no view for field " + field.getName());
                    continue;
                }
                try {
                    // setAccessible lets private fields be written. A field that cannot hold the
                    // found view's type raises IllegalArgumentException, which is logged, and that
                    // field then gets no click or colour wiring.
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Log.e(TAG, "Cannot inject " + field.getName() + " of " + getClass().getSimpleName(), e);
                    continue;
                }
                // Clickable routes taps on the injected view to this screen's onClick(View).
                if (field.getAnnotation(Clickable.class) != null) {
                    view.setOnClickListener(this);
                }
                ColorView color = field.getAnnotation(ColorView.class);
                if (color != null) {
                    mColoredViews.add(view);
                    mColorAnnotations.add(color);
                }
            }
        }
        // Colours are applied once every field has been collected; onColorsChanged applies the
        // same list again later.
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < mColoredViews.size(); i++) {
            View view = mColoredViews.get(i);
            ColorView color = mColorAnnotations.get(i);
            // The customizer is chosen by the view's concrete class and configured afresh for each
            // view before applyChanges.
            AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(view.getClass());
            customizer.setTarget(view);
            // ColorTransparent in the annotation means no colour, and it is passed on as null.
            customizer.setForegroundColor(color.fore() == ESetting.ColorTransparent ? null : color.fore());
            customizer.setBackgroundColor(color.back() == ESetting.ColorTransparent ? null : color.back());
            customizer.setInverse(color.inv());
            customizer.setTag(color.tag());
            customizer.applyChanges();
        }
    }

    private void setupToolbar() {
        View toolbar = mLayout.findViewById(R.id.screen_toolbar_left);
        // The toolbar is looked up only when injection did not already fill mToolbar, and it is
        // used only when the view found is really a Toolbar.
        if (mToolbar == null && toolbar instanceof Toolbar) {
            mToolbar = (Toolbar) toolbar;
        }
        if (mToolbar != null) {
            // Taps on toolbar menu items go to onMenuItemClick.
            mToolbar.setOnMenuItemClickListener(this);
            mToolbar.setNavigationOnClickListener(v -> {
                // mIgnoreUpButton is read at tap time, so it can be switched at any point after
                // setup.
                if (!mIgnoreUpButton) {
                    onUpNavigationClicked(v);
                }
            });
            recolorToolbar();
        }
    }

    //endregion

    //region Identity

    @NonNull
    public abstract Class<? extends Presenter> getPresenterClass();

    @Override
    public IScreenEnum getDescriptor() {
        return mDescriptor;
    }

    @Override
    public void setDescriptor(IScreenEnum screen) {
        mDescriptor = screen;
    }

    @Override
    public ICoordinator getCoordinator() {
        return mCoordinator;
    }

    @Override
    public void setCoordinator(ICoordinator coordinator) {
        mCoordinator = coordinator;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public void setParent(IScreenEnum parent) {
        mParent = parent;
    }

    @Override
    public EScreenState getState() {
        return mState;
    }

    @Override
    public void setState(EScreenState state) {
        mState = state;
    }

    @Override
    public ViewGroup getLayout() {
        return mLayout;
    }

    @Nullable
    @Override
    public TextView getTitleView() {
        return null;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public int getMenuId() {
        // Uses the same rule as the layout: a non-empty name is looked up as a menu resource, else
        // the value is used. 0 means no menu, and invalidateMenu then inflates nothing.
        Menu menu = findAnnotation(getClass(), Menu.class);
        if (menu == null) {
            return 0;
        }
        return menu.name().isEmpty() ? menu.value() : resourceId(menu.name(), "menu");
    }

    @NonNull
    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    @NonNull
    public AbstractActivity getActivity() {
        return mScreenManager.getActivity();
    }

    @NonNull
    public Resources getResources() {
        return getActivity().getResources();
    }

    @NonNull
    public String getString(@StringRes int resId) {
        return getActivity().getString(resId);
    }

    @NonNull
    public String getString(@StringRes int resId, Object... formatArgs) {
        return getActivity().getString(resId, formatArgs);
    }

    //endregion

    //region Presenter

    @Override
    public Presenter getPresenter() {
        // Asked from the presenter manager once, keyed by the descriptor, then cached for later
        // calls.
        if (mPresenter == null) {
            mPresenter = BriaGraph.INSTANCE.getPresenterManager().getPresenter(getPresenterClass(), mDescriptor);
        }
        return mPresenter;
    }

    /**
     * The manager lets go of the presenter; this screen keeps it, so a screen that is ending (as a
     * dialog's screen does when it publishes its result) still reads its own state.
     */
    @Override
    public boolean destroyPresenter() {
        return BriaGraph.INSTANCE.getPresenterManager().destroyPresenter(mDescriptor);
    }

    @Override
    public final void onPresenterEvent2(@NonNull PresenterEvent event) {
        // Events that arrive after onDestroy are logged and not passed on; subclasses override
        // onPresenterEvent, not this final method.
        if (mState == EScreenState.DESTROYED) {
            debug("Event " + event.getType() + " after destroy dropped");
            return;
        }
        onPresenterEvent(event);
    }

    /**
     * Receives the events of the presenter once the screen subscribed to it.
     */
    public void onPresenterEvent(@NonNull PresenterEvent event) {
    }

    @Override
    public void onColorsChanged(@NonNull Set<ESetting> eChangedSet) {
        // Re-applies the annotation colours to the views collected at injection, then recolours
        // the toolbar.
        applyColors();
        recolorToolbar();
    }

    //endregion

    //region Permissions

    @Override
    public boolean checkPermission(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isPermissionNeverAskChecked(@NonNull String permission) {
        return PermissionHandler.isPermissionNeverAskChecked(getActivity(), permission);
    }

    /**
     * Asks the system for one permission; when the system says the user should be told why, the
     * explanation dialog comes first.
     */
    public void requestPermission(@NonNull String permission, int requestCode, @Nullable String explanationMessage) {
        requestOnePermission(permission, requestCode, explanationMessage);
    }

    @Override
    public void requestOnePermission(String permission, int requestCode, String explanationMessage) {
        requestMultiplePermissions(Collections.singleton(permission), requestCode, explanationMessage);
    }

    @Override
    public void requestMultiplePermissions(Set<String> permissions, int requestCode, String explanationMessage) {
        AbstractActivity activity = getActivity();
        // Every permission is requested, but only those the system flags for a rationale are
        // listed for the explanation. For example, asking for camera and microphone when only
        // camera is flagged shows a dialog that explains camera, with both in the request list.
        String[] toRequest = permissions.toArray(new String[0]);
        List<String> toExplain = new ArrayList<>();
        for (String permission : toRequest) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                toExplain.add(permission);
            }
        }
        // When nothing needs explaining, the system request goes out at once.
        if (toExplain.isEmpty()) {
            ActivityCompat.requestPermissions(activity, toRequest, requestCode);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_EXPLAIN, toExplain.toArray(new String[0]));
        bundle.putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_REQUEST, toRequest);
        bundle.putInt(PermissionExplanationDialogBuilder.REQUEST_CODE, requestCode);
        bundle.putString(PermissionExplanationDialogBuilder.MESSAGE, explanationMessage);
        Dialog dialog = PermissionExplanationDialogBuilder.INSTANCE.build(activity, bundle);
        // When the builder gives no dialog, the request goes out directly so it is not dropped.
        if (dialog == null) {
            ActivityCompat.requestPermissions(activity, toRequest, requestCode);
        } else {
            dialog.show();
        }
    }

    /**
     * Forwarded from the activity; presenters get the result through the PresenterManager.
     */
    @CallSuper
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    //endregion

    //region Hosting in a dialog or a pager

    @Nullable
    @Override
    public ScreenHolderDialog getScreenHolderDialog() {
        return mHolderDialog;
    }

    @Override
    public void setScreenHolderDialog(@Nullable ScreenHolderDialog fragment) {
        mHolderDialog = fragment;
    }

    @Override
    public void dismissScreenHolderDialog() {
        // Closes the dialog that hosts this screen; a screen that is not in a dialog is left as it
        // is.
        if (mHolderDialog != null) {
            mHolderDialog.dismiss();
        }
    }

    @Override
    public void setScreenHolderPager(@Nullable ScreenPagerAdapter adapter) {
        mHolderPager = adapter;
    }

    @Override
    public boolean isInsideDialog() {
        // Hosting is known only from the holder that setScreenHolderDialog or setScreenHolderPager
        // stored.
        return mHolderDialog != null;
    }

    @Override
    public boolean isInsidePager() {
        return mHolderPager != null;
    }

    //endregion

    //region Title, menu, results

    @Nullable
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void updateTitle() {
        // A title view, when a subclass gives one, receives the title even when it is null.
        // Otherwise the toolbar title is set only for a non-null title, so null leaves the
        // toolbar's current title.
        String title = getTitle();
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setText(title);
        } else if (mToolbar != null && title != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Rebuilds the toolbar menu from the screen's menu resource and lets the screen adjust it.
     */
    public void invalidateMenu() {
        if (mToolbar == null) {
            return;
        }
        android.view.Menu menu = mToolbar.getMenu();
        // Cleared first because inflateMenu adds to the existing items; without this, each call
        // would add another copy.
        menu.clear();
        int menuId = getMenuId();
        if (menuId != 0) {
            mToolbar.inflateMenu(menuId);
        }
        // Subclasses adjust the menu here on every rebuild, with the screen name as the filter,
        // even when there is no menu resource.
        updateMenuItems(menu, mName);
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, @Nullable String filter) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void setResultDestination(@Nullable String result) {
        mResultDestination = result;
    }

    /**
     * True when another screen asked for this screen's result.
     */
    public boolean shouldPublishResult() {
        return mResultDestination != null;
    }

    /**
     * Hands the result to the screen that showed this one for a result, as a message.
     */
    public void publishResult(@NonNull Bundle result) {
        // When this screen was not shown for a result, or its caller can no longer be found, the
        // only outcome is a log line; the result is not kept for later.
        if (mResultDestination == null) {
            Log.w(TAG, mName + ": no screen waits for a result");
            return;
        }
        // The caller is found by its screen name, not by its descriptor.
        AbstractScreen<?> destination = mScreenManager.findScreenByName(mResultDestination);
        if (destination == null) {
            Log.w(TAG, mName + ": result destination " + mResultDestination + " is gone");
            return;
        }
        // The result arrives as a message tagged with this screen's descriptor, so the caller can
        // tell results apart in onNewMessage.
        destination.onNewMessage(result, mDescriptor);
    }

    /**
     * Hands a message to another live screen of this activity; dropped when that screen is not
     * there.
     */
    public void sendMessage(@NonNull Bundle message, @NonNull IScreenEnum to) {
        // The target is looked up by the key that the screen branding gives for its descriptor.
        AbstractScreen<?> destination = mScreenManager.getScreen(mScreenManager.getScreenBranding().brand(to));
        if (destination == null) {
            debug("No " + to + " to send the message to");
            return;
        }
        destination.onNewMessage(message, mDescriptor);
    }

    /**
     * Keeps a value for this screen that outlives its re-creation (not the process).
     */
    public void save(@NonNull String key, @Nullable Object value) {
        // Keys are prefixed with the screen name so that screens do not overwrite each other's
        // values. For example, the name Contacts and the key sort store under Contacts/sort.
        BriaGraph.INSTANCE.getUiStorage().save(mName + "/" + key, value);
    }

    @Nullable
    public Object restore(@NonNull String key) {
        return BriaGraph.INSTANCE.getUiStorage().restore(mName + "/" + key);
    }

    public void showScreenForResult(@NonNull IScreenEnum screen) {
        showScreenForResult(screen, new Bundle());
    }

    public void showScreenForResult(@NonNull IScreenEnum screen, @Nullable Bundle data) {
        // A bundle passed in is changed in place by adding the caller's name; only a null bundle
        // is replaced by a new one.
        Bundle bundle = data == null ? new Bundle() : data;
        bundle.putString(KEY_RESULT_DESTINATION, mName);
        // A null dialog from an override of createDialogForResult means nothing is shown.
        ScreenHolderDialog dialog = createDialogForResult(screen, bundle);
        if (dialog != null) {
            dialog.show();
        }
    }

    public void showScreenForResult(@NonNull IScreenEnum screen, int style, @Nullable Bundle data) {
        Bundle bundle = data == null ? new Bundle() : data;
        bundle.putString(KEY_RESULT_DESTINATION, mName);
        // This variant builds the dialog itself, so an override of createDialogForResult does not
        // apply to it.
        ScreenHolderDialog.builder(getActivity()).screen(screen).style(style).bundle(bundle).build().show();
    }

    /**
     * The dialog that hosts a screen shown for a result. The bundle carries this screen's name as
     * the result destination.
     */
    @Nullable
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum whichScreen, @NonNull Bundle data) {
        return ScreenHolderDialog.builder(getActivity()).screen(whichScreen).bundle(data).build();
    }

    @Nullable
    static String resultDestinationOf(@Nullable Bundle bundle) {
        // Package-private so the screens package can read the caller's name from a bundle; a null
        // bundle or a missing key gives null.
        return bundle == null ? null : bundle.getString(KEY_RESULT_DESTINATION);
    }

    //endregion

    //region State

    @Override
    public boolean isVisible() {
        return mState == EScreenState.RESUMED;
    }

    @Override
    public boolean isStateRestored() {
        return mStateRestored;
    }

    /**
     * True when the screen was created again from a saved state.
     */
    public boolean hasSavedState() {
        return mStateRestored;
    }

    void setStateRestored(boolean restored) {
        mStateRestored = restored;
    }

    @Override
    public boolean isInTabletMode() {
        // Tablet mode means a smallest width of at least 600 dp, whatever the orientation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public boolean isInsideCallScreen() {
        return false;
    }

    @Override
    public boolean isHighMemoryScreen() {
        return false;
    }

    @Override
    public boolean shouldStayUnderKeyboard() {
        // True when the class or any superclass carries StayUnderKeyboard.
        return findAnnotation(getClass(), StayUnderKeyboard.class) != null;
    }

    @CallSuper
    @Override
    public void onSaveState(@NonNull Bundle outState) {
    }

    @CallSuper
    @Override
    public void onRestoreState(@NonNull Bundle savedInstanceState) {
        // Subclasses must call through, or isStateRestored and hasSavedState stay false.
        mStateRestored = true;
    }

    @Override
    public void onNewConfig(@Nullable Bundle config) {
        // A null config keeps the bundle already held, so mBundle stays non-null.
        if (config != null) {
            mBundle = config;
        }
    }

    //endregion

    //region Lifecycle

    @CallSuper
    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mState = EScreenState.CREATED;
        // The destination comes from whatever mBundle holds at creation; a bundle set later by
        // onNewConfig does not change it.
        mResultDestination = resultDestinationOf(mBundle);
        // The first getPresenter call here fetches and caches the presenter.
        getPresenter().subscribeColorObserver(this);
        getPresenter().subscribePermissionsRequestObserver(this);
    }

    @CallSuper
    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        mState = EScreenState.STARTED;
        updateTitle();
        // Title and menu are refreshed on every start, so changes made while the screen was
        // stopped show up.
        invalidateMenu();
    }

    @CallSuper
    @MainThread
    @Override
    public void onRestart() {
    }

    @CallSuper
    @MainThread
    @Override
    public void onResume() {
        mState = EScreenState.RESUMED;
        // Subscribes again on each resume, in addition to the subscription made in onCreate.
        getPresenter().subscribePermissionsRequestObserver(this);
    }

    @CallSuper
    @MainThread
    @Override
    public void onPause(boolean finishing) {
        mState = EScreenState.PAUSED;
    }

    @CallSuper
    @MainThread
    @Override
    public void onStop(boolean finishing) {
        mState = EScreenState.STOPPED;
        // clear disposes the subscriptions but keeps the container usable, so onStart can add new
        // ones after a restart.
        mStartStopDisposables.clear();
    }

    @CallSuper
    @MainThread
    @Override
    public void onDestroy(boolean finishing) {
        mState = EScreenState.DESTROYED;
        // A null token removes every pending callback and message, so nothing that was posted runs
        // on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        // The tracked dialog and popup are closed so they do not outlive the screen; the dialog's
        // dismiss listener still runs and calls onDialogDismissed.
        closeDialog();
        dismissPopup();
        // Only a presenter this screen fetched is unsubscribed; a screen that never asked for one
        // does not create one here.
        if (mPresenter != null) {
            mPresenter.unsubscribeColorObserver();
            mPresenter.unsubscribePermissionsRequestObserver();
        }
        // The presenter is released only when finishing; otherwise destroyPresenter is not called
        // and the manager's copy is left in place.
        if (finishing) {
            destroyPresenter();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return false;
    }

    /**
     * True when the screen handled the back press.
     */
    @Override
    public boolean onBackPressed(boolean unloading) {
        return false;
    }

    /**
     * The toolbar's up button: leaves the dialog that hosts this screen, else goes up in the
     * coordinator, else behaves as back.
     */
    public void onUpNavigationClicked(@NonNull View v) {
        // Inside a dialog, the dialog is closed. Otherwise the coordinator's flow may go up, and
        // when there is no coordinator or goUp returns false the activity handles it as a back
        // press.
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else if (mCoordinator == null || !mCoordinator.flow().goUp()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onSoftKeyboardOpen(int keyboardHeightInPx) {
    }

    @Override
    public void onSoftKeyboardClosed() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    }

    @Override
    public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum from) {
    }

    @Override
    public void onClick(View v) {
    }

    //endregion

    //region Dialogs

    public void showDialog(int which) {
        showDialog(which, null);
    }

    /**
     * Shows the dialog that createDialog makes for this id, replacing one shown before.
     */
    public void showDialog(int which, @Nullable Bundle data) {
        // The dialog is built before the old one is touched, so an id with no dialog leaves the
        // current one showing.
        Dialog dialog = createDialog(which, data);
        if (dialog == null) {
            Log.w(TAG, mName + ": no dialog for id " + which);
            return;
        }
        // The previous dialog is closed before the new one is tracked. closeDialog clears the
        // fields first, so the old dialog's dismiss listener sees a different dialog and leaves
        // the new fields alone.
        closeDialog();
        mDialog = dialog;
        mDialogId = which;
        dialog.setOnDismissListener(d -> {
            // Only the tracked dialog clears the fields, but onDialogDismissed runs for every
            // dismissal, including a dialog closed by a replacement or by onDestroy.
            if (mDialog == d) {
                mDialog = null;
                mDialogId = -1;
            }
            onDialogDismissed(which, data, d);
        });
        dialog.show();
    }

    @Nullable
    protected Dialog createDialog(int which, @Nullable Bundle data) {
        return null;
    }

    private void closeDialog() {
        if (mDialog != null) {
            Dialog dialog = mDialog;
            // Fields are cleared before dismiss so that the listener in showDialog finds mDialog
            // no longer equal to this dialog.
            mDialog = null;
            mDialogId = -1;
            dialog.dismiss();
        }
    }

    /**
     * Dismisses the dialog shown under this id, if it is the one showing.
     */
    public void dismissDialog(int which) {
        // A different id, or no dialog at all, leaves everything as it is.
        if (mDialog != null && mDialogId == which) {
            closeDialog();
        }
    }

    public void onDialogDismissed(int dialogId, @Nullable Object pData, @Nullable DialogInterface dialog) {
    }

    public void showPopupMenu(int menuId, @NonNull View anchor, int gravity) {
        // Items of this popup go to the same onMenuItemClick as the toolbar menu.
        showPopupMenu(menuId, anchor, gravity, null, this::onMenuItemClick);
    }

    public void showPopupMenu(int menuId, @NonNull View anchor, @Nullable Consumer<android.view.Menu> menuAdjuster,
                              @NonNull PopupMenu.OnMenuItemClickListener callback) {
        showPopupMenu(menuId, anchor, android.view.Gravity.NO_GRAVITY, menuAdjuster, callback);
    }

    public void showPopupMenu(int menuId, @NonNull View anchor, int gravity, @Nullable Consumer<android.view.Menu> menuAdjuster,
                              @NonNull PopupMenu.OnMenuItemClickListener callback) {
        // Only one popup is kept: the old one is dismissed before the new one is made.
        dismissPopup();
        PopupMenu popup = new PopupMenu(getActivity(), anchor, gravity);
        popup.inflate(menuId);
        if (menuAdjuster != null) {
            // The adjuster edits the inflated menu before it is shown.
            menuAdjuster.accept(popup.getMenu());
        }
        popup.setOnMenuItemClickListener(callback);
        popup.setOnDismissListener(menu -> {
            // Identity check, as for dialogs, so a late dismissal of a replaced popup does not
            // clear the newer one.
            if (mPopupMenu == popup) {
                mPopupMenu = null;
            }
        });
        mPopupMenu = popup;
        popup.show();
    }

    /**
     * Closes the popup menu this screen shows, if any.
     */
    public void dismissPopup() {
        if (mPopupMenu != null) {
            PopupMenu popup = mPopupMenu;
            // Cleared before dismiss, so the dismiss listener's identity check fails and leaves
            // the field alone.
            mPopupMenu = null;
            popup.dismiss();
        }
    }

    //endregion

    //region Helpers

    /**
     * Tells the user that calls and messages need Wi-Fi, for accounts that register over Wi-Fi only.
     */
    public void checkWiFiWarning() {
        // Shows the alert every time it is called; the OK button only closes it.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.tNotConnectedToWiFi)
                .setMessage(R.string.tWiFiWarning)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Colours the screen's toolbar from the brand settings again.
     */
    public void recolorToolbar() {
        if (mToolbar == null) {
            return;
        }
        // Only the target is set before applyChanges; no colours are passed from here.
        AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(mToolbar.getClass());
        customizer.setTarget(mToolbar);
        customizer.applyChanges();
    }

    public void toastShort(@Nullable String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void toastShort(@StringRes int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(@Nullable String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    public void toastLong(@StringRes int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    /**
     * The undo bar of the activity, laid over the bottom of its content; made on first use.
     */
    @Nullable
    public UndoActionView getUndoAction() {
        AbstractActivity activity = getActivity();
        // Looked up by the shared id first, so repeated calls return the same bar.
        View existing = activity.findViewById(UNDO_ACTION_VIEW_ID);
        if (existing instanceof UndoActionView) {
            return (UndoActionView) existing;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is added only when the activity's content root is a FrameLayout; otherwise null
        // is returned.
        if (!(content instanceof android.widget.FrameLayout)) {
            return null;
        }
        UndoActionView undo = new UndoActionView(activity);
        undo.setId(UNDO_ACTION_VIEW_ID);
        // Full width, wrapped height and pinned to the bottom; because it is added last, it is
        // drawn over the content.
        content.addView(undo, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        return undo;
    }

    public void showSnack(@NonNull String text) {
        // Snackbar searches upward from mLayout for a parent to show in, so the screen's layout
        // must be attached.
        Snackbar.make(mLayout, text, Snackbar.LENGTH_LONG).show();
    }

    public void showSnack(@StringRes int resId) {
        Snackbar.make(mLayout, resId, Snackbar.LENGTH_LONG).show();
    }

    public boolean post(@NonNull Runnable runnable) {
        // Returns false when the main looper is quitting and the runnable was not queued.
        return mHandler.post(runnable);
    }

    public boolean post(@NonNull Runnable runnable, long delayMs) {
        return mHandler.postDelayed(runnable, delayMs);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // With no keyboard service or no layout there is nothing to hide; the token is that of the
        // window the layout is attached to.
        if (imm != null && mLayout != null) {
            imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        }
    }

    protected void debug(@Nullable String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    //endregion

    @NonNull
    @Override
    public String toString() {
        // Class name, screen name and state, for logs.
        return getClass().getSimpleName() + "[" + mName + ", " + mState + "]";
    }
}
