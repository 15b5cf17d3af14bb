/*
 * Presenter for the login screen. It checks the entered URL and credentials, stores the profile
 * and the remember-me settings, and starts the provisioning login. It registers as a provisioning
 * observer in onCreate and unregisters in onDestroy. Its callbacks are turned into
 * LoginScreenEvents, with localized error text, for the view. onCreate must run first, because it
 * builds the multi-profile repository, the server list and the cached server URL that most other
 * methods read. A BehaviorSubject tells the view whether the login button should offer biometric
 * sign-in.
 */
package com.lanvino.voip.ui.login.authentication;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.authentication.BiometricAuthentication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EProvisioningServer;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LoginScreenPresenter extends AbstractPresenter implements IProvisioningObserver	{
	
	/**
	 * Replaces the user-entered URL when login is called with loginWithCP true.
	 */
	private static final String CP_PROVISIONING_LOGIN_URL = "https://provisioning.example/login";

	/**
	 * Sent to the view through firePresenterEvent. ERROR_PROVISIONING_FAILED also carries the
	 * ProvisioningError, whose message onProvisioningError has localized.
	 */
	public enum LoginScreenEvents implements IPresenterEventTypeEnum {
		ERROR_NO_USERNAME,
		ERROR_NO_PASSWORD,
		ERROR_INCORRECT_USERNAME_OR_PASSWORD,
		ERROR_NO_URL,
		LOGIN_IN_PROGRESS,
		ERROR_PROVISIONING_FAILED,
		ERROR_NO_INTERNET_CONNECTION,
		LOGIN_ON_CALL_WARNING,
		SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE,
		BIOMETRIC_AUTHENTICATION_SUCCESS,
		BIOMETRIC_AUTHENTICATION_FAIL
	}

	/**
	 * Set from the trimmed ProvisioningServerUrl setting in onCreate and changed by setServerUrl.
	 * getActiveServerUrl returns it only when the URL field is enabled or a server list is shown,
	 * and no second URL is configured.
	 */
	private String serverUrl;

	/**
	 * Names passed to getVisibility, which maps them to an EGuiElement. Within this class, only
	 * the remember-me key is read.
	 */
	static final String PROVISIONING_REGISTER_ACCOUNT_VISIBILITY_KEY = "ProvRegisterAcct";
	static final String PROVISIONING_FORGOT_USERNAME_VISIBILITY_KEY = "ForgotUsername";
	static final String PROVISIONING_FORGOT_PASSWORD_VISIBILITY_KEY = "ForgotPassword";
	static final String PROVISIONING_REMEMBER_ME_VISIBILITY_KEY = "ProvRememberMe";
	static final String PROVISIONING_SERVER_URL_VISIBILITY_KEY = "ProvServerUrl";
	static final String PROVISIONING_PASSWORD_EYE_VISIBILITY_KEY = "ProvPasswordEye";
	static final String PROVISIONING_SKIP_VISIBILITY_KEY = "ProvSkipButton";

	/**
	 * Set by dropCalls when it ends a conference or call, so the next isLoginPossible skips the
	 * on-call warning. login clears it again once validation passes.
	 */
	private boolean mCallDroppedInProgress;

	/**
	 * Stays null until getAvailableProvisioningUrls fills it. selectProvisioningUrl indexes into
	 * it, so that getter must run first.
	 */
	private String[] mUrls;
	/**
	 * Server choices read from settings. When the list is non-empty and the URL field is enabled,
	 * Custom is appended as the last entry.
	 */
	private List<EProvisioningServer> mServers;

	@NonNull
	private MultiProfileRepository mMultiProfileRepository;
	private boolean mJustLoggedOut;

	public enum LoginButtonState {
		Normal,
		UseBiometricAuth
	}

	/**
	 * Starts at Normal, and replays the latest state to each new subscriber.
	 */
	private final BehaviorSubject<LoginButtonState>mLoginButtonState = BehaviorSubject.createDefault(LoginButtonState.Normal);

	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IProvisioning getProvisioning() {
		return BriaGraph.INSTANCE.getProvisioning();
	}

	private PhoneController getPhoneCtrl() {
		return BriaGraph.INSTANCE.getPhoneCtrl();
	}

	private GuiVisibilityStore getGuiVisibilityStore() {
		return BriaGraph.INSTANCE.getGuiVisibilityStore();
	}

	private BiometricAuthentication getBiometricAuthentication() {
		return BriaGraph.INSTANCE.getBiometricAuthentication();
	}

	public LoginScreenPresenter() {
	}

	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with detachObserver in onDestroy, so callbacks arrive only while the presenter is
		// alive.
		getProvisioning().attachObserver(this);
		mMultiProfileRepository = new MultiProfileRepository(getSettings());

		// Get all provisioning servers from the settings. If some servers exist,
		// ask the GuiVisibilityStore whether to show the Custom option and add it to the servers list.
		mServers = getSettings().getList(ESetting.ProvisioningServerSelection, EProvisioningServer.class);
		// Example: with servers [A, B], the list becomes [A, B, Custom].
		// getSelectedProvisioningServerPosition then falls back to index 2, the Custom entry, for
		// an unmatched URL.
		if (mServers != null && !mServers.isEmpty() &&
				getGuiVisibilityStore().getGuiVisibility(EGuiElement.ProvServerUrl) == EGuiVisibility.Enabled) {
			mServers.add(EProvisioningServer.Custom);
		}

		// Server url can be set separate from the Settings
		serverUrl = getSettings().getStr(ESetting.ProvisioningServerUrl).trim() ;
	}

	@MainThread
	@Override
	public void onDestroy() {
		super.onDestroy();
		getProvisioning().detachObserver(this);
	}

	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// Replays an earlier failure, so a view that subscribes after a request has failed still
		// receives ERROR_PROVISIONING_FAILED.
		if (getProvisioning().getLastRequest() != null &&
				getProvisioning().getLastRequest().getError().isError()) {
			onProvisioningError(getProvisioning().getLastRequest().getError());
		}
	}

	public EGuiVisibility getVisibility (String guiElementName){
		EGuiElement visibilityName = EGuiElement.getValue(guiElementName);
		return getGuiVisibilityStore().getGuiVisibility(visibilityName);
	}

	/**
	 * ${langCode} is replaced with the default locale's language code, for example en for an
	 * English locale. The two forgotten-credential URLs below do the same.
	 */
	String getAccountRegistrationUrl() {
		String url = getSettings().getStr(ESetting.ProvisioningRegisterUrl).trim();
		return url.replace("${langCode}", Locale.getDefault().getLanguage());
	}

	String getForgottenUsernameUrl() {
		String url = getSettings().getStr(ESetting.ProvisioningUsernameUrl).trim();
		return url.replace("${langCode}", Locale.getDefault().getLanguage());
	}

	@NonNull
	String getForgottenPasswordUrl() {
		String url = getSettings().getStr(ESetting.ProvisioningPasswordUrl).trim();
		return url.replace("${langCode}", Locale.getDefault().getLanguage());
	}

	@NonNull
	String getSavedUsername() {
		return getSettings().getStr(ESetting.ProvisioningUsername);
	}

	@NonNull
	String getSavedPassword() {
		return getSettings().getStr(ESetting.ProvisioningPassword);
	}

	boolean isRememberMeOn() {
		return getSettings().getBool(ESetting.ProvisioningRememberPassword);
	}

	String getVersionName() {
		return getString(R.string.tVersion) + " " + Utils.Build.getVersion(getContext());
	}

	boolean isTextBeingMasked() {
		return getSettings().getBool(ESetting.FeatureLoginTextMasking);
	}

	/**
	 * Only one order of steps works here. validate first, then clear the dropped-call flag and
	 * reset the login expiration to 0. Next, decide whether to remember the credentials, pick the
	 * URL, store the profile, and only then hand off to provisioning.
	 */
	public void login(@NonNull String url, @NonNull String username, @NonNull String password,
					  boolean isRememberMeOn, boolean loginWithCP) {
		if(!isLoginPossible(url, username, password)) return;
		mCallDroppedInProgress = false;
		firePresenterEvent(LoginScreenEvents.SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE);
		getSettings().set(ESetting.ProvisioningLoginExpiration, 0);

		// remember credentials when Remember me is hidden and automatic login is enabled
		if (getVisibility(PROVISIONING_REMEMBER_ME_VISIBILITY_KEY) == EGuiVisibility.Hidden &&
				getSettings().getBool(ESetting.ProvisioningAutoLogin)) {
			isRememberMeOn = true;
		}

		// always remember if provisioning once
		if (getSettings().getBool(ESetting.FeatureProvisioningOnce)) {
			isRememberMeOn = true;
		}

		String loginURL = loginWithCP ? CP_PROVISIONING_LOGIN_URL : url;
		// When remember is off, the profile is stored with a null password, so only the URL and
		// username are kept. Provisioning still receives the real password.
		saveProfileToSetting(loginURL, username, isRememberMeOn ? password : null, isRememberMeOn);
		getProvisioning().logIn(username, password, loginURL, isRememberMeOn, loginWithCP);
	}

	boolean isFeatureStoredProfilesAvailable() {
		// Debug builds enable stored profiles even when the feature setting is off.
		return getSettings().getBool(ESetting.FeatureStoredProfiles) ||
				ClientConfig.get().isDebugMode();
	}

	public Observable<Integer> getLoginWithDifferentAccountVisibility() {
		// Each emitted profile list becomes GONE when stored profiles are unavailable or the list
		// is empty, and VISIBLE otherwise.
		return mMultiProfileRepository.getObservableList()
				.map(list -> {
					if (!isFeatureStoredProfilesAvailable()) {
						return View.GONE;
					}
					if (list.isEmpty()) {
						return View.GONE;
					}
					return View.VISIBLE;
				});
	}

	void saveProfileToSetting(String serverUrl, String username, String password, boolean remember) {
		// Returns without storing anything when stored profiles are unavailable.
		if (!isFeatureStoredProfilesAvailable())
			return;

		ProfileInfo profileInfo = new ProfileInfo();
		profileInfo.serverUrl = serverUrl;
		profileInfo.username = username;
		profileInfo.password = password;
		profileInfo.keepPassword = remember;

		mMultiProfileRepository.storeProfile(profileInfo);
	}

	String getActiveServerUrl() {
		// Uses the persisted setting when the URL can be neither typed nor chosen from a list, or
		// when a second URL exists. Otherwise it uses the in-memory serverUrl. This visibility
		// check goes through ClientConfig, not GuiVisibilityStore.
		if((ClientConfig.get().getGuiVisibility(EGuiElement.ProvServerUrl) != EGuiVisibility.Enabled && !showProvisioningServersSelection()) ||
				multiUrlProvisioningSetup()) {
			return getSettings().getStr(ESetting.ProvisioningServerUrl).trim();
		}

		return serverUrl;
	}

	public void setServerUrl(String url) {
		this.serverUrl = url;
	}

	/**
	 * The checks run in order, and the first one that fails fires its event and returns false.
	 * Example: a username of three spaces passes the non-empty check but fails the trimmed check,
	 * giving ERROR_INCORRECT_USERNAME_OR_PASSWORD. Only the URL is trimmed before its own
	 * emptiness check.
	 */
	private boolean isLoginPossible(@NonNull final String url, @NonNull final String username, @NonNull final String password) {

		if (url.trim().isEmpty()) {
			firePresenterEvent(LoginScreenEvents.ERROR_NO_URL);
			return false;
		}
		
		if (username.isEmpty()) {
			firePresenterEvent(LoginScreenEvents.ERROR_NO_USERNAME);
			return false;
		}

		if (password.isEmpty()) {
			firePresenterEvent(LoginScreenEvents.ERROR_NO_PASSWORD);
			return false;
		}

		if (password.trim().isEmpty() || username.trim().isEmpty()) {
			firePresenterEvent(LoginScreenEvents.ERROR_INCORRECT_USERNAME_OR_PASSWORD);
			return false;
		}

		if (BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.NONE) {
			firePresenterEvent(LoginScreenEvents.ERROR_NO_INTERNET_CONNECTION);
			return false;
		}

		// Skipped once dropCalls has set the flag, so a user who confirmed dropping calls is not
		// warned again.
		if (!mCallDroppedInProgress && getPhoneCtrl().hasActiveCall()) {
			firePresenterEvent(LoginScreenEvents.LOGIN_ON_CALL_WARNING);
			return false;
		}
		
		return true;
	}

	boolean canSendLog() {
		return Log.isLoggingEnabled();
	}

	boolean multiUrlProvisioningSetup() {
		String urlSecond = getSettings().getStr(ESetting.ProvisioningServerUrlSecond);

		// TextUtils.isEmpty treats both null and "" as no second URL.
		return !TextUtils.isEmpty(urlSecond);
	}

	/**
	 * Reads the built-in defaults rather than the user's settings. Index 0 holds the primary URL
	 * and index 1 the second. The result is cached after the first call.
	 */
	String[] getAvailableProvisioningUrls() {
		if (mUrls == null) {
			mUrls = new String[2];
			ISettingsReader reader = SettingDefaults.get(getContext());
			mUrls[0] = reader.getStr(ESetting.ProvisioningServerUrl);
			mUrls[1] = reader.getStr(ESetting.ProvisioningServerUrlSecond);
		}
		return mUrls;
	}

	boolean showProvisioningServersSelection() {
		return mServers != null && !mServers.isEmpty();
	}

	/**
	 * Returns null when onCreate found no server list. Otherwise it returns one display name per
	 * entry, in list order, Custom included.
	 */
	String[] getAvailableProvisioningServers() {
		if (mServers != null) {
			String[] serverNames = new String[mServers.size()];
			for (int i = 0; i < mServers.size(); i++) {
				serverNames[i] = mServers.get(i).getDisplayName();
			}
			return serverNames;
		}
		return null;
	}

	/**
	 * position is not range-checked. An empty or null list yields "".
	 */
	String getSelectedProvisioningServerUrl(int position) {
		if (mServers != null && !mServers.isEmpty()) {
			return mServers.get(position).getUrl();
		}

		return "";
	}

	/**
	 * Call this only when showProvisioningServersSelection() is true. The match ignores case, and
	 * with no match the last index is returned, which is Custom when it was appended.
	 */
	int getSelectedProvisioningServerPosition(@NonNull String activeUrl) {
		for (int i = 0; i < mServers.size(); i++) {
			if (activeUrl.equalsIgnoreCase(mServers.get(i).getUrl())) {
				return i;
			}
		}

		return mServers.size() - 1;
	}

	/**
	 * Copies the chosen default URL into the user's ProvisioningServerUrl setting.
	 */
	void selectProvisioningUrl(int index) {
		getSettings().set(ESetting.ProvisioningServerUrl, mUrls[index]);
	}

	boolean isLoggingIn() {
		return getProvisioning().getLoginState() == EProvisioningState.InProgress;
	}

	void setLoginSkipped() {
		getProvisioning().skipLogin();
	}

	/**
	 * Turning remember-me off also clears the stored password to an empty string.
	 */
	void rememberPassword(boolean checked) {
		getSettings().set(ESetting.ProvisioningRememberPassword, checked);
		if (!checked)
			getSettings().set(ESetting.ProvisioningPassword, "");
	}

	@Override
	public void onProvisioningStateChanged() {
		EProvisioningState state = getProvisioning().getLoginState();
		debug("onProvisioningStateChanged() called with: loginState = [" + state + "]");
		// Only InProgress reaches the view. Other states are just logged.
		if (state == EProvisioningState.InProgress) {
			firePresenterEvent(LoginScreenEvents.LOGIN_IN_PROGRESS);
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {

		debug("onProvisioningError() called with: error = [" + error + "]");
		// Only ErrorProcessingResponse and ErrorContactingServer get a new message. Other error
		// kinds keep theirs, but every error is still forwarded to the view.
		switch (error.getError()) {
			case ErrorProcessingResponse:
				error.setMessage(getString(R.string.tUnableToRetreiveData));
				break;
			case ErrorContactingServer:
				if (error.getReason() == ProvisioningError.EReason.NoNetwork) {
					// For NoNetwork, a Wi-Fi-specific message is used when registration is Wi-Fi
					// only and there is no Wi-Fi connectivity.
					if (isWifiOnlyRegistration() && noWiFiConnectivity()) {
						error.setMessage(getString(R.string.tErrorContactingProvServerNoWiFiNetwork));
					} else {
						error.setMessage(getString(R.string.tErrorContactingProvServerNoNetwork));
					}
				} else if (error.getReason() == ProvisioningError.EReason.Unauthorized) {
					error.setMessage(getString(R.string.tProvVerifyUserOrPassword));
				} else if (error.getReason() == ProvisioningError.EReason.SslException) {
					error.setMessage(getString(R.string.tErrorContactingProvServerSslError));
				} else {
					error.setMessage(getString(R.string.tErrorContactingProvServer));
				}
				break;
		}
		firePresenterEvent(LoginScreenEvents.ERROR_PROVISIONING_FAILED, error);
	}

	public boolean canShowBiometricAuthenticationDialog() {
		return getBiometricAuthentication().canShowBiometricAuthenticationDialog();
	}

	public void shutDown() {
		// post defers the call, and the application context is cast to BriaApplication before die
		// runs.
		post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
	}

	public Boolean isFeatureGenband() {
		return Settings.get(getContext()).getBool(ESetting.FeatureGenband);
	}

	public void dropCalls() {
		// A live conference, or a conference call, is left instead of hanging up calls. The flag
		// is set only when something was actually ended.
		if (BriaGraph.INSTANCE.getCollaborationController().isConferenceLive() ||
				BriaGraph.INSTANCE.getCollaborationController().hasConferenceCall()) {
			mCallDroppedInProgress = true;
			BriaGraph.INSTANCE.getCollaborationController().leaveConference();
		} else if (getPhoneCtrl().hasActiveCall()) {
			mCallDroppedInProgress = true;
			getPhoneCtrl().hangupAll();
		}
	}

	/**
	 * Does nothing when biometrics cannot be shown. A failed or cancelled result resets the button
	 * to Normal before the failure event, and a success leaves the button state as it was.
	 */
	public void showBiometricAuthenticationDialogIfNeeded(AbstractActivity host) {
		if(getBiometricAuthentication().canShowBiometricAuthenticationDialog()) {
			Function1<BiometricAuthentication.AuthenticationResult, Unit> callback = new Function1<BiometricAuthentication.AuthenticationResult, Unit>() {
				@Override
				public Unit invoke(BiometricAuthentication.AuthenticationResult authenticationResult) {
					if (authenticationResult == BiometricAuthentication.AuthenticationResult.Success) {
						firePresenterEvent(LoginScreenEvents.BIOMETRIC_AUTHENTICATION_SUCCESS);
					} else {
						mLoginButtonState.onNext(LoginButtonState.Normal);
						firePresenterEvent(LoginScreenEvents.BIOMETRIC_AUTHENTICATION_FAIL);
					}
					return Unit.INSTANCE;
				}
			};
			getBiometricAuthentication().showBiometricAuthenticationDialog(host, callback);
		}
	}

	public Observable<LoginButtonState>getLoginButtonState() {
		return mLoginButtonState;
	}

	public boolean getJustLoggedOut() {
		return mJustLoggedOut;
	}

	/**
	 * UseBiometricAuth is pushed only when the user has just logged out and the biometric dialog
	 * can be shown. Every other case pushes Normal.
	 */
	public void setJustLoggedOut(boolean justLoggedOut) {
		mJustLoggedOut = justLoggedOut;
		if(justLoggedOut && getBiometricAuthentication().canShowBiometricAuthenticationDialog()) {
			mLoginButtonState.onNext(LoginButtonState.UseBiometricAuth);
		} else {
			mLoginButtonState.onNext(LoginButtonState.Normal);
		}
	}

	/**
	 * Editing either credential drops the biometric offer and returns the button to Normal.
	 */
	public void usernameWasUpdated() {
		mLoginButtonState.onNext(LoginButtonState.Normal);
	}

	public void passwordWasUpdated() {
		mLoginButtonState.onNext(LoginButtonState.Normal);
	}
}
