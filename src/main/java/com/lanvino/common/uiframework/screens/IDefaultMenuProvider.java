/*
 * Toolbar menu contract: it names a menu resource, refreshes the items of an inflated menu against
 * an optional filter string, and handles item clicks.
 */
package com.lanvino.common.uiframework.screens;

import android.view.Menu;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public interface IDefaultMenuProvider extends Toolbar.OnMenuItemClickListener {

    @MenuRes
    int getMenuId();

    void updateMenuItems(@NonNull Menu menu, @Nullable String filter);
}
