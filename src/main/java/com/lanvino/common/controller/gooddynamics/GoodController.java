/*
 * Bridges device-management events from GoodEventHandler into the app. The constructor registers
 * this controller as that handler's observer and installs a GoodServiceListener on
 * GoodLibraryWrapper; destroy detaches it again. Each GoodEvent is passed on to this class's own
 * observers. The latest application policy map is cached on authorization and on policy updates,
 * and it is read when a lock arrives to decide whether active calls are hung up. Config updates
 * turn off the social-media share setting while data-leakage policy is enforced, and a wipe clears
 * all local data.
 */
package com.lanvino.common.controller.gooddynamics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.GoodServiceListener;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class GoodController implements GoodEventHandler.IGoodEventListener{

	private static final String TAG = "GoodController";
    private static final String GdDynamicsFeatures = "gdDynamicsFeatures";
    private static final String AllowBypassUnlock = "GD_SDK_Security_AllowBypassUnlock";

	public interface IObserver {
		void onNewGoodEvent(GoodEvent event);
	}

    @NonNull
    private final Context mContext;

	private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();

	/**
	 * Starts empty, so before authorization isAllowBypassUnlock finds no features map and returns
	 * false.
	 */
	private Map<String, Object> mPolicyMap = new HashMap<>();

	public GoodController(@NonNull Context context) {
        mContext = context;
        GoodEventHandler.get().attachObserver(this);
        GoodLibraryWrapper.setServiceClientListener(new GoodServiceListener());
	}

	public void destroy() {
		GoodEventHandler.get().detachObserver(this);
	}

	public GoodStateHandler.EGoodAppState getCurrentAppState() {
		return GoodStateHandler.get().getAppState();
	}

	/**
	 * Both lock checks read the handler's last recorded event; with no event they return false.
	 */
	public boolean isIdleLocked() {
		GoodEvent event = GoodEventHandler.get().getLastEvent();
		return event != null && (event.getCode() == GoodEvent.EGoodResultCode.ERROR_IDLE_LOCKOUT);
	}

    public boolean isRemoteLocked() {
        GoodEvent event = GoodEventHandler.get().getLastEvent();
        return event != null && (event.getCode() == GoodEvent.EGoodResultCode.ERROR_REMOTE_LOCKOUT);
    }

	@Override
	public void onGoodEvent(@NonNull GoodEvent event) {
	    Log.d(TAG, "New Good event: " + event.getType() + ", code: " + event.getCode());
		notifyObserver(observer -> observer.onNewGoodEvent(event));
	}


    @Override
    public void onGoodEvent_Authorized() {
	    Log.addDestination(2);
        // Policy is replaced wholesale here and in onGoodEvent_UpdatePolicy, so the cache holds
        // whichever of the two ran last.
        mPolicyMap = GoodLibraryWrapper.getApplicationPolicy();

    }

    @Override
    public void onGoodEvent_UpdateConfig(Map<String, Object> configMap) {
        boolean isDataLeakageEnforced = MdmUtils.isDataLeakagePolicyEnforced();
        // The setting is the inverse of enforcement: enforced stores false for
        // FeatureSocialMediaShare, not enforced stores true; the incoming configMap is not read.
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureSocialMediaShare, !isDataLeakageEnforced);
    }

    @Override
    public void onGoodEvent_UpdateServices() {

    }

    @Override
    public void onGoodEvent_UpdatePolicy(Map<String, Object> policyMap) {
        mPolicyMap = policyMap;
    }

    @Override
    public void onGoodEvent_UpdateEntitlements() {

    }

    @Override
    public void onGoodEvent_Wiped() {
	    Log.d(TAG, "Wiping all data...");
	    MdmUtils.wipeAllData(mContext);
	    Log.d(TAG, "Wiping of data complete.");
    }

    @Override
    public void onGoodEvent_Locked() {
        Log.d(TAG, "onGoodEvent_Locked: " + (isIdleLocked() ? "idleLock" :
                isRemoteLocked() ? "remoteLock" :
                "otherLock")
        );
        Log.d(TAG, "onGoodEvent_Locked: isAllowBypassUnlock = " + isAllowBypassUnlock());
        // Calls survive only an idle lock whose policy allows bypass unlock; an idle lock with the
        // flag true keeps calls, while an idle lock with the flag false or absent, or a remote or
        // other lock, hangs them all up.
        if (!isIdleLocked() || !isAllowBypassUnlock())
            hangupAllCalls();
    }

    private boolean isAllowBypassUnlock() {
        // Feature flags sit in a gdDynamicsFeatures sub-map of the policy; a missing sub-map or a
        // missing key means bypass is not allowed.
        Map<String, Object> gdDynamicsFeatures = (Map<String, Object>)mPolicyMap.get(GdDynamicsFeatures);
        if (gdDynamicsFeatures != null && gdDynamicsFeatures.containsKey(AllowBypassUnlock))
            return (Boolean) gdDynamicsFeatures.get(AllowBypassUnlock);
        return false;
    }

	private void hangupAllCalls() {
		// hangupAll runs only when at least one call exists, so an empty call list logs nothing.
		if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
			Log.d(TAG, "Hangup all calls!");
			BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
		}
	}


	private void notifyObserver(INotificationAction<IObserver> action){
		mObservers.notifyObservers(action);
	}

	public IObservable<IObserver> getObservable() {
		return mObservers;
	}
}
