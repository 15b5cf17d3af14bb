package com.lanvino.voip.ui.ptt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;

/**
 * Screens of the push-to-talk activity: the call screen it opens on and the two choice dialogs
 * that screen shows. Every constant gets DefaultScreenSet.NONE as its screen set.
 */
public enum EPttScreenList
        implements IScreenEnum {

    PTT_CALL_SCREEN(PttCallScreen.class),

    PTT_MUTE_CHOICES(PttMuteChoicesScreen.class),

    PTT_AUDIO_DEVICE_CHOICE(PttAudioDeviceChoiceScreen.class);

    private final Class<? extends AbstractScreen> mClass;
    private final IScreenSetEnum mScreenSet;

    EPttScreenList(Class<? extends AbstractScreen> screenClass) {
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
        return null;
    }

    @Override
    public String toString() {
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }

}
