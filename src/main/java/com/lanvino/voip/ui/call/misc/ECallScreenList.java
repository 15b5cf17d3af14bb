/*
 * Lists the screens the call activity can show, and each one maps to the AbstractScreen class the
 * UI framework creates for it. Every constant is a top-level screen with no parent and uses the
 * same screen set.
 */
package com.lanvino.voip.ui.call.misc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.screens.CallScreen;
import com.lanvino.voip.ui.shared.callstats.CallStatsScreen;

/**
 * Screens of the call activity. Every constant gets DefaultScreenSet.NONE as its screen set.
 */
public enum ECallScreenList
        implements IScreenEnum {

    /**
     * The activity's main screen, which CallActivity returns as its coordinator descriptor.
     */
    CALL_SCREEN(CallScreen.class),
    /**
     * Opened in a dialog from the call screen's stats button.
     */
    CALL_STATS(CallStatsScreen.class);

    private final Class<? extends AbstractScreen> mClass;
    private final IScreenSetEnum mScreenSet;

    ECallScreenList(Class<? extends AbstractScreen> screenClass) {
        mClass = screenClass;
        mScreenSet = DefaultScreenSet.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    @Nullable
    public IScreenEnum getParent() {
        // A null parent makes every screen here a root screen.
        return null;
    }

    @Override
    public String toString() {
        // For example "Screen name: CALL_STATS | Class: CallStatsScreen".
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }

}
