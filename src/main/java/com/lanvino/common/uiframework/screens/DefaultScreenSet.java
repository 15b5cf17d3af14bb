/*
 * Screen set with the single value NONE, whose name is the enum constant's own name.
 */
package com.lanvino.common.uiframework.screens;

import androidx.annotation.NonNull;

public enum DefaultScreenSet implements IScreenSetEnum {

    NONE;

    @NonNull
    @Override
    public String getName() {
        return name();
    }
}
