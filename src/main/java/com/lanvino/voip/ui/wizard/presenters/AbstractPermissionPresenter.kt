/*
 * Base presenter for wizard screens that each show a logo, title, description and two buttons.
 * Subclasses supply those values. The client config's GUI visibility map decides whether the left
 * button and the checkbox appear.
 */
package com.lanvino.voip.ui.wizard.presenters

import androidx.annotation.DrawableRes
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.presenters.AbstractPresenter

abstract class AbstractPermissionPresenter : AbstractPresenter() {
    @get:DrawableRes
    abstract val logo: Int
    abstract val tittle: String
    abstract val description: String
    abstract val labelLeft: String
    abstract val labelRight: String

    fun shoudShowLeftButton(): Boolean {
        // Any value other than Hidden, including a missing entry, shows the button.
        return ClientConfig.get().guiVisibilities[EGuiElement.WizardLeftButton] != EGuiVisibility.Hidden
    }

    fun shoudShowCheckBoxButton(): Boolean {
        return ClientConfig.get().guiVisibilities[EGuiElement.WizardCheckBox] != EGuiVisibility.Hidden
    }
}
