package com.lanvino.common.mdm;

import android.app.ActivityManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.util.Log;

import java.io.File;

/**
 * Device-management policy checks and data wipes. This is the no-MDM build: no management policy
 * exists, so nothing restricts copying; the wipes remove the app's own data.
 */
public final class MdmUtils {
    private static final String TAG = "MdmUtils";

    private MdmUtils() {
    }

    /** True when a management policy forbids data leaving the app; no-MDM builds have none. */
    public static boolean isDataLeakagePolicyEnforced() {
        return false;
    }

    /** Copy and paste is restricted exactly when the data leakage policy is enforced. */
    public static boolean isCopyPasteRestricted(@Nullable Context context) {
        return isDataLeakagePolicyEnforced();
    }

    /** Takes away text selection, and so copy, cut and paste, from the field. */
    public static void blockCopyPasteOnEditText(@NonNull EditText editText) {
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        ActionMode.Callback refuse = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setCustomSelectionActionModeCallback(refuse);
        editText.setCustomInsertionActionModeCallback(refuse);
    }

    /**
     * Deletes the app's databases, files, caches and preferences. The app keeps running.
     */
    public static void wipeAllData(@NonNull Context context) {
        for (String database : context.databaseList()) {
            if (!context.deleteDatabase(database)) {
                Log.w(TAG, "wipeAllData - could not delete database " + database);
            }
        }
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        deleteContents(context.getExternalFilesDir(null));
        File dataDir = context.getFilesDir().getParentFile();
        if (dataDir != null) {
            deleteContents(new File(dataDir, "shared_prefs"));
        }
    }

    /**
     * Has the system clear all of the app's data, which also ends the app. Where the system refuses,
     * the data is deleted by wipeAllData.
     */
    public static void wipeAllDataWithPackageManager(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || !activityManager.clearApplicationUserData()) {
            Log.w(TAG, "wipeAllDataWithPackageManager - system refused, deleting the data directly");
            wipeAllData(context);
        }
    }

    private static void deleteContents(@Nullable File directory) {
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            if (!child.delete()) {
                Log.w(TAG, "wipeAllData - could not delete " + child.getName());
            }
        }
    }
}
