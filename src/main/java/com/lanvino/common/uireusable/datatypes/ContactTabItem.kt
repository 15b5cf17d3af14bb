/*
 * Describes one contacts tab: its filter type, string and icon resource ids, which menu controls
 * it offers, the screen it shows, and its search state. It implements Serializable, so serializing
 * it also requires every field value, such as screen, to be serializable.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.GlobalConstants
import java.io.Serializable

class ContactTabItem(var tagName: GlobalConstants.EContactsFilterType,
                     var textNameId: Int = 0,
                     var hasSubFilter: Boolean = false,
                     var hasSwitcher: Boolean = false,
                     var hasSearchFromMenu: Boolean = true,
                     var screen: IScreenEnum,
                     var lastSearchString: String? = "",
                     val hasRemoteContact: Boolean = false,
                     val cleanSearchOnClose: Boolean = true,
                     var visibility: Boolean = true,
                     var iconTabId: Int = 0
) : Serializable
