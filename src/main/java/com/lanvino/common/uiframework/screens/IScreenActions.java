/*
 * Contract between a screen and the framework. It covers identity (descriptor enum, name and
 * parent enum), coordinator and presenter access, its layout, title and toolbar views, permission
 * checks, and hosting inside a dialog or pager. It also has state save and restore plus lifecycle,
 * key, keyboard, activity-result, picture-in-picture and message callbacks. Pause, stop and
 * destroy receive a finishing flag. Because onSaveState and onRestoreState are marked CallSuper,
 * overrides must call the parent implementation.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.ScreenPagerAdapter;

public interface IScreenActions<Presenter extends AbstractPresenter> {

    IScreenEnum getDescriptor();
    void        setDescriptor(IScreenEnum screen);

    ICoordinator getCoordinator();
    void         setCoordinator(ICoordinator coordinator);

    String      getName();
    void        setName(String name);

    IScreenEnum getParent();
    void        setParent(IScreenEnum parent);

    /**
     * State uses the EScreenState enum nested in AbstractScreen.
     */
    AbstractScreen.EScreenState    getState();
    void            setState(AbstractScreen.EScreenState state);

    ViewGroup   getLayout();
    TextView    getTitleView();
    Toolbar     getToolbar();
    @MenuRes int getMenuId();

    boolean checkPermission(@NonNull String permission);
    boolean isPermissionNeverAskChecked(@NonNull String permission);

    @Nullable
    ScreenHolderDialog getScreenHolderDialog();
    /**
     * A screen can be placed in a ScreenHolderDialog or given a pager adapter, and these setters
     * accept null.
     */
    void setScreenHolderDialog(@Nullable ScreenHolderDialog fragment);
    void dismissScreenHolderDialog();
    void setScreenHolderPager(@Nullable ScreenPagerAdapter adapter);

    @Nullable
    String getTitle();
    void   updateTitle();

    void setResultDestination(@Nullable String result);

    Presenter getPresenter();
    boolean   destroyPresenter();

    boolean isVisible();
    boolean isStateRestored();
    boolean isInsideDialog();
    boolean isInsidePager();
    boolean isInTabletMode();
    boolean isInsideCallScreen();
    boolean isHighMemoryScreen();

    boolean shouldStayUnderKeyboard();

    @CallSuper
    void onSaveState(@NonNull Bundle outState);

    @CallSuper
    void onRestoreState(@NonNull Bundle savedInstanceState);
    /**
     * A new configuration arrives as an optional bundle, separate from the saved instance state
     * handed to onCreate and onStart.
     */
    void onNewConfig(@Nullable Bundle config);

    void onCreate(@Nullable Bundle savedInstanceState);
    void onStart(@Nullable Bundle savedInstanceState);
    void onRestart();
    void onResume();
    void onPause(boolean finishing);
    void onStop(boolean finishing);
    void onDestroy(boolean finishing);

    boolean onKeyDown(int keyCode, @NonNull KeyEvent event);
    boolean onBackPressed(boolean unloading);

    /**
     * The keyboard-open callback passes the keyboard height in pixels.
     */
    void onSoftKeyboardOpen(int keyboardHeightInPx);
    void onSoftKeyboardClosed();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig);

    /**
     * Receives a bundle message together with the screen enum it came from.
     */
    void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum from);

}
