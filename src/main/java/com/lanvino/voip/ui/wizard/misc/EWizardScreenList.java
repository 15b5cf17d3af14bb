/*
 * Lists the wizard's screens for the screen framework, each constant holding its screen class or
 * null. The constructor sets NONE as every constant's screen set. getParent always returns null,
 * so no wizard screen has a parent in the framework. toString gives a readable name for logs.
 */
package com.lanvino.voip.ui.wizard.misc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.shared.migration.ImportScreen;
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen;
import com.lanvino.voip.ui.wizard.screens.DataCollectionScreen;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.LocationServiceScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionPhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen;
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen;

/**
 * Screens of the first-run wizard. WIZARD_COORDINATOR hosts the pages, which WizardManager lists.
 * PAGE_NEXT and PAGE_KILL are no screens: a page goes to them to ask the coordinator for the next
 * page, or to end the application. Every constant gets DefaultScreenSet.NONE as its screen set.
 */
public enum EWizardScreenList
        implements IScreenEnum {

    /**
     * This is the screen that hosts the wizard pages; it is the constant WizardActivity uses as
     * its coordinator.
     */
    WIZARD_COORDINATOR(WizardCoordinatorScreen.class),

    EULA(EulaScreen.class),

    SUBSCRIPTION_PHONE_STATE(SubscriptionPhoneStateScreen.class),

    PHONE_STATE(PhoneStateScreen.class),

    LOCATION_SERVICES(LocationServiceScreen.class),

    DOZE_MODE(DozeModeScreen.class),

    CALL_HEAD(CallHeadScreen.class),

    MICROPHONE_PERMISSION(MicrophonePermissionScreen.class),

    WHATS_NEW(WhatsNewScreen.class),

    IMPORT(ImportScreen.class),

    SUBSCRIPTION_INTRO(SubscriptionIntroScreen.class),

    SUBSCRIPTION(SubscriptionScreen.class),

    DATA_COLLECTION(DataCollectionScreen.class),

    /**
     * This constant and PAGE_KILL have a null class, so the framework gets no screen to build for
     * them.
     */
    PAGE_NEXT(null),

    PAGE_KILL(null);

    /**
     * This is null only for PAGE_NEXT and PAGE_KILL.
     */
    @Nullable
    private final Class<? extends AbstractScreen> mClass;
    /**
     * This is the same value (DefaultScreenSet.NONE) for every constant.
     */
    private final IScreenSetEnum mScreenSet;

    EWizardScreenList(@Nullable Class<? extends AbstractScreen> screenClass) {
        mClass = screenClass;
        mScreenSet = DefaultScreenSet.NONE;
    }

    /**
     * Null for PAGE_NEXT and PAGE_KILL, which the coordinator handles itself.
     */
    @Override
    @Nullable
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    @Nullable
    public IScreenEnum getParent() {
        // Every wizard screen is top-level.
        return null;
    }

    @Override
    public String toString() {
        // For example, EULA gives "Screen name: EULA | Class: EulaScreen" and PAGE_NEXT gives
        // "Screen name: PAGE_NEXT | Class: none".
        return "Screen name: " + this.name() + " | Class: " + (mClass == null ? "none" : mClass.getSimpleName());
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }

}
