/*
 * Lists the screens of the login flow as enum constants. Each constant names the screen class to
 * build and an optional parent screen, and the screen framework reads these through
 * getScreenClass, getParent and getScreenSet. Every constant belongs to the NONE screen set.
 */
package com.lanvino.voip.ui.login.misc;

import androidx.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.login.authentication.LoginScreen;
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorScreen;
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen;
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.sendlog.SendLogScreen;
import com.lanvino.voip.ui.shared.migration.ImportScreen;

public enum ELoginScreenList
        implements IScreenEnum {

    LOGIN_PORTRAIT_COORDINATOR(LoginCoordinatorScreen.class),

    LOGIN_SCREEN(LoginScreen.class),
    /**
     * Only this constant has a parent. LOGIN_SCREEN is declared above it because a constructor
     * argument may refer only to constants that are already constructed.
     */
    LOGIN_ABOUT_SCREEN(AboutScreen.class, LOGIN_SCREEN),

    SEND_LOG(SendLogScreen.class),

    IMPORT_SCREEN(ImportScreen.class),

    PROFILE_LIST_SCREEN(ProfileListScreen.class),

    ONBOARDING_SCREEN(OnboardingWebViewScreen.class);

    private Class<? extends AbstractScreen> mClass;
    private IScreenEnum mParent;
    private IScreenSetEnum mScreenSet;

    /**
     * Every constant except LOGIN_ABOUT_SCREEN uses this form, which leaves the parent null.
     */
    ELoginScreenList(Class<? extends AbstractScreen> screenClass) {
        this(screenClass, null);
    }

    ELoginScreenList(Class<? extends AbstractScreen> screenClass, ELoginScreenList parent) {
        mClass = screenClass;
        mParent = parent;
        // Always NONE, because neither constructor accepts another screen set.
        mScreenSet = DefaultScreenSet.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public String toString() {
        // Gives text such as "Screen name: LOGIN_SCREEN | Class: LoginScreen". name() and valueOf
        // are unaffected by this override.
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }

}
