/*
 * newInstance puts the XML resource id in the arguments and the host in a field. onCreate inflates
 * the resource, walks the tree to build one PrefInfo per preference, registers itself as each
 * preference's click and change listener, and then tells the host. Clicks and changes are mapped
 * back to their PrefInfo by identity before they reach the host. Because the host is held only in
 * a field, a fragment that the system recreates by itself has none; its clicks then go to the
 * platform's own handling, and its changes are still saved.
 */
package com.lanvino.voip.ui.main.settings.core;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of preferences, inflated from an XML resource. Each preference is described by a
 * {@link PrefInfo} (its kind and, when its key names one, its GUI element); the host hears of
 * them once the page is made, and of clicks and changes. Values persist under their keys.
 */
@SuppressWarnings("deprecation")
public class CpcPreferenceFragment extends android.preference.PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final String ARG_XML = "ARG_XML";

    public enum EPrefType {
        Preference,
        CheckBox,
        EditText
    }

    public static class PrefInfo {
        @NonNull
        public final EPrefType type;
        /** The element the preference's key names, or null. */
        @Nullable
        public final EGuiElement guiElement;
        @NonNull
        public final Preference preference;

        PrefInfo(@NonNull EPrefType type, @Nullable EGuiElement guiElement, @NonNull Preference preference) {
            this.type = type;
            this.guiElement = guiElement;
            this.preference = preference;
        }
    }

    public interface IHost {
        void onPreferencesCreated(@NonNull CpcPreferenceFragment fragment);

        /** True when the host handled the click. */
        boolean onPreferenceClicked(@NonNull PrefInfo info);

        void onPreferenceChanged(@NonNull PrefInfo info, @Nullable Object newValue);
    }

    /**
     * Filled in tree order by collect, with categories flattened away; cleared and rebuilt on each
     * onCreate.
     */
    private final List<PrefInfo> mInfos = new ArrayList<>();
    @Nullable
    private IHost mHost;

    @NonNull
    public static CpcPreferenceFragment newInstance(@XmlRes int xml, @NonNull IHost host) {
        CpcPreferenceFragment fragment = new CpcPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_XML, xml);
        fragment.setArguments(args);
        fragment.mHost = host;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing argument bundle or an id of 0 leaves the page empty, and the host is never
        // told.
        if (args == null || args.getInt(ARG_XML) == 0) {
            return;
        }
        addPreferencesFromResource(args.getInt(ARG_XML));
        mInfos.clear();
        collect(getPreferenceScreen());
        if (mHost != null) {
            mHost.onPreferencesCreated(this);
        }
    }

    private void collect(@Nullable PreferenceGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Any group except a PreferenceScreen is entered, so a category holding two checkboxes
            // yields two CheckBox entries and none for itself; a nested PreferenceScreen becomes a
            // single entry, and its own children get no listeners.
            if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                collect((PreferenceGroup) preference);
                continue;
            }
            // CheckBoxPreference is tested first, and subclasses count as their base kind;
            // anything else, including a nested screen, is a plain Preference.
            EPrefType type = preference instanceof CheckBoxPreference ? EPrefType.CheckBox
                    : preference instanceof EditTextPreference ? EPrefType.EditText
                    : EPrefType.Preference;
            mInfos.add(new PrefInfo(type, EGuiElement.getValue(preference.getKey()), preference));
            preference.setOnPreferenceClickListener(this);
            preference.setOnPreferenceChangeListener(this);
        }
    }

    @NonNull
    public List<PrefInfo> getPrefInfos() {
        // Returns the live list, not a copy.
        return mInfos;
    }

    @Nullable
    private PrefInfo find(@NonNull Preference preference) {
        for (PrefInfo info : mInfos) {
            if (info.preference == preference) {
                return info;
            }
        }
        return null;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PrefInfo info = find(preference);
        // Returns false when there is no host or the preference was not collected, so the click
        // goes on to the platform's own handling.
        return mHost != null && info != null && mHost.onPreferenceClicked(info);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PrefInfo info = find(preference);
        if (mHost != null && info != null) {
            mHost.onPreferenceChanged(info, newValue);
        }
        // Always true, so every change is saved whatever the host does with it.
        return true;
    }
}
