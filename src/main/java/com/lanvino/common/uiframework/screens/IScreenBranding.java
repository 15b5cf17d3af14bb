/*
 * Maps a screen to the screen enum used in its place; as a single-method interface it can be a
 * lambda.
 */
package com.lanvino.common.uiframework.screens;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface IScreenBranding {

    IScreenEnum brand(@NonNull IScreenEnum screen);
}
