/*
 * Connects the app's own call controller with the Android Telecom framework. It registers a
 * self-managed phone account, and optionally a connection-manager account, according to four
 * observed settings. When the system asks for a connection, it turns the request into a
 * BriaConnection keyed by the controller's call id. The two calls that start a call, incomingCall
 * and outgoingCall, store a pending actions object and then call TelecomManager.
 * mServiceListener's create and failed callbacks use up that object, so it must be stored before
 * the system call is made. After that, mPhoneListener pushes controller state onto the shared
 * mConnections list, and mConnectionListener forwards the system's user actions back to IPhoneApi.
 */
package com.lanvino.common.controller.phone.telecom;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lanvino.common.R;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.telecom.actions.IIncomingCallActions;
import com.lanvino.common.controller.phone.telecom.actions.IOutgoingCallActions;
import com.lanvino.common.controller.phone.telecom.phone.IPhoneApi;
import com.lanvino.common.controller.phone.telecom.phone.IPhoneListener;
import com.lanvino.common.controller.phone.telecom.system.BriaConnection;
import com.lanvino.common.controller.phone.telecom.system.BriaConnectionService;
import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionListener;
import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionServiceListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only weak references to its collaborators, and all of its bookkeeping lives in plain
 * fields that nothing here synchronizes.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class TelecomFramework implements ITelecomFramework {

	private static final String TAG = "TelecomFramework";

	/**
	 * A change to any one of these settings re-runs the whole registration, whichever setting
	 * changed.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(
			ESetting.FeatureTelecomFrameworkIntegration,
			ESetting.TelecomFrameworkIntegrationEnabled,
			ESetting.TelecomCallIntercept,
			ESetting.TelecomNativeCallLog
	);

	/**
	 * Held weakly, so this object does not keep the context or the phone API reachable.
	 */
	private WeakReference<Context> mContextRef;
	private WeakReference<IPhoneApi> mPhoneApiRef;

	/**
	 * Set to true only after registration is confirmed by reading the account back. It is cleared
	 * by every unregister and by any exception during registration.
	 */
	private boolean mIsAccountRegistered;

	/**
	 * One entry per call id, added by createConnection and dropped when the call disconnects or
	 * the phone goes idle.
	 */
	private List<BriaConnection> mConnections = new ArrayList<>();

	/**
	 * Only one pending action object is kept per direction. A second start call made before the
	 * system callback arrives replaces the first one.
	 */
	private IOutgoingCallActions mPendingOutgoingCallActions;
	private IIncomingCallActions mPendingIncomingCallActions;

	/**
	 * Posts to the main looper, and destroy clears everything posted here.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mCallWaitingToneRunnabe;

	public TelecomFramework(@NonNull Context context, IPhoneApi phoneApi) {
		mContextRef = new WeakReference<>(context);
		mPhoneApiRef = new WeakReference<>(phoneApi);

		// The observer is attached first and the current settings are applied at once, so
		// registration matches the settings from construction onward.
		BriaGraph.INSTANCE.getSettings().attachWeakObserver(mSettingsObserver, mObservedSettings);
		updatePhoneAccountRegistration();
	}

	@Override
	public void destroy() {
		// The observer is detached before unregistering, so a late settings change cannot register
		// the account again.
		BriaGraph.INSTANCE.getSettings().detachObserver(mSettingsObserver);

		unregisterPhoneAccount();
		if (mCallWaitingToneRunnabe != null) {
			mHandler.removeCallbacks(mCallWaitingToneRunnabe);
		}
		// Removes every pending post on this handler, including any scheduled call-waiting tone
		// check.
		mHandler.removeCallbacksAndMessages(null);
	}

	private TelecomManager getTelecomManager() {
		return (TelecomManager) mContextRef.get().getSystemService(Context.TELECOM_SERVICE);
	}

	private PhoneAccountHandle getPhoneAccountHandle() {
		// The service component and the app name together form the handle. The same inputs give
		// handles that compare equal, which is how the service listener tells the accounts apart.
		return new PhoneAccountHandle(
				new ComponentName(mContextRef.get(), BriaConnectionService.class),
				Utils.Build.getApplicationName(mContextRef.get()));
	}

	private PhoneAccountHandle getPhoneAccountHandleCallProvider() {
		// Same component as the main handle, but the id has "_CM" added, so the two handles never
		// compare equal.
		return new PhoneAccountHandle(
				new ComponentName(mContextRef.get(), BriaConnectionService.class),
				Utils.Build.getApplicationName(mContextRef.get()) + "_CM");
	}

	//
	// Settings
	//

	private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(@NonNull Set<ESetting> changes) {
			// The change set is ignored, and the full enabled or disabled decision is made again.
			updatePhoneAccountRegistration();
		}
	};

	private void updatePhoneAccountRegistration() {
		// When enabled, disableTAPI runs first and the account is then removed and registered
		// again, so settings such as the native call log or call intercept are built into a fresh
		// account. When disabled, the account is removed before enableTAPI runs.
		if (isTelecomEnabledInSettings()) {
			mPhoneApiRef.get().disableTAPI();
			unregisterPhoneAccount();
			registerPhoneAccount();
		} else {
			unregisterPhoneAccount();
			mPhoneApiRef.get().enableTAPI();
		}
	}

	private void registerPhoneAccount() {
		try {
			int capabilities = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				capabilities = PhoneAccount.CAPABILITY_SELF_MANAGED;
			}

			// A self-managed account that accepts both sip and tel addresses.
			PhoneAccount.Builder builder = new PhoneAccount.Builder(getPhoneAccountHandle(), Utils.Build.getApplicationName(mContextRef.get()))
					.setIcon(Icon.createWithResource(mContextRef.get(), R.drawable.icon))
					.setCapabilities(capabilities)
					.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
					.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
					.setShortDescription("Bria");

			// The call-log extra needs API 28 or later and the setting turned on. On older devices
			// it is left out with no error.
			if (Settings.get(mContextRef.get()).getBool(ESetting.TelecomNativeCallLog) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
				builder.setExtras(bundle);
			}

			PhoneAccount phoneAccount = builder.build();

			getTelecomManager().registerPhoneAccount(phoneAccount);

			// Registration is checked by querying the account back. A null result means the system
			// did not keep it.
			if (getTelecomManager().getPhoneAccount(getPhoneAccountHandle()) != null) {
				mIsAccountRegistered = true;
				TelecomLog.d(TAG, "registerPhoneAccount - phone account registered");
			} else {
				mIsAccountRegistered = false;
				TelecomLog.e(TAG, "registerPhoneAccount - error registering phone account, Telecom might not be supported on the device: " +
						"- hasTelephony: " + mContextRef.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
						+ " isChromebook: " + Utils.System.isChromebook(mContextRef.get()));
				// Switches the integration setting off through the Validator origin. If the store
				// notifies observers, updatePhoneAccountRegistration then takes its disabled
				// branch.
				Settings.get(mContextRef.get()).useOrigin(ESettingDataOrigin.Validator).set(ESetting.TelecomFrameworkIntegrationEnabled, false);
			}

			// The intercept account is registered only while the main account is registered and
			// its setting is on.
			// unregisterPhoneAccount always removes both handles, so turning the setting off takes
			// effect on the next re-registration.
			if (mIsAccountRegistered && Settings.get(mContextRef.get()).getBool(ESetting.TelecomCallIntercept)) {
				// The connection-manager account lets system calls be offered to this service.
				// Incoming intercepts on this handle are only logged, and outgoing ones are
				// dialled again through the phone API.
				PhoneAccount callProviderAccount = new PhoneAccount.Builder(getPhoneAccountHandleCallProvider(), Utils.Build.getApplicationName(mContextRef.get()) + "_CM")
						.setIcon(Icon.createWithResource(mContextRef.get(), R.drawable.icon))
						.setCapabilities(PhoneAccount.CAPABILITY_CONNECTION_MANAGER)
						.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
						.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
						.build();

				getTelecomManager().registerPhoneAccount(callProviderAccount);
			}
		} catch (Exception e) {
			// Any failure while registering leaves the state as not registered, and the exception
			// is only logged.
			mIsAccountRegistered = false;
			TelecomLog.w(TAG, "registerPhoneAccount - exception while registering phone account: " + e);
		}
	}

	private void unregisterPhoneAccount() {
		try {
			// Both handles are removed each time, whether or not they were registered.
			getTelecomManager().unregisterPhoneAccount(getPhoneAccountHandle());
			getTelecomManager().unregisterPhoneAccount(getPhoneAccountHandleCallProvider());

			mIsAccountRegistered = false;
			TelecomLog.d(TAG, "registerPhoneAccount - phone account unregistered");
		} catch (Exception e) {
			mIsAccountRegistered = false;
			TelecomLog.w(TAG, "unregisterPhoneAccount - exception while unregistering phone account: " + e);
		}
	}

	//
	// Connection - call controller interaction
	//

	private BriaConnection getConnection(int callId) {
		// Linear scan that returns the first connection with a matching call id, or null.
		for (BriaConnection connection : mConnections) {
			if (connection.getCallId() == callId) {
				return connection;
			}
		}

		return null;
	}

	private BriaConnection createConnection(CallData callData) {
		// The new connection is added to mConnections before updateConnectionRemoteDisplayName
		// runs. That method finds the connection through getConnection, so without the add the
		// address and name would not be set.
		BriaConnection connection =  new BriaConnection(callData.getCallId(), mConnectionListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		}

		connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
		connection.setAudioModeIsVoip(true);
		mConnections.add(connection);

		updateConnectionRemoteDisplayName(callData);

		return connection;
	}

	private void removeConnection(int callId) {
		// Removes only the list entry, and does nothing for an unknown id. Destroying the
		// connection is left to the caller.
		BriaConnection connection = getConnection(callId);
		if (connection != null) {
			mConnections.remove(connection);
		}
	}

	private boolean shouldShowIncomingCallUi(ConnectionRequest request) {
		boolean shouldShowUi = false;
		try {
			// Looks up the request method shouldShowIncomingCallUi by reflection. A missing
			// method, an access failure or a null result that fails to unbox is caught and gives
			// false.
			Method method = request.getClass().getDeclaredMethod("shouldShowIncomingCallUi");
			method.setAccessible(true);

			shouldShowUi = (Boolean) method.invoke(request);

			TelecomLog.d(TAG, "shouldShowIncomingCallUi - result: " + shouldShowUi);
		} catch (Exception e) {
			TelecomLog.w(TAG, "shouldShowIncomingCallUi - exception: " + e);
		}
		return shouldShowUi;
	}

	//
	// Connection callbacks from system
	//

	private IBriaConnectionServiceListener mServiceListener = new IBriaConnectionServiceListener() {
		@Override
		public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerAccount, final ConnectionRequest request) {
			BriaConnection connection = null;
			// The handle picks the path. The main account uses the pending incoming actions, the
			// intercept account only logs, and any other handle is logged as an error. Both of the
			// last two return a null connection.
			if (connectionManagerAccount.equals(getPhoneAccountHandle())) {
				if (mPendingIncomingCallActions != null) {
					CallData callData = mPendingIncomingCallActions.accept();
					// The pending actions are cleared as soon as accept() has run, even when
					// accept() returns null, so they can never be used twice.
					mPendingIncomingCallActions = null;
					if (callData != null) {
						// Call data is read again by id. A call that disconnected between
						// addNewIncomingCall and this callback gets no connection.
						callData = mPhoneApiRef.get().getCall(callData.getCallId());
						if (callData != null && callData.getCallState() != ECallStates.STATE_DISCONNECTED) {
							shouldShowIncomingCallUi(request);
							connection = createConnection(callData);
							// The request's extras are copied onto the connection before it is put
							// into the ringing state.
							connection.setExtras(request.getExtras());
							connection.setRinging();
						}
					}

					if (connection == null) {
						TelecomLog.d(TAG, "onCreateIncomingConnection - Connection could not be established: " + request.toString());
					}
				} else {
					TelecomLog.e(TAG, "onCreateIncomingConnection - Missing incoming call actions");
				}
			} else if (connectionManagerAccount.equals(getPhoneAccountHandleCallProvider())) {
				TelecomLog.d(TAG, "onCreateIncomingConnection - call intercepted: " + request.toString());
			} else {
				TelecomLog.e(TAG, "onCreateIncomingConnection - unknown phone handle: " + connectionManagerAccount.toString());
			}
			return connection;
		}

		@Override
		public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerAccount, final ConnectionRequest request) {
			// Declines the call that was waiting for a connection and clears the pending actions.
			if (mPendingIncomingCallActions != null) {
				mPendingIncomingCallActions.decline();
				mPendingIncomingCallActions = null;
			} else {
				TelecomLog.e(TAG, "onCreateIncomingConnectionFailed - Missing incoming call actions");
			}
		}

		@Override
		public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerAccount, final ConnectionRequest request) {
			BriaConnection connection = null;
			if (connectionManagerAccount.equals(getPhoneAccountHandle())) {
				if (mPendingOutgoingCallActions != null) {
					// Mirrors the incoming path, but uses success() and leaves the new connection
					// dialing instead of ringing.
					CallData callData = mPendingOutgoingCallActions.success();
					mPendingOutgoingCallActions = null;
					if (callData != null) {
						callData = mPhoneApiRef.get().getCall(callData.getCallId());
						if (callData != null && callData.getCallState() != ECallStates.STATE_DISCONNECTED) {
							connection = createConnection(callData);
							connection.setExtras(request.getExtras());
							connection.setDialing();
						}
					}

					if (connection == null) {
						TelecomLog.d(TAG, "onCreateOutgoingConnection - Connection could not be established: " + request.toString());
					}
				} else {
					TelecomLog.e(TAG, "onCreateOutgoingConnection - Missing outgoing call actions");
				}
			} else if (connectionManagerAccount.equals(getPhoneAccountHandleCallProvider())) {
				TelecomLog.d(TAG, "onCreateOutgoingConnection - call intercepted: " + request.toString());
				// Dials only the scheme-specific part of the address, so "tel:5551234" becomes
				// "5551234", and returns no connection for the system call.
				mPhoneApiRef.get().call(request.getAddress().getSchemeSpecificPart(), "");
			} else {
				TelecomLog.e(TAG, "onCreateOutgoingConnection - unknown phone handle: " + connectionManagerAccount.toString());
			}
			return connection;
		}

		@Override
		public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerAccount, ConnectionRequest request) {
			if (mPendingOutgoingCallActions != null) {
				// Reports the failure to the waiting outgoing request and clears the pending
				// actions.
				mPendingOutgoingCallActions.failed();
				mPendingOutgoingCallActions = null;
			} else {
				TelecomLog.e(TAG, "onCreateOutgoingConnectionFailed - Missing outgoing call actions");
			}
		}
	};

	/**
	 * Maps system actions on a connection, identified by call id, onto the matching IPhoneApi
	 * calls.
	 */
	private IBriaConnectionListener mConnectionListener = new IBriaConnectionListener() {
		@Override
		public void onShowIncomingCallUi(int callId) {
			mPhoneApiRef.get().showUi(callId);
		}

		@Override
		public void onAnswer(int callId, int videoState) {
			mPhoneApiRef.get().answer(callId);
		}

		@Override
		public void onReject(int callId) {
			mPhoneApiRef.get().decline(callId);
		}

		@Override
		public void onDisconnect(int callId) {
			// For the primary conference call, hanging up ends every tracked conference call.
			// Otherwise only this call is hung up.
			if (isPrimaryConferenceCall(callId)) {
				for (Integer confCallId : getConferenceCalls()) {
					mPhoneApiRef.get().hangup(confCallId);
				}
			} else {
				mPhoneApiRef.get().hangup(callId);
			}
		}

		@Override
		public void onHold(int callId) {
			// Each connection is marked on hold before the phone API is asked to hold it, covering
			// every conference member when this is the primary call.
			if (isPrimaryConferenceCall(callId)) {
				for (Integer confCallId : getConferenceCalls()) {
					BriaConnection connection = getConnection(confCallId);
					if (connection != null) {
						connection.setOnHold();
					}
					mPhoneApiRef.get().hold(confCallId);
				}
			} else {
				BriaConnection connection = getConnection(callId);
				if (connection != null) {
					connection.setOnHold();
				}
				mPhoneApiRef.get().hold(callId);
			}
		}

		@Override
		public void onUnhold(int callId) {
			// Only asks the phone API to resume. The connection becomes active later, when
			// onCallStateChange sees STATE_CONFIRMED.
			if (isPrimaryConferenceCall(callId)) {
				for (Integer confCallId : getConferenceCalls()) {
					mPhoneApiRef.get().resume(confCallId);
				}
			} else {
				mPhoneApiRef.get().resume(callId);
			}
		}

		@Override
		public void onStateChanged(final int callId, int state) {
			// Any state other than ringing, or a call that shows its own UI, stops the
			// call-waiting tone. A ringing call with no UI instead gets a check 200 ms later.
			CallData callData = mPhoneApiRef.get().getCall(callId);
			if (callData != null) {
				if (state != Connection.STATE_RINGING || callData.getShowUi()) {
					mPhoneApiRef.get().playCallWaitingTone(false);
				} else {
					// The check plays the tone only if the connection still exists, is still
					// ringing, and the CallData read when scheduling still reports no UI. For
					// example, if the call is answered within 200 ms, no tone plays.
					mCallWaitingToneRunnabe = new Runnable() {
						@Override
						public void run() {
							BriaConnection connection = getConnection(callId);
							if (connection != null && connection.getState() == Connection.STATE_RINGING
									&& !callData.getShowUi()) {
								mPhoneApiRef.get().playCallWaitingTone(true);
							}
							mCallWaitingToneRunnabe = null;
						}
					};
					mHandler.postDelayed(mCallWaitingToneRunnabe, 200);
				}
			}
		}

		@Override
		public void onPlayDtmfTone(int callId, char digit) {
			// The single digit is sent as a one-character string.
			mPhoneApiRef.get().sendDtmf(callId, String.valueOf(digit));
		}

		@Override
		public void onStopDtmfTone(int callId) {

		}

		@Override
		public void onSilence(int callId) {
			mPhoneApiRef.get().silence(callId);
		}

		@Override
		public void onCallAudioStateChanged(int callId, CallAudioState callAudioState) {
			EPhoneAudioOutput audioOutput = null;
			// Bluetooth, earpiece and speaker are tested in that order. The wired headset test
			// comes after and overrides them, so a route of BLUETOOTH|WIRED_HEADSET maps to
			// eWiredHeadset. A route with none of these bits sends nothing.
			if ((callAudioState.getRoute() & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH) {
				audioOutput = EPhoneAudioOutput.eBluetooth;
			} else if ((callAudioState.getRoute() & CallAudioState.ROUTE_EARPIECE) == CallAudioState.ROUTE_EARPIECE) {
				audioOutput = EPhoneAudioOutput.eHandsetEarpiece;
			} else if ((callAudioState.getRoute() & CallAudioState.ROUTE_SPEAKER) == CallAudioState.ROUTE_SPEAKER) {
				audioOutput = EPhoneAudioOutput.eSpeakerPhone;
			}
			if ((callAudioState.getRoute() & CallAudioState.ROUTE_WIRED_HEADSET) == CallAudioState.ROUTE_WIRED_HEADSET) {
				audioOutput = EPhoneAudioOutput.eWiredHeadset;
			}

			TelecomLog.i(TAG, "onCallAudioStateChanged - call: " + callId + " output: " + audioOutput);

			if (audioOutput != null) {
				mPhoneApiRef.get().setAudioOutput(callId, audioOutput);
			}
		}
	};

	//
	// Internal controller callbacks
	//

	private IPhoneListener mPhoneListener = new IPhoneListener() {
		@Override
		public void onCallStateChange(int callId) {
			// Unknown call data or a missing connection are only logged, and no connection state
			// is changed.
			CallData callData = mPhoneApiRef.get().getCall(callId);
			if (callData != null) {
				BriaConnection connection = getConnection(callId);
				if (connection != null) {
					// Secondary conference calls are never made active or held here. Only the
					// primary connection's state follows the controller.
					if (callData.getCallState() == ECallStates.STATE_CONFIRMED) {
						if (!isSecondaryConferenceCall(callId)) {
							connection.setActive();
						}
					} else if (callData.getCallState() == ECallStates.STATE_ON_HOLD) {
						// The connection is held only when the call data's getOnHold flag agrees
						// with the on-hold state.
						if (callData.getOnHold() && !isSecondaryConferenceCall(callId)) {
							connection.setOnHold();
						}
					} else if (callData.getCallState() == ECallStates.STATE_DISCONNECTED
							&& connection.getState() != Connection.STATE_DISCONNECTED) {

						// The connection is marked disconnected with cause OTHER before it is
						// destroyed, and only then removed from mConnections. A connection already
						// in the disconnected state is skipped.
						connection.setDisconnected(new DisconnectCause(DisconnectCause.OTHER));
						connection.destroy();
						removeConnection(callId);
					}
				} else {
					TelecomLog.w(TAG, "onCallStateChange - connection not found for call id: " + callId);
				}
			} else {
				TelecomLog.w(TAG, "onCallStateChange - call data not found for call id: " + callId);
			}
		}

		@Override
		public void onCallDataChanged(int callId) {
			CallData callData = mPhoneApiRef.get().getCall(callId);
			if (callData != null) {
				// Refreshes the address and display name of the call's connection, if one exists.
				updateConnectionRemoteDisplayName(callData);
			}
		}

		@Override
		public void onPhoneStateChange(IPhoneCtrlEvents.EPhoneState phoneState) {
			if (phoneState == IPhoneCtrlEvents.EPhoneState.eIdle) {
				TelecomLog.d(TAG, "onPhoneStateChange - phone state is idle, clearing connections");
				// iterate over a copy, connections are removed from the list inside the loop
				for (BriaConnection connection : new ArrayList<>(mConnections)) {
					// Connections that are already disconnected are left in the list. Only live
					// ones are ended and removed.
					if (connection.getState() != Connection.STATE_DISCONNECTED) {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.OTHER));
						connection.destroy();
						removeConnection(connection.getCallId());
					}
				}
			}
		}
	};

	//
	// ITelecomFramework API
	//

	@Override
	@NonNull
	public IPhoneListener getPhoneListener() {
		return mPhoneListener;
	}

	@Override
	public IBriaConnectionServiceListener getServiceListener() {
		return mServiceListener;
	}

	@Override
	public boolean isTelecomSupported() {
		// Needs both API 26 or later and the feature flag setting.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureTelecomFrameworkIntegration);
	}

	private boolean isTelecomEnabledInSettings() {
		// Reflects the settings only, whether or not the account registration succeeded.
		return isTelecomSupported()
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.TelecomFrameworkIntegrationEnabled);
	}

	@Override
	public boolean isTelecomEnabled() {
		// True only when the settings allow it and the last registration was confirmed.
		return mIsAccountRegistered && isTelecomEnabledInSettings();
	}

	private void updateConnectionRemoteDisplayName(CallData callData) {
		BriaConnection connection = getConnection(callData.getCallId());
		if (connection != null) {
			// The address always uses the tel scheme, so remote user "alice" becomes "tel:alice".
			// Both the address and the name are marked as allowed for presentation.
			connection.setAddress(Uri.fromParts("tel", callData.getRemoteUser(), null), TelecomManager.PRESENTATION_ALLOWED);
			connection.setCallerDisplayName(callData.getRemoteDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
		}
	}

	@Override
	public void incomingCall(IIncomingCallActions incomingCallActions) {
		// The pending actions are stored before addNewIncomingCall, because the system's create or
		// failed callback reads and clears them.
		mPendingIncomingCallActions = incomingCallActions;
		getTelecomManager().addNewIncomingCall(getPhoneAccountHandle(), null);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void outgoingCall(Uri uri, IOutgoingCallActions outgoingCallActions) {
		Bundle extras = new Bundle(1);
		// Naming the main handle routes the placed call back to this service's self-managed
		// account.
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle());

		mPendingOutgoingCallActions = outgoingCallActions;
		getTelecomManager().placeCall(uri, extras);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void dialNative(String number) {
		Bundle extras = new Bundle(1);
		// The system's SIM call manager handle is used as the account, and no pending actions are
		// stored for this call.
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getTelecomManager().getSimCallManager());

		Uri uri = Uri.fromParts("tel", number, null);
		getTelecomManager().placeCall(uri, extras);
	}

	@Override
	public void setAudioOutput(EPhoneAudioOutput audioOutput) {
		int callAudioRoute;
		// eDefault maps to 0, which makes the loop below change nothing. Any value not listed
		// falls back to the earpiece.
		switch (audioOutput) {
			case eBluetooth:
				callAudioRoute = CallAudioState.ROUTE_BLUETOOTH;
				break;
			case eWiredHeadset:
				callAudioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
				break;
			case eSpeakerPhone:
				callAudioRoute = CallAudioState.ROUTE_SPEAKER;
				break;
			case eDefault:
				callAudioRoute = 0;
				break;
			case eHandsetEarpiece:
			default:
				callAudioRoute = CallAudioState.ROUTE_EARPIECE;
		}

		TelecomLog.d(TAG, "setAudioOutput - output: " + audioOutput.name());

		for (BriaConnection connection : mConnections) {
			// A connection's route is set only when it has no audio state yet or its current route
			// differs. For example, asking for the speaker while already on the speaker is
			// skipped.
			if (callAudioRoute != 0
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& (connection.getCallAudioState() == null || connection.getCallAudioState().getRoute() != callAudioRoute)) {
				TelecomLog.d(TAG, "setAudioOutput - call: " + connection.getCallId() + " route: " + audioRoutesToString(callAudioRoute));
				connection.setAudioRoute(callAudioRoute);
			}
		}
	}

	private String audioRoutesToString(int route) {
		// Turns route bits into letters for logs, so BLUETOOTH|SPEAKER gives "BS" and 0 gives an
		// empty string.
		StringBuilder builder = new StringBuilder();
		if ((route & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH) {
			builder.append("B");
		}
		if ((route & CallAudioState.ROUTE_EARPIECE) == CallAudioState.ROUTE_EARPIECE) {
			builder.append("E");
		}
		if ((route & CallAudioState.ROUTE_SPEAKER) == CallAudioState.ROUTE_SPEAKER) {
			builder.append("S");
		}
		if ((route & CallAudioState.ROUTE_WIRED_HEADSET) == CallAudioState.ROUTE_WIRED_HEADSET) {
			builder.append("W");
		}
		return builder.toString();
	}

	//
	// Conference call helpers
	//

	private boolean isPrimaryConferenceCall(int callId) {
		// Primary means in a conference and not pre-conference hold, and a call with no data is
		// never primary.
		CallData callData = mPhoneApiRef.get().getCall(callId);
		if (callData != null) {
			return callData.getInConference() && !callData.getPreConfHold();
		} else {
			return false;
		}
	}

	private boolean isSecondaryConferenceCall(int callId) {
		// The opposite of primary on the pre-conference hold flag, so no call is both, and a call
		// not in a conference is neither.
		CallData callData = mPhoneApiRef.get().getCall(callId);
		if (callData != null) {
			return callData.getInConference() && callData.getPreConfHold();
		} else {
			return false;
		}
	}

	private ArrayList<Integer> getConferenceCalls() {
		// Collects conference call ids in mConnections order. A conference call without a tracked
		// connection is left out.
		ArrayList<Integer> conferenceCalls = new ArrayList<>();
		for (BriaConnection connection : mConnections) {
			CallData callData = mPhoneApiRef.get().getCall(connection.getCallId());
			if (callData != null) {
				if (callData.getInConference()) {
					conferenceCalls.add(callData.getCallId());
				}
			}
		}
		return conferenceCalls;
	}
}
