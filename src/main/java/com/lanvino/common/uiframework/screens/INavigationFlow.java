/*
 * Navigation contract with three moves (to a screen, back and up), each taking an optional bundle;
 * back and up return a boolean. NavigationProxy binds a flow to a bundle so a caller can chain
 * withBundle() and then one move.
 */
package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface INavigationFlow {

    void    goTo(@NonNull IScreenEnum nextScreen, @Nullable Bundle bundle);
    boolean goBack(@Nullable Bundle bundle);
    boolean goUp(@Nullable Bundle bundle);

    final class NavigationProxy {

        private final INavigationFlow mNavigationFlow;
        private Bundle mBundle;

        public NavigationProxy(@NonNull INavigationFlow navigationFlow, @Nullable Bundle bundle) {
            mNavigationFlow = navigationFlow;
            mBundle = bundle;
        }

        @NonNull
        public NavigationProxy withBundle(@Nullable Bundle bundle) {
            // Replaces the held bundle rather than merging into it, so null makes the next move
            // carry no bundle.
            mBundle = bundle;
            return this;
        }

        public boolean goBack() {
            return mNavigationFlow.goBack(mBundle);
        }

        public boolean goUp() {
            return mNavigationFlow.goUp(mBundle);
        }

        public void goTo(@NonNull IScreenEnum nextScreen) {
            mNavigationFlow.goTo(nextScreen, mBundle);
        }
    }
}
