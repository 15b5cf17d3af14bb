package com.lanvino.common.observers;

/**
 * Told when a runtime permission must be asked for.
 */
public interface IPermissionObserver {
    void onPermissionRequest(String permission, int permissionCode, String warningMessage);
}
