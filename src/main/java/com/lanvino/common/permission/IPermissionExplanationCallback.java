package com.lanvino.common.permission;

import androidx.annotation.NonNull;

/** Hears how a permission request that was explained first ended. */
public interface IPermissionExplanationCallback {
    /** The user declined the explanation, so the permission was not asked for. */
    void explanationDialogCancelled(int requestCode);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
