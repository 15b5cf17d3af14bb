/*
 * Process-wide singleton that receives device-management library callbacks and fans the relevant
 * ones out to attached IGoodEventListener observers. It registers itself with GoodLibraryWrapper
 * when first created. Remote-settings and config updates both fetch the application config and
 * deliver it. Authorization updates deliver policy, and entitlement refresh success, service
 * configuration updates, wipe success and both lock kinds each notify observers. Policy delivery
 * is gated on authentication: a policy update arriving before onUserAuthenticationSuccess is kept
 * as a pending flag and replayed right after observers hear onGoodEvent_Authorized.
 */
package com.lanvino.common.controller.gooddynamics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodAppEventListenerWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoodEventHandler implements IGoodAppEventListenerWrapper {

	public interface IGoodEventListener {
		void onGoodEvent (@NonNull GoodEvent event);

        void onGoodEvent_Authorized();
        void onGoodEvent_UpdateConfig(Map<String, Object> configMap);
        void onGoodEvent_UpdateServices();
        void onGoodEvent_UpdatePolicy(Map<String, Object> policyMap);
        void onGoodEvent_UpdateEntitlements();
        void onGoodEvent_Wiped();
        void onGoodEvent_Locked();
	}

	/**
	 * Plain LinkedList with no duplicate check: attaching the same observer twice notifies it
	 * twice, and detach removes one occurrence.
	 */
	private List<IGoodEventListener> mObservers;

	private  @Nullable GoodEvent mLastEvent;



	/**
	 * The instance is built when LazyHolder is first touched, that is on the first get(), which is
	 * also when this handler registers itself with GoodLibraryWrapper.
	 */
	public static GoodEventHandler get(){
		return LazyHolder.mInstance;
	}

	private GoodEventHandler(){
		GoodLibraryWrapper.setGDAppEventListener(this);
		mObservers = new LinkedList<>();
	}

	public void attachObserver(IGoodEventListener observer){
		mObservers.add(observer);
	}

	public void detachObserver(IGoodEventListener observer){
		mObservers.remove(observer);
	}

	public @Nullable GoodEvent getLastEvent() {
		return mLastEvent;
	}

	/**
	 * mAuthorized becomes true on the first successful authentication and nothing in this class
	 * resets it; mPendingUpdatePolicy remembers a policy update seen before that.
	 */
	private boolean mAuthorized;
	private boolean mPendingUpdatePolicy;

	private void onAuthorized() {
        mAuthorized = true;

        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_Authorized();

        // Replays a deferred policy update after observers learn of authorization, so they see
        // Authorized before UpdatePolicy; mAuthorized is now true, so the replay fetches and
        // delivers the policy.
        if (mPendingUpdatePolicy)
            onUpdatePolicy();
	}

	private void onUpdateConfig() {
        // Config is fetched once and the same map is handed to every observer.
        Map<String, Object> aConfigMap = GoodLibraryWrapper.getApplicationConfig();

        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_UpdateConfig(aConfigMap);
	}

    private void onUpdatePolicy() {
        // For example, onUserAuthorizationUpdate before authentication sets the pending flag and
        // returns without fetching; the later onUserAuthenticationSuccess triggers the delivery.
        if (!mAuthorized) {
            mPendingUpdatePolicy = true;
            return;
        }

        Map<String, Object> aPolicy = GoodLibraryWrapper.getApplicationPolicy();

        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_UpdatePolicy(aPolicy);

        // The flag is cleared only after delivery, so a policy update that arrives after
        // authorization leaves it false.
        mPendingUpdatePolicy = false;
    }

	private void onUpdateServices() {
        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_UpdateServices();
	}

    private void onUpdateEntitlements() {
        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_UpdateEntitlements();
    }

    private void onWiped() {
        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_Wiped();
    }


	private void onLocked(){
        for (final IGoodEventListener observer : mObservers)
            observer.onGoodEvent_Locked();
	}


	// region GD_LIB_EVENT HANDLERS

	private static class LazyHolder {
		static final GoodEventHandler mInstance = new GoodEventHandler();
	}


	@Override
	public void onRemoteSettingsUpdate() {
		onUpdateConfig();
	}

	@Override
	public void onApplicationError(int errorCode, String errorMessage) {

	}

	@Override
	public void onUserAuthenticationFailure(int eErrorType, int eErrorCode, String errorMessage) {

	}


    @Override
    public void onUserAuthenticationSuccess(boolean isFirstAuthentication) {
        onAuthorized();
    }

	@Override
	public void onUserAuthorizationUpdate() {
		onUpdatePolicy();
	}

	@Override
	public void onConfigUpdate() {
		onUpdateConfig();
	}

	@Override
	public void onEntitlementRefreshStart() {

	}

	@Override
	public void onEntitlementRefreshSuccess() {
		onUpdateEntitlements();
	}

	@Override
	public void onEntitlementRefreshFailure(int eErrorCode, String errorMessage) {

	}

	@Override
	public void onEntitlementAccessChanged(int cookie) {

	}

	@Override
	public void onNotificationDataAvailable(String dataId, byte[] data) {

	}

	@Override
	public void onPushNotificationReceive(String payload) {

	}

	@Override
	public void onServiceConfigurationUpdate(String serviceId, boolean isSuccess) {
		// Neither the service id nor the success flag is passed on; observers get
		// onGoodEvent_UpdateServices even when isSuccess is false.
		onUpdateServices();
	}

	@Override
	public void onGetBlobDataStart(Object clientData) {

	}

	@Override
	public void onGetBlobDataProgress(Object clientData, int percentComplete) {

	}

	@Override
	public void onGetBlobDataSuccess(Object clientData) {

	}

	@Override
	public void onGetBlobDataFailure(Object clientData, int eErrorCode, String errorMessage) {

	}

	@Override
	public void onWipeDataStart(Object clientData) {

	}

	@Override
	public void onWipeDataProgress(Object clientData, int percentComplete) {

	}

	@Override
	public void onWipeDataSuccess(Object clientData) {
		// Only a completed wipe reaches observers; the start, progress and failure callbacks do
		// nothing.
		onWiped();
	}

	@Override
	public void onWipeDataFailure(Object clientData, int eErrorCode, String errorMessage) {

	}

	@Override
	public void onLocked_Policy(int cookie) {
        // Policy and idle locks both map to the same onGoodEvent_Locked, and the cookie is
        // dropped, so this call does not tell observers which lock kind occurred.
        onLocked();
	}

	@Override
	public void onLocked_Idle() {
        onLocked();
	}
	// endregion

}
