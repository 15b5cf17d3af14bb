package com.lanvino.voip.ui.main.settings.singlecolorpicker;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * The colour picker's presenter: the screen keeps the colour and the setting it is for, and
 * hands both back as its result.
 */
public class SingleColorPickerPresenter extends AbstractPresenter {
}
