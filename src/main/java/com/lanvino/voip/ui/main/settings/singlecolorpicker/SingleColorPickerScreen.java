/*
 * Shows a color picker for one setting, then sends the chosen color back with that setting's name.
 * onCreate passes its bundle to parseBundle, which reads the original color and the setting name.
 * parseBundle shows the original color as the current color, unless onSaveState had stored an
 * in-progress color in that bundle. Choosing the save menu item publishes the current color and
 * the setting name together, then dismisses the dialog.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.voip.R;
import com.rarepebble.colorpicker.ColorPickerView;

@Layout(R.layout.single_color_picker_screen)
@Menu(R.menu.single_color_picker_menu)
public class SingleColorPickerScreen extends AbstractScreen<SingleColorPickerPresenter> {
    public static final String TAG = "SingleColorPickerScreen";
    /**
     * The same key names the incoming original color and the outgoing chosen color, so a caller
     * reads its result under the key it used to pass the color in.
     */
    public static final String KEY_COLOR = "SingleColorPickerPresenter.Color";
    public static final String KEY_SETTING = "SingleColorPickerPresenter.Setting";

    /**
     * onSaveState writes the picker's current color under this key, and parseBundle reads it back,
     * so an unsaved choice survives the screen being recreated.
     */
    private static final String UI_STATE_COLOR = "SingleColorPickerPresenter.UIState.Color";

    @InjectView(R.id.single_color_picker_screen_color_picker_view)
    private ColorPickerView mColorPicker;

    private int mOriginalColor;
    private String mSettingName;

    @Override
    @MainThread
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseBundle(savedInstanceState);
    }

    @Override
    public void onSaveState(@NonNull final Bundle outState) {
        outState.putInt(UI_STATE_COLOR, mColorPicker.getColor());
        super.onSaveState(outState);
    }

    @Override
    @NonNull
    public Class<? extends SingleColorPickerPresenter> getPresenterClass() {
        return SingleColorPickerPresenter.class;
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tSelectColors);
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(final MenuItem item) {
        // The setting name is sent back unchanged next to the color, so whoever receives the
        // result can tell which setting the color belongs to.
        if (item.getItemId() == R.id.mi_single_color_picker_save) {
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_COLOR, mColorPicker.getColor());
            bundle.putString(KEY_SETTING, mSettingName);
            publishResult(bundle);
            dismissScreenHolderDialog();
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent presenterEvent) {
    }

    public void parseBundle(Bundle bundle) {
        // With no bundle, the picker keeps whatever colors it already had; the null case is only
        // reported through CrashInDebug.
        if (bundle == null) {
            CrashInDebug.with(TAG, "Bundle is null.");
            return;
        }
        if (bundle.containsKey(KEY_COLOR)) {
            mOriginalColor = bundle.getInt(KEY_COLOR);
            mColorPicker.setOriginalColor(mOriginalColor);
        }
        if (bundle.containsKey(KEY_SETTING)) {
            mSettingName = bundle.getString(KEY_SETTING);
        }
        // default color is original color
        mColorPicker.setCurrentColor(mOriginalColor);

        // This is applied last, so it wins. Example: KEY_COLOR red and UI_STATE_COLOR blue give
        // red as the original color and blue as the current one.
        if (bundle.containsKey(UI_STATE_COLOR)) {
            mColorPicker.setCurrentColor(bundle.getInt(UI_STATE_COLOR));
        }
    }
}
