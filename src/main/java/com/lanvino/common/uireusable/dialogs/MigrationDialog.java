/*
 * Builds and wraps a non-cancelable AlertDialog that offers to import data from other apps.
 * Callers configure a Builder with title, message, accent color, button gravity, cancel text and
 * an OnClickListener, then call build. build inflates the layout and adds one button per app,
 * taken either from a single chosen app or from the apps MigrateCtrl reports as installed,
 * filtered and sorted by title. A cancel button follows. Every button reports to the listener and
 * then dismisses the dialog, and the returned MigrationDialog forwards show and dismiss to it.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lanvino.common.R;
import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.util.LocalString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MigrationDialog {
    /**
     * Set by Builder.build through setDialog; show and dismiss assume it is non-null, so instances
     * should come from build.
     */
    private Dialog mDialog;

    void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static Builder createBuilder(@NonNull Context context, @NonNull MigrateCtrl ctrl) {
        return new Builder(context, ctrl);
    }

    public static class Builder {

        /**
         * A value of -1 marks the title and message as unset, and build then hides the matching
         * text view.
         */
        private int mTitleId = -1;
        private int mMessageId = -1;
        private int mThemeId = -1;
        /**
         * As a ColorInt, -1 is opaque white, so the title and buttons are drawn white unless
         * setAccentColor is called.
         */
        private int mAccentColor = -1;
        private boolean mHideOptionButtons;
        private int mButtonsGravity = Gravity.END;
        private Context mContext;
        private OnClickListener mListener;
        private String mCancelButtonText;
        /**
         * When set, the dialog offers only this app instead of querying MigrateCtrl for installed
         * apps.
         */
        private EMigrateApp mSingleApp = null;
        private final MigrateCtrl mMigrateCtrl;


        public Builder(@NonNull Context context, @NonNull MigrateCtrl ctrl) {
            mContext = context;
            mMigrateCtrl = ctrl;
        }

        public Builder setTitle(@StringRes int resource) {
            mTitleId = resource;
            return this;
        }

        public Builder setMessage(@StringRes int resource) {
            mMessageId = resource;
            return this;
        }

        public Builder setAccentColor(@ColorInt int color) {
            mAccentColor = color;
            return this;
        }

        /**
         * Suppresses only the per-app import buttons; the cancel button is still added.
         */
        public Builder hideOptionButtons() {
            mHideOptionButtons = true;
            return this;
        }

        public Builder setButtonsGravity(int gravity) {
            mButtonsGravity = gravity;
            return this;
        }

        /**
         * Required: build throws a RuntimeException when this is null or empty.
         */
        public Builder setCancelButtonText(@NonNull String cancelButtonText) {
            mCancelButtonText = cancelButtonText;
            return this;
        }

        public Builder setSingleApp(EMigrateApp app) {
            mSingleApp = app;
            return this;
        }

        /**
         * Required: build throws when no listener was given, because every button calls it.
         */
        public Builder setListener(@NonNull OnClickListener listener) {
            mListener = listener;
            return this;
        }

        public MigrationDialog build() {
            // A theme id of 0 makes AlertDialog.Builder use the context's default dialog theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, mThemeId == -1 ? 0 : mThemeId);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout messageLayout = (LinearLayout) inflater.inflate(R.layout.data_migration_dialog, null);

            TextView titleTextView = (TextView) messageLayout.findViewById(R.id.data_migration_dialog_title_text_view);
            if (mTitleId != -1) {
                titleTextView.setTextColor(mAccentColor);
                titleTextView.setText(mTitleId);
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            TextView messageTextView = (TextView) messageLayout.findViewById(R.id.data_migration_dialog_message_text_view);
            if (mMessageId != -1) {
                messageTextView.setText(LocalString.getBrandedString(mContext, mContext.getString(mMessageId)));
            } else {
                messageTextView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(mCancelButtonText) || mListener == null) {
                throw new RuntimeException("You must define the cancel button text and listener!");
            }

            builder.setView(messageLayout);
            // Back presses and outside taps cannot close the dialog, so it ends only through a
            // button, and each button notifies the listener.
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            CreateDialogThreadCheck.check();

            final LinearLayout buttonsLayout = (LinearLayout) messageLayout.findViewById(R.id.data_migration_dialog_buttons_container);
            buttonsLayout.setGravity(mButtonsGravity);

            if (!mHideOptionButtons) {

                List<EMigrateApp> items;

                if (mSingleApp != null) {
                    items = new ArrayList<>(1);
                    items.add(mSingleApp);
                } else {
                    items = mMigrateCtrl.getInstalledApps();
                }

                // Filters and sorts the list in place; when items comes from getInstalledApps,
                // that returned list itself is modified. The sort uses String.compareTo on titles,
                // so it is case-sensitive: "Zeta" sorts before "alpha".
                sanitizeList(items);
                Collections.sort(items, (e1, e2) -> e1.getTitle().compareTo(e2.getTitle()));

                for (EMigrateApp entry : items) {
                    Button button = createButton(mContext.getString(R.string.tImportDialogButtonTextFormat, entry.getTitle()));
                    // The tag carries the app to the click handler, which reads it back from the
                    // clicked view.
                    button.setTag(entry);
                    button.setOnClickListener(view -> {
                        final EMigrateApp app = (EMigrateApp) view.getTag();
                        mListener.onPerformImport(app);
                        dialog.dismiss();
                    });
                    buttonsLayout.addView(button);
                }
            }

            // The cancel button is always added after any import buttons.
            Button button = createButton(mCancelButtonText);
            button.setOnClickListener(view -> {
                mListener.onCanceled();
                dialog.dismiss();
            });
            buttonsLayout.addView(button);

            MigrationDialog migrationDialog = new MigrationDialog();
            migrationDialog.setDialog(dialog);
            return migrationDialog;
        }

        /**
         * Removes BriaStretto entries when the global BriaXUserType setting is Solo; other user
         * types leave the list unchanged. Iterator.remove avoids a ConcurrentModificationException
         * during the loop and needs a modifiable list.
         */
        private void sanitizeList(List<EMigrateApp> items) {
            final EBriaXUserType briaXUserType = (EBriaXUserType) BriaGraph.INSTANCE.getSettings().getEnum(ESetting.BriaXUserType, EBriaXUserType.class);
            if (briaXUserType == EBriaXUserType.Solo) {
                for (Iterator<EMigrateApp> iterator = items.iterator(); iterator.hasNext(); ) {
                    EMigrateApp app = iterator.next();
                    if (app == EMigrateApp.BriaStretto) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Makes a single-line, 14sp, all-caps button in the accent color that ellipsizes long text
         * at the end.
         */
        private Button createButton(String text) {
            Button button = new Button(mContext);
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setText(text);
            button.setTextColor(mAccentColor);
            button.setSingleLine();
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setAllCaps(true);
            // The TypedArray is recycled right after the read; getResourceId falls back to 0,
            // which clears the background if the attribute is absent.
            TypedArray ta = mContext.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            button.setBackgroundResource(ta.getResourceId(0, 0));
            ta.recycle();
            return button;
        }
    }

    /**
     * Callbacks for the dialog's buttons; after each callback the dialog dismisses itself.
     */
    public interface OnClickListener {

        void onPerformImport(@NonNull EMigrateApp app);

        void onCanceled();
    }
}
