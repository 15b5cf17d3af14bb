package com.lanvino.voip.ui.main.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.XmlRes;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.List;

/**
 * A screen of preference pages shown one at a time in preference_screen_container. The page
 * without a parent comes first, or the page whose GUI element the bundle names (KEY_PAGE); a
 * preference whose key names another page's GUI element opens that page, and back returns to the
 * parent page. A presenter that keeps the values itself (IValues) gives and takes them by key, and
 * each of its events shows them again.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractPreferenceScreen<Presenter extends AbstractPresenter> extends AbstractScreen<Presenter>
        implements CpcPreferenceFragment.IHost {

    public static final String KEY_PAGE = "preference_page";

    /** A presenter that keeps the preferences' values, by key. */
    public interface IValues {
        /** The value of the preference of that key: a Boolean for a check box, else text; null if none. */
        @Nullable
        Object getValue(@NonNull String key);

        void setValue(@NonNull String key, @Nullable Object value);
    }

    public static class PreferencePage {
        @NonNull
        public final EGuiElement guiElement;
        @StringRes
        public final int title;
        @XmlRes
        public final int xml;
        @Nullable
        public final PreferencePage parent;

        public PreferencePage(@NonNull EGuiElement guiElement, @StringRes int title, @XmlRes int xml, @Nullable PreferencePage parent) {
            this.guiElement = guiElement;
            this.title = title;
            this.xml = xml;
            this.parent = parent;
        }
    }

    private List<PreferencePage> mPages;
    @Nullable
    private PreferencePage mCurrentPage;
    @Nullable
    private CpcPreferenceFragment mFragment;

    protected abstract List<PreferencePage> getPreferencePages();

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPages = getPreferencePages();
        String first = savedInstanceState == null ? null : savedInstanceState.getString(KEY_PAGE);
        for (PreferencePage page : mPages) {
            if (first == null ? page.parent == null : page.guiElement.name().equals(first)) {
                showPage(page);
                break;
            }
        }
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    private void showPage(@NonNull PreferencePage page) {
        mCurrentPage = page;
        FragmentManager manager = getActivity().getFragmentManager();
        manager.beginTransaction()
                .replace(R.id.preference_screen_container, mFragment = CpcPreferenceFragment.newInstance(page.xml, this))
                .commit();
        updateTitle();
    }

    @Nullable
    @Override
    public String getTitle() {
        return mCurrentPage == null ? null : getString(mCurrentPage.title);
    }

    @Override
    public boolean onBackPressed(boolean unloading) {
        if (!unloading && mCurrentPage != null && mCurrentPage.parent != null) {
            showPage(mCurrentPage.parent);
            return true;
        }
        return super.onBackPressed(unloading);
    }

    @Override
    public void onPreferencesCreated(@NonNull CpcPreferenceFragment fragment) {
        for (CpcPreferenceFragment.PrefInfo info : fragment.getPrefInfos()) {
            updateValue(info);
        }
    }

    @Override
    public boolean onPreferenceClicked(@NonNull CpcPreferenceFragment.PrefInfo info) {
        if (info.guiElement == null) {
            return false;
        }
        for (PreferencePage page : mPages) {
            if (page.guiElement == info.guiElement && page != mCurrentPage) {
                showPage(page);
                return true;
            }
        }
        return false;
    }

    /** The new value is stored once this returns, so the preference is shown again after. */
    @Override
    public void onPreferenceChanged(@NonNull CpcPreferenceFragment.PrefInfo info, @Nullable Object newValue) {
        if (getPresenter() instanceof IValues) {
            ((IValues) getPresenter()).setValue(info.preference.getKey(), newValue);
        }
        post(() -> updateValue(info));
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (mFragment != null && mFragment.getPreferenceScreen() != null) {
            onPreferencesCreated(mFragment);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateValue(@NonNull CpcPreferenceFragment.PrefInfo info) {
        if (getPresenter() instanceof IValues) {
            Object value = ((IValues) getPresenter()).getValue(info.preference.getKey());
            if (info.preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) info.preference).setChecked(Boolean.TRUE.equals(value));
            } else if (info.preference instanceof EditTextPreference) {
                ((EditTextPreference) info.preference).setText(value == null ? "" : value.toString());
            }
        }
        postProcessUpdateValue(info);
    }

    /**
     * Lets a screen adjust how a preference shows its value.
     */
    protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo pi) {
    }
}
