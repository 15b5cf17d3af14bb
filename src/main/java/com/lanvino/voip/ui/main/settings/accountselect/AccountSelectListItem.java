/*
 * Mutable data record for one row of the account chooser, read directly by the adapter and built
 * by the presenter on each list rebuild.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;

public class AccountSelectListItem {
	@DrawableRes public int mainIconDrawable;
	@DrawableRes public int pushIconDrawable;
	public String name;
	public boolean selected;
	/**
	 * Account id, used by the presenter to fetch the Account again when this row is clicked.
	 */
	public int id;
	@Nullable
	public BadgeInfo badgeInfo = null;

	public AccountSelectListItem(int id, boolean selected, @DrawableRes int mainIconDrawable, @DrawableRes int pushIconDrawable, String name, @Nullable BadgeInfo badgeInfoView) {
		this.id = id;
		this.selected = selected;
		this.name = name;
		this.mainIconDrawable = mainIconDrawable;
		this.pushIconDrawable = pushIconDrawable;
		this.badgeInfo = badgeInfoView;
	}
}
