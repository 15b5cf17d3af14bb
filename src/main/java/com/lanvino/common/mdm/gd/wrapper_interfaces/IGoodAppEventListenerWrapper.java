/*
 * Callback contract for device management library events, one method per event.
 * GoodLibraryWrapper.setGDAppEventListener only stores an implementation, and in this build
 * nothing calls it back.
 */
package com.lanvino.common.mdm.gd.wrapper_interfaces;

/** The events of the mobile device management library, as the app receives them. */
public interface IGoodAppEventListenerWrapper {
    void onRemoteSettingsUpdate();

    void onApplicationError(int errorCode, String errorMessage);

    /**
     * An authentication failure carries two int codes, an error type and an error code, plus a
     * message.
     */
    void onUserAuthenticationFailure(int eErrorType, int eErrorCode, String errorMessage);

    void onUserAuthenticationSuccess(boolean isFirstAuthentication);

    void onUserAuthorizationUpdate();

    void onConfigUpdate();

    void onEntitlementRefreshStart();

    void onEntitlementRefreshSuccess();

    void onEntitlementRefreshFailure(int eErrorCode, String errorMessage);

    void onEntitlementAccessChanged(int cookie);

    void onNotificationDataAvailable(String dataId, byte[] data);

    void onPushNotificationReceive(String payload);

    void onServiceConfigurationUpdate(String serviceId, boolean isSuccess);

    /**
     * The blob-data callbacks form a set of start, progress, success and failure, each with an
     * untyped clientData.
     */
    void onGetBlobDataStart(Object clientData);

    void onGetBlobDataProgress(Object clientData, int percentComplete);

    void onGetBlobDataSuccess(Object clientData);

    void onGetBlobDataFailure(Object clientData, int eErrorCode, String errorMessage);

    /**
     * Wipe-data reporting follows the same start, progress, success and failure shape as blob
     * data.
     */
    void onWipeDataStart(Object clientData);

    void onWipeDataProgress(Object clientData, int percentComplete);

    void onWipeDataSuccess(Object clientData);

    void onWipeDataFailure(Object clientData, int eErrorCode, String errorMessage);

    /** The policy locked the app. */
    void onLocked_Policy(int cookie);

    /** The app locked itself after being idle. */
    void onLocked_Idle();
}
