/*
 * Serializable screen identifier that names its screen set, the screen class to create and an
 * optional parent. name() and ordinal() match Enum's own methods, so an enum meets them with no
 * extra code.
 */
package com.lanvino.common.uiframework.screens;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public interface IScreenEnum extends Serializable {

    long serialVersionUID = 1L;

    @NonNull IScreenSetEnum getScreenSet();

    Class<? extends AbstractScreen> getScreenClass();

    String name();

    int ordinal();

    @Nullable IScreenEnum getParent();
}
