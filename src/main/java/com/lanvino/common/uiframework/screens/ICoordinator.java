/*
 * Coordinator contract: it reports which screens are visible, may supply an intent handler, and
 * hands out navigation proxies with or without a starting bundle.
 */
package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;

import java.util.Set;

public interface ICoordinator {

    @NonNull
    Set<IScreenEnum> getVisibleScreens();

    @Nullable
    AbstractIntentHandler getIntentHandler();

    @NonNull
    INavigationFlow.NavigationProxy flow();

    @NonNull
    INavigationFlow.NavigationProxy flow(@Nullable Bundle bundle);

}
