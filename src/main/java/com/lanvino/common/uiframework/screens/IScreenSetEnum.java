/*
 * Identifies a group of screens by a non-null name and an ordinal, matching Enum's methods.
 */
package com.lanvino.common.uiframework.screens;

import androidx.annotation.NonNull;

public interface IScreenSetEnum {
    @NonNull String getName();
    int ordinal();
}
