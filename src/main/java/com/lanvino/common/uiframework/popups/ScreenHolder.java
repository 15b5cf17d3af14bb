package com.lanvino.common.uiframework.popups;

/**
 * Something other than the activity that hosts screens: a pager adapter or a dialog. The
 * ScreenManager tells the screens it shows through one.
 */
public interface ScreenHolder {
}
