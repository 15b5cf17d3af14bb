/*
 * Builds the BroadWorks settings screen as a tree of ten preference pages: one root page and nine
 * child pages that each name the root as their parent, all handed to the base class for display.
 * Presenter events go to the base class first, and a long-message event also shows its text as a
 * toast. After the base class refreshes a plain preference, a non-empty string from the presenter
 * for that GUI element replaces its summary.
 */
package com.lanvino.voip.ui.main.settings.bw;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public class BwSettingsScreen extends AbstractPreferenceScreen<BwSettingsPresenter> {

	public BwSettingsScreen() {}

	@Override
	public void onPresenterEvent(final @NonNull PresenterEvent pEvent) {
		super.onPresenterEvent(pEvent);
		// The payload is cast to String without a check, so this event type must carry a String
		// (or null); any other payload type throws ClassCastException.
		if(pEvent.getType() == BwSettingsPresenter.Events.SHOW_MESSAGE_LONG) {
			toastLong((String)pEvent.getData());
		}
	}

	@Override
    protected List<PreferencePage> getPreferencePages(){
        List<PreferencePage> pages = new ArrayList<>();
		// The root page has a null parent, and every later page passes g as its parent, so the
		// tree is one level deep below the root.
		final PreferencePage g = new PreferencePage(EGuiElement.BroadworksGlobalScreen, R.string.tBroadWorks, R.xml.bw_settings_v2, null);
		final PreferencePage ec = new PreferencePage(EGuiElement.BroadworksEnterpriseCalls, R.string.t_enterprise_calls, R.xml.bw_settings_v2_enterprise_calls, g);
		final PreferencePage a = new PreferencePage(EGuiElement.BroadworksAccount, R.string.tAccount, R.xml.bw_settings_v2_account, g);
		final PreferencePage aw = new PreferencePage(EGuiElement.BroadworksAnywhere, R.string.t_broadworks_anywhere, R.xml.bw_settings_v2_bw_anywhere, g);
		final PreferencePage cfA =	new PreferencePage(EGuiElement.BroadworksCallForwardAlways, R.string.t_call_forward_always, R.xml.bw_settings_v2_call_forward_always, g);
		final PreferencePage cfB =	new PreferencePage(EGuiElement.BroadworksCallForwardBusy, R.string.t_call_forward_busy, R.xml.bw_settings_v2_call_forward_busy, g);
		final PreferencePage cfNA =	new PreferencePage(EGuiElement.BroadworksCallForwardNoAnswer, R.string.t_call_forward_no_answer, R.xml.bw_settings_v2_call_forward_no_answer, g);
		final PreferencePage dnd = new PreferencePage(EGuiElement.BroadworksDoNotDisturb, R.string.t_do_not_disturb, R.xml.bw_settings_v2_do_not_disturb, g);
		final PreferencePage ro = new PreferencePage(EGuiElement.BroadworksRemoteOffice, R.string.t_remote_office, R.xml.bw_settings_v2_remote_office, g);
		final PreferencePage sr = new PreferencePage(EGuiElement.BroadworksSimultaneousRing, R.string.t_simultaneous_ring, R.xml.bw_settings_v2_simultaneous_ring, g);
		// The list holds the root first, then the children in the order they are added here.
		pages.add(g);
		pages.add(ec);
		pages.add(a);
		pages.add(aw);
		pages.add(cfA);
		pages.add(cfB);
		pages.add(cfNA);
		pages.add(dnd);
		pages.add(ro);
		pages.add(sr);
        return pages;
    }

	@Override
	public @NonNull Class<? extends BwSettingsPresenter> getPresenterClass() {
		return BwSettingsPresenter.class;
	}

	@Override
	protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo pi) {
		super.postProcessUpdateValue(pi);
		// Only entries of the plain Preference type get a summary from the presenter; other types
		// keep whatever the base class set.
		if(pi.type == CpcPreferenceFragment.EPrefType.Preference){
			String s = getPresenter().getStringValue(pi.guiElement);
			// A null or empty value leaves the existing summary as it is, rather than blanking it.
			if (!TextUtils.isEmpty(s))
			{
				pi.preference.setSummary(s);
			}
		}
	}
}
