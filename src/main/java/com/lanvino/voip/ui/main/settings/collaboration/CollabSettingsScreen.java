/*
 * Edits one collaboration conference configuration held in memory. The presenter fetches it while
 * a progress bar is shown, and SETTINGS_LOADED delivers a ConferenceConfig that the screen caches.
 * The moderation and overrun dialogs, the require-pin checkbox and a pin-entry child screen all
 * change that cached object in place. The OK menu item sends the object to the presenter to be
 * saved: success navigates up, and a save failure brings the form back. The config is carried
 * across state saves as a Parcelable, so onResume fetches again only when no config was loaded or
 * restored.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.collaboration_settings_screen)
@Menu(R.menu.collab_settings_menu)
public class CollabSettingsScreen extends AbstractScreen<CollabSettingsPresenter> implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CollabSettingsScreen";
    /**
     * Bundle key under which onSaveState stores the cached config and onRestoreState reads it
     * back.
     */
    private static final String KEY_CONFERENCE_CONFIG = "KEY_CONFERENCE_CONFIG";

    /**
     * The two ids are distinct, so createDialog can switch on the id passed to showDialog and
     * build the matching dialog.
     */
    private static final int DIALOG_CONFERENCE_MODERATION = 0x00d00001;
    private static final int DIALOG_CONFERENCE_OVERRUN = 0x00d00002;

    @InjectView(R.id.collab_settings_main_container)
    private ViewGroup mContainer;
    @InjectView(R.id.collab_settings_progress_bar)
    @ColorView(fore = ESetting.ColorBrandTint)
    private ProgressBar mProgressBar;
    @InjectView(R.id.collab_settings_conference_moderation_text)
    private TextView mConferenceModerationDescription;
    @InjectView(R.id.collab_settings_require_pin_checkbox)
    private CheckBox mRequirePinCheckbox;

    @InjectView(R.id.collab_settings_overrun_minutes)
    private TextView mOverrunMinutes;

    @InjectView(R.id.collab_settings_pin_entry_text)
    private TextView mParticipantPinText;

    /**
     * Null until a load or a state restore fills it. Most handlers check it, and
     * refreshConfigItems and the checkbox handler leave the screen when it is null.
     */
    private @Nullable ConferenceConfig mLastConfig;
    /**
     * The last known participant pin. It is kept when the checkbox clears the config's pin, so
     * that checking the box again can restore it. It starts as "" so that the isEmpty check in
     * determineParticipantPin cannot fail before a load.
     */
    private @Nullable String mLocalParticipantPin = "";

    @Clickable
    @InjectView(R.id.collab_settings_conference_moderation)
    private ViewGroup mConferenceModerationButton;
    @Clickable
    @InjectView(R.id.collab_settings_overrun_time)
    private ViewGroup mOverrunButton;
    @Clickable
    @InjectView(R.id.collab_settings_pin_entry_container)
    private ViewGroup mParticipantPinButton;
    @Clickable
    @InjectView(R.id.collab_settings_require_pin_label)
    private TextView mRequirePinLabel;

    @Override
    public void onPresenterEvent(final @NonNull PresenterEvent pEvent) {
        // Events of any other type are ignored completely, and unlike the BroadWorks screen this
        // handler does not pass them to super.
        if (!(pEvent.getType() instanceof CollabSettingsPresenter.Events)) {
            return;
        }
        CollabSettingsPresenter.Events type = (CollabSettingsPresenter.Events) pEvent.getType();
        switch (type) {
            case SETTINGS_LOADED:
                mLastConfig = (ConferenceConfig) pEvent.getData();
                // Remembers the server pin so that a later uncheck followed by a recheck can put
                // it back.
                mLocalParticipantPin = mLastConfig.getParticipantPin();
                // mLastConfig is assigned before this call because the checkbox listener runs on a
                // state change and writes into the config. Here it writes back the same pin it
                // read: the loaded pin when checked, or "" when unchecked.
                mRequirePinCheckbox.setChecked(!mLastConfig.getParticipantPin().isEmpty());
                refreshConfigItems();
                break;
            case SETTINGS_LOAD_FAILED:
                toastLong(R.string.tCollab_Error_NetworkError);
                // The payload is cast to Throwable for logging, so the presenter must send the
                // error with this event.
                Log.e(TAG, type.name(), (Throwable) pEvent.getData());
                // With no config loaded there is nothing to edit, so the screen closes.
                getCoordinator().flow().goUp();
                break;
            case SETTINGS_SAVED:
                toastLong(R.string.tCollab_SettingsSavedNotice);
                getCoordinator().flow().goUp();
                break;
            case SETTINGS_SAVE_FAILED:
                toastLong(R.string.tCollab_SettingsSaveFailedNotice);
                Log.e(TAG, type.name(), (Throwable) pEvent.getData());
                // The cached edits are kept and the form is shown again, so the user can press OK
                // to retry.
                changeProgressVisibility(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once here and removed in onDestroy; refreshConfigItems detaches and
        // reattaches it.
        mRequirePinCheckbox.setOnCheckedChangeListener(this);
        recolorButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A config that is already loaded or restored is reused without a network fetch; only the
        // views are redrawn.
        if(mLastConfig == null){
            getPresenter().fetchSettings();
        }
        else{
            refreshConfigItems();
        }
        // The progress bar stays up while no config exists, or while the presenter still has a
        // request running, for example a save started before the screen paused.
        changeProgressVisibility(mLastConfig == null || getPresenter().isWaiting());
        // Paired with unsubscribe in onPause, so events are delivered only while the screen is
        // resumed.
        getPresenter().subscribe(this);
    }

    private void changeProgressVisibility(boolean modeProgress){
        if (modeProgress) {
            mContainer.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveState(@NonNull Bundle outState) {
        // Saved only once loaded; onRestoreState treats a missing entry as "keep the current
        // value".
        if(mLastConfig != null) {
            outState.putParcelable(KEY_CONFERENCE_CONFIG, mLastConfig);
        }
        super.onSaveState(outState);
    }

    @Override
    public void onRestoreState(@NonNull Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // A missing key yields null, which leaves mLastConfig unchanged.
        ConferenceConfig restoredConfig = savedInstanceState.getParcelable(KEY_CONFERENCE_CONFIG);
        if(restoredConfig != null){
            mLastConfig = restoredConfig;
        }
    }

    @SuppressLint("RxSubscribeOnError")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if(id == R.id.collab_settings_menu_ok){
            // OK does nothing before the config loads or while a request is pending, but it still
            // returns true so the menu item counts as handled.
            if(mLastConfig != null && !getPresenter().isWaiting()){
                getPresenter().saveSettings(mLastConfig);
                // The form stays hidden until SETTINGS_SAVED navigates up or SETTINGS_SAVE_FAILED
                // shows the form again.
                changeProgressVisibility(true);
                toastLong(R.string.tCollab_SettingsSavingWait);
            }
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.collab_settings_conference_moderation:
                showDialog(DIALOG_CONFERENCE_MODERATION);
                break;
            case R.id.collab_settings_overrun_time:
                showDialog(DIALOG_CONFERENCE_OVERRUN);
                break;
            case R.id.collab_settings_pin_entry_container:
                if (mLastConfig != null){
                    Bundle args = new Bundle();
                    // determineParticipantPin can store the empty-pin placeholder text as the pin.
                    // A pin containing that text is therefore passed as "", so the entry box opens
                    // empty instead of showing the placeholder.
                    args.putString("edit_box_pin_text", mLastConfig.getParticipantPin().contains(getString(R.string.tEmptyPreference)) ? "" : mLastConfig.getParticipantPin());
                    args.putInt("pin_entry_mode", 1);
                    showScreenForResult(EScreenList.PIN_ENTRY, args);
                }
                break;
            case R.id.collab_settings_require_pin_label:
                // Tapping the label flips the checkbox, which fires onCheckedChanged just as a
                // direct tap would.
                mRequirePinCheckbox.setChecked(!mRequirePinCheckbox.isChecked());
                break;
            default:
                Log.w(TAG, "Unknown button clicked: " + v.toString());
                break;
        }
    }

    @Override
    protected @Nullable Dialog createDialog(int pId, @Nullable Bundle pArgs) {
        switch (pId) {
            case DIALOG_CONFERENCE_MODERATION:
                String currentModeText  = getString(R.string.tCollab_ConferenceModerationUnmoderated);
                String overrunModeText = getString(R.string.tCollab_ConferenceModerationOverrun);
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCollab_ConferenceModerationHeader)
                        .setSingleChoiceItems(new String[]{currentModeText, overrunModeText}, getModerationSelection(),
                                (d, which) -> {
                            if (mLastConfig != null) {
                                // The choice only changes the cached config; the views are redrawn
                                // in onDialogDismissed.
                                mLastConfig.setModerated(which == 1);
                            }
                            d.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
                        .create();
            case DIALOG_CONFERENCE_OVERRUN:
                // Minute values offered for overrun. The index chosen in the dialog is mapped back
                // through this array, so the labels and values stay aligned.
                final int[] timeDeltaOptions = new int[]{0,1,5,10,15,30};
                String[] descriptions = new String[timeDeltaOptions.length];
                for (int i = 0; i < timeDeltaOptions.length; i++) {
                    if(timeDeltaOptions[i] == 0){
                        descriptions[i] = getString(R.string.tCollab_AllowOverrunMinutesZero);
                    }
                    else if(timeDeltaOptions[i] == 1){
                        descriptions[i] = getString(R.string.tCollab_AllowOverrunMinute, timeDeltaOptions[i]);
                    }
                    else {
                        descriptions[i] = getString(R.string.tCollab_AllowOverrunMinutes, timeDeltaOptions[i]);
                    }
                }
                // Preselect the largest option not exceeding the configured minutes
                int currentSelection = 0;
                int currentMinutes = mLastConfig == null ? 0 : mLastConfig.getOverrunMinutes();
                // The options are ascending, so the last match wins. For example, 7 configured
                // minutes match 0, 1 and 5 and select index 2 (5 minutes), while 40 selects index
                // 5 (30). A negative value matches nothing and stays at index 0.
                for (int i = 0; i < timeDeltaOptions.length; i++) {
                    if (timeDeltaOptions[i] <= currentMinutes) {
                        currentSelection = i;
                    }
                }
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCollab_ConferenceModerationHeaderEnd)
                        .setSingleChoiceItems(descriptions, currentSelection, (d, which) -> {
                            if(mLastConfig != null) {
                                // Stores the minute value, not the list index.
                                mLastConfig.setOverrunMinutes(timeDeltaOptions[which]);
                            }
                            d.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
                        .create();
        }
        return super.createDialog(pId, pArgs);
    }

    @Override
    public void onDialogDismissed(int dialogId, @Nullable Object pData, @Nullable DialogInterface dialog) {
        super.onDialogDismissed(dialogId, pData, dialog);
        // Both dialogs' choice handlers only change mLastConfig, so the screen is redrawn here
        // whenever a dialog closes, whether by a choice or by Cancel.
        refreshConfigItems();
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum pId, @NonNull Bundle pArgs) {
        if (pId == EScreenList.PIN_ENTRY) {
            // The pin-entry screen is hosted in a dialog, and the arguments built in onClick
            // supply its initial text and mode.
            return ScreenHolderDialog.builder(getActivity())
                    .screen(pId)
                    .style(-1)
                    .bundle(pArgs)
                    .build();
        }
        return super.createDialogForResult(pId, pArgs);
    }

    @Override
    public void onNewMessage(@NonNull Bundle pMessage, @NonNull IScreenEnum pId) {
        super.onNewMessage(pMessage, pId);
        if (pId == EScreenList.PIN_ENTRY) {
            // The pin is applied only when entry was confirmed and the result is non-empty; in any
            // other case the config stays as it was.
            boolean v = pMessage.getBoolean("pin_entered");
            String pin = pMessage.getString("edit_box_pin_result");
            if (v && !TextUtils.isEmpty(pin)) {
                if(mLastConfig != null) {
                    mLastConfig.setParticipantPin(pin);
                    // The local copy is updated too, so unchecking and then rechecking the box
                    // restores this newly entered pin.
                    mLocalParticipantPin = mLastConfig.getParticipantPin();
                }
                refreshConfigItems();
            }
        }
    }

    private void recolorButtons(){
        final View[] clickables = new View[] {
                mRequirePinCheckbox,
                mConferenceModerationButton,
                mOverrunButton,
                mParticipantPinButton,
                mRequirePinLabel
        };

        final int selectedColor = getPresenter().getBrandColor();
        for(View button : clickables){
            // Each clickable view gets a new background built from the presenter's brand color.
            // The new background reuses the old background's bounds, or an empty Rect when the
            // view has no background.
            ViewCompat.setBackground(button, Coloring.createBackgroundDrawable(0, selectedColor,
                    button.getBackground() == null ? new Rect() : button.getBackground().copyBounds()));
        }
    }

    private int getModerationSelection(){
        // Returns 0 when unmoderated or when no config exists, and 1 when moderated. That is the
        // index into both the dialog list and descrTextRes.
        return mLastConfig == null ? 0 : (mLastConfig.isModerated() ? 1 : 0);
    }

    private String getShortModerationText(){
        int currentModeration = getModerationSelection();
        int[] descrTextRes = new int[] {
                R.string.tCollab_ConferenceModerationUnmoderated,
                R.string.tCollab_ConferenceModerationOverrun
        };
        return getString(descrTextRes[currentModeration]);
    }

    /**
     * Precondition: mLastConfig is non-null. Order of preference: the config's participant pin,
     * then the last pin seen locally. The moderator pin is never used. Otherwise it returns the
     * empty-pin placeholder, which is also the result when the box is unchecked.
     */
    private String determineParticipantPin(){
        if(mRequirePinCheckbox.isChecked()) {
            if (!mLastConfig.getParticipantPin().isEmpty()) {
                return mLastConfig.getParticipantPin();
            } else if (!mLocalParticipantPin.isEmpty()) {
                return mLocalParticipantPin;
            }
        }
        // When the box is checked but no pin is known, the placeholder text itself becomes the
        // config's pin; onClick strips it before pin entry, and refreshConfigItems displays it.
        return getString(R.string.tEmptyPreference);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.collab_settings_require_pin_checkbox:
                // This can run without a config, for example when the label is tapped before
                // loading finishes; the screen then closes.
                if(mLastConfig == null){
                    getCoordinator().flow().goUp();
                    return;
                }
                if (isChecked){
                    // For example, load pin "1234", uncheck so the config pin becomes "", then
                    // check again: the config pin is empty, so the remembered "1234" is restored.
                    mLastConfig.setParticipantPin(determineParticipantPin());
                } else {
                    // Only the config's pin is cleared; mLocalParticipantPin keeps the old value
                    // for a later recheck.
                    mLastConfig.setParticipantPin("");
                }
                refreshConfigItems();
                break;
        }
    }

    private void refreshConfigItems(){
        if(mLastConfig == null){
            getCoordinator().flow().goUp();
            return;
        }
        changeProgressVisibility(false);
        // The listener is detached and then attached again at once, so it ends up registered to
        // this screen.
        mRequirePinCheckbox.setOnCheckedChangeListener(null);
        mRequirePinCheckbox.setOnCheckedChangeListener(this);
        // The pin row is shown only while the checkbox is checked.
        mParticipantPinButton.setVisibility(mRequirePinCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        mParticipantPinText.setText(mLastConfig.getParticipantPin());
        mConferenceModerationDescription.setText(getShortModerationText());
        // The overrun row is shown only for moderated conferences, since overrun is offered only
        // as the moderated mode.
        mOverrunButton.setVisibility(mLastConfig.isModerated() ? View.VISIBLE : View.GONE);
        // Uses the same zero, singular and plural strings as the overrun dialog's labels, so the
        // row matches the option that was chosen.
        if(mLastConfig.getOverrunMinutes() == 0){
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutesZero));
        }
        else if(mLastConfig.getOverrunMinutes() == 1){
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinute, mLastConfig.getOverrunMinutes()));
        }
        else{
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutes, mLastConfig.getOverrunMinutes()));
        }
    }

    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    public void onDestroy(boolean finishing) {
        super.onDestroy(finishing);
        // Detaches the checkbox listener before the presenter is destroyed, so that no later check
        // change reaches this screen.
        mRequirePinCheckbox.setOnCheckedChangeListener(null);
        destroyPresenter();
    }

    @Override
    public @NonNull Class<? extends CollabSettingsPresenter> getPresenterClass() {
        return CollabSettingsPresenter.class;
    }

    @Override
    public @Nullable String getTitle() {
        return getString(R.string.tCollabConferenceSettings);
    }
}
