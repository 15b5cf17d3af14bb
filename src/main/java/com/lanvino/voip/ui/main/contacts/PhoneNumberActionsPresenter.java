/*
 * Builds the list of actions (call, prefix call, video call, SMS, transfer, callback) offered for
 * one contact phone number, then runs whichever action the user picks. setConfiguration stores the
 * number, display name and contact type and resolves the account. refreshPhoneActionList then
 * rebuilds mItemList, which the view reads through mItemDataProvider, and fires REFRESH_SCREEN.
 * onActionSelected reads the chosen row's CallType and number and routes them to call,
 * transferCall, sendSMS or callBack. Those methods drive the phone controller or fire Events for
 * the view. mActionSuccess records a finished action, so that onSubscribe dismisses the dialog
 * instead of rebuilding the list.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhoneNumberActionsPresenter extends AbstractPresenter {

    public static final String TAG = "PhoneNumberActionsPresenter";

    /**
     * Set from the results in call(), and set to true when confirm-dialing hands the number to the
     * dialer. onSubscribe reads it to decide between dismissing and refreshing, and onUnsubscribe
     * clears it.
     */
    private boolean mActionSuccess;

    /**
     * Resolved in setConfiguration. sendSMS can replace it with the first matching SMS API
     * account, and that replacement stays for later actions and list refreshes in this presenter.
     */
    @Nullable
    private Account mSelectedAccount;
    /**
     * While null, refreshPhoneActionList returns early, and call, transferCall and callBack do
     * nothing. sendSMS may overwrite its number with the dial-plan result.
     */
    @Nullable
    private PhoneNumber mPhoneNumber;
    @Nullable
    private String mContactDisplayName;
    @Nullable
    private Contact.Type mContactType;

    /**
     * Each value is stored as the id of an IconizedListItem, and onActionSelected casts it back to
     * pick the handler.
     */
    public enum CallType {
        TYPE_CALL, TYPE_PREFIX, TYPE_VIDEO, TYPE_TRANSFER, TYPE_SEND_SMS, TYPE_CALLBACK;
    }

    /**
     * Owned by this presenter: refreshPhoneActionList clears and refills it, and the view only
     * reads it through mItemDataProvider. Being a LinkedList, getItemAt walks the list for each
     * index.
     */
    private @NonNull List<IconizedListItem> mItemList = new LinkedList<>();
    protected @NonNull ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            return mItemList.size();
        }

        @Override
        public IconizedListItem getItemAt(int index) {
            return mItemList.get(index);
        }

        @Override
        public void clean() {
            // Empties the same list that refreshPhoneActionList fills, so the view sees no items
            // until the next refresh.
            mItemList.clear();
        }
    };

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // After a successful action the dialog is closed rather than redrawn. Otherwise the list
        // is rebuilt with the current settings, account and call state.
        if (mActionSuccess)
            firePresenterEvent(Events.DISMISS_DIALOG);
        else
            refreshPhoneActionList();
    }

    /**
     * The account is looked up by its int id, and the primary account is used when no account has
     * that id. The list is rebuilt straight away, so the number must be passed here for any
     * actions to appear.
     */
    public void setConfiguration(int account, @Nullable PhoneNumber phoneNumber,
                                 @Nullable String displayName, @Nullable Contact.Type contactType) {
        mPhoneNumber = phoneNumber;
        mContactDisplayName = displayName;
        mContactType = contactType;

        mSelectedAccount = getAccounts().getAccount(account);
        if (mSelectedAccount == null) {
            mSelectedAccount = getAccounts().getPrimaryAccount();
        }

        refreshPhoneActionList();
    }

    public @NonNull ISimpleDataProvider<IconizedListItem> getListDataProvider() {
        return mItemDataProvider;
    }

    public @NonNull String getActiveAccountName() {
        // Returns an empty string when no account was resolved. Otherwise it returns the formatted
        // resource string with the account's AccountName.
        return mSelectedAccount != null ? getString(R.string.tActiveAccount, mSelectedAccount.getStr(EAccountSetting.AccountName)) : "";
    }

    public boolean isAccountPickerVisible() {
        // The picker is shown only when more than one active SIP account exists; with zero or one
        // it stays hidden.
        return getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP).size() > 1;
    }

    public void onActionSelected(int itemIndex) {
        // The cast holds because refreshPhoneActionList creates every item with a CallType id.
        // itemIndex must be within getItemsCount(), or get throws.
        CallType type = (CallType) mItemDataProvider.getItemAt(itemIndex).id;
        String number = mItemDataProvider.getItemAt(itemIndex).number;

        switch (type) {
            case TYPE_CALL:
            case TYPE_PREFIX:
            case TYPE_VIDEO:
                // The three call kinds share one handler, which switches again on type.
                call(type,number);
                break;
            case TYPE_TRANSFER:
                transferCall(number);
                break;
            case TYPE_SEND_SMS:
                sendSMS();
                break;
            case TYPE_CALLBACK:
                callBack(number);
        }
    }

    private void refreshPhoneActionList() {
        if (mPhoneNumber == null)
            return;

        String testNumber;
        // With ShowUriDomain the domain part is kept for display. Example:
        // "1234@host;transport=tcp" splits into number "1234" and domain "@host;transport=tcp". If
        // the dial plan leaves "1234" unchanged, the semicolon cut then gives "1234@host".
        if (getSettings().getBool(ESetting.ShowUriDomain)) {
            String number = mPhoneNumber.getNumber();
            // Sanitizing is skipped for sub-type -999 and for SIP address and custom IM entries,
            // whose text must stay as stored.
            if ((mPhoneNumber.getSubType() != -999) &&
                    (mPhoneNumber.getMainType() != PhoneNumber.MainType.SIP_ADDRESS)  &&
                    (mPhoneNumber.getMainType() != PhoneNumber.MainType.IM_CUSTOM)) {
                number = Validator.getSanitizedPhoneNumber(number);
            }

            Log.d(TAG, "refreshPhoneActionList: number = " + mPhoneNumber.getNumber());

            String domain = "";
            int atSignIndex = mPhoneNumber.getNumber().indexOf("@");
            // When an '@' is found, number is rebuilt from the raw getNumber() value, so the
            // sanitized result above is replaced. An '@' at index 0 is not treated as a split
            // point.
            if (atSignIndex > 0) {
                number = (String) mPhoneNumber.getNumber().subSequence(0, atSignIndex);
                domain = (String) mPhoneNumber.getNumber().subSequence(atSignIndex, mPhoneNumber.getNumber().length());
            }

            // display user + domain
            testNumber = getNumberTransformByProvisioningDialPlan(number) + domain;
            // cut off the URI parameters
            int portDelimiterIndex = testNumber.indexOf(";");
            // The check is > 0, so a string that starts with ';' is left uncut.
            if (portDelimiterIndex > 0) {
                testNumber = (String) testNumber.subSequence(0, portDelimiterIndex);
            }
        } else {
            // In this branch only the user part runs through sanitizing and the dial plan, and no
            // domain is appended.
            String number = mPhoneNumber.getNumber(false);
            if ((mPhoneNumber.getSubType() != -999) &&
                    (mPhoneNumber.getMainType() != PhoneNumber.MainType.SIP_ADDRESS) &&
                    (mPhoneNumber.getMainType() != PhoneNumber.MainType.IM_CUSTOM)) {
                number = Validator.getSanitizedPhoneNumber(number);
            }

            // display user only
            String dialNumber = getNumberTransformByProvisioningDialPlan(number);

            testNumber = dialNumber;
        }
        // The same final string is shown in the labels and stored in every item as the number to
        // act on.
        final String dialNumber = testNumber;

        Log.d(TAG, "refreshPhoneActionList: display number  = " + dialNumber);

        mItemList.clear();

        // A custom phone entry whose subtype label equals the SMS resource text gets only the Send
        // SMS row. The method returns early, so no call rows are added.
        if(mPhoneNumber.getMainType()== PhoneNumber.MainType.PHONE_NUMBER
                &&mPhoneNumber.isCustom() && mPhoneNumber.getSubtypeLabel().equals(getString(R.string.tSMS))){
            mItemList.add(new IconizedListItem(CallType.TYPE_SEND_SMS, getString(R.string.tSendSms), R.drawable.ic_dialog_sms, null, dialNumber));
            firePresenterEvent(Events.REFRESH_SCREEN);
            return;
        }

        // The order of these checks sets the row order in the dialog. Each row passes dialNumber
        // as the item's number.
        if (isAudioCallAvailable()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_CALL, getString(R.string.tCallNumber) + " " + dialNumber, R.drawable.ic_dialog_calls, null, dialNumber));
        }
        if (isPrefixCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_PREFIX, getString(R.string.tPrefixCall) + " " + dialNumber, R.drawable.ic_dialog_calls, null, dialNumber));
        }
        if (isVideoCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_VIDEO, getString(R.string.tVideoNumber) + " " + dialNumber, R.drawable.ic_dialog_video, null, dialNumber));
        }
        // Send SMS appears either when the selected account allows SMS or when an enabled SMS API
        // account allows it. In both cases the global Sms setting must also be on.
        if (isSendSMSEnabled() || isSmsApiAccountPresent()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_SEND_SMS, getString(R.string.tSendSms), R.drawable.ic_dialog_sms, null, dialNumber));
        }
        if (isTransferCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_TRANSFER, getString(R.string.callTransferLog) + " " + dialNumber, R.drawable.btn_transfer__comm_log_details, null, dialNumber));
        }
        if (isCallBackEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_CALLBACK, getString(R.string.tCallBack) + " " + dialNumber, R.drawable.ic_dialog_calls, null, dialNumber));
        }

        firePresenterEvent(Events.REFRESH_SCREEN);
    }

    private String getNumberTransformByProvisioningDialPlan(String number) {
        Log.d(TAG, "Number before prov dial plan transform : " + number);
        // Each enabled SIP account with a non-empty plan is tried in turn. The first plan that
        // matches transforms the number, so the account order affects the final number. When no plan
        // matches, the input comes back unchanged.
        List<Account> accounts = BriaGraph.INSTANCE.getAccounts().getAccounts(AccountsFilter.ENABLED_SIP);
        for (Account acc : accounts) {
            // check provisioning dial pattern
            if (!acc.getStr(EAccountSetting.ProvisioningDialPlan).isEmpty()) {
                final ProvisioningDialPlan provDialPlan = new ProvisioningDialPlan(acc.getStr(EAccountSetting.ProvisioningDialPlan));
                final Optional<ProvisioningDialPlan.AppliedPlan> number2 = provDialPlan.apply(number);
                if (number2.getHasValue()) {
                    number = number2.getValue().number;
                    Log.d(TAG, "dialPlan: number to dial: " + number2.getValue().number + " with dial pattern from sip acc " + acc.getIdentifier());
                    break;
                }
            }
        }
        Log.d(TAG, "Number after prov dial plan transform : " + number);
        return number;
    }

    /**
     * The plain call row is hidden in only two cases, both after Video is licensed and
     * VideoEnabled is on. One is when no account is selected. The other is when the account has
     * both VideoEnabled and AlwaysOfferVideo set. Example: license on, global video on, account
     * video on, always-offer off gives true.
     */
    private boolean isAudioCallAvailable() {
        boolean hasVideoFeature = getLicenseController().checkFeature(EFeature.Video);
        boolean isGuiVideoEnabled = getSettings().getBool(ESetting.VideoEnabled);
        if (!hasVideoFeature || !isGuiVideoEnabled) {
            return true;
        } else if (mSelectedAccount == null) {
            return false;
        } else {
            boolean isVideoEnabledOnAccount = mSelectedAccount.getBool(EAccountSetting.VideoEnabled);
            boolean isAlwaysOfferVideoEnabledOnAccount = mSelectedAccount.getBool(EAccountSetting.AlwaysOfferVideo);
            return !(isVideoEnabledOnAccount && isAlwaysOfferVideoEnabledOnAccount);
        }
    }

    /**
     * Needs a selected account plus both the feature flag and the user-level enable flag.
     */
    private boolean isPrefixCallEnabled() {
        return mSelectedAccount != null &&
               getSettings().getBool(ESetting.FeatureCustomPrefixCalling) &&
               getSettings().getBool(ESetting.CustomPrefixCallingEnabled);
    }

    private boolean isVideoCallEnabled() {
        return mSelectedAccount != null &&
               getVideoController().isVideoEnabled(mSelectedAccount);
    }


    private boolean isSendSMSEnabled() {
        return mSelectedAccount != null &&
               mSelectedAccount.getBool(EAccountSetting.IsSMS) &&
               getSettings().getBool(ESetting.Sms);
    }

    private boolean isSmsApiAccountPresent() {
        // IsSMS is checked only on the first enabled SMS API account returned. A later account
        // with IsSMS set does not count here, unlike the filter in sendSMS.
        List<Account> smsApiAccounts = getAccounts().getAccounts(account -> account.getType() == EAccountType.SmsApi && account.isEnabled());

        return smsApiAccounts.size() > 0 &&
                smsApiAccounts.get(0).getBool(EAccountSetting.IsSMS) &&
                getSettings().getBool(ESetting.Sms);
    }

    /**
     * Transfer is offered only when it is not disabled or hidden in settings or the GUI config,
     * and exactly one call exists. The phone state must also be eInCall, and that call's account
     * nickname must match the selected account.
     */
    private boolean isTransferCallEnabled() {
        boolean isEnabledInSettings = getSettings().getBool(ESetting.DisableCallTransfer) == false &&
                                      ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) != EGuiVisibility.Hidden;
        if (isEnabledInSettings == false)
            return false;

        boolean isOnePhoneCall = getPhoneCtrl().getCallCount() == 1;
        if (isOnePhoneCall == false)
            return false;

        boolean isStateInCall = getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall;
        if (isStateInCall == false)
            return false;

        // Index 0 is the single call confirmed by the count check above.
        CallData call = getPhoneCtrl().getCallListCopy().get(0);
        boolean isActiveCallOnSelectedAccount = (mSelectedAccount != null) && (call.getAccountNickname().equals(mSelectedAccount.getNickname()) == true);
        if (isActiveCallOnSelectedAccount == false)
            return false;

        return true;
    }

    private boolean isCallBackEnabled() {
        return getPhoneCtrl().isCallbackEnabled();
    }

    /**
     * Nothing happens, and mActionSuccess keeps its old value, when either the number or the
     * account is null.
     */
    private void call(@NonNull CallType type, String number) {
        if (mPhoneNumber != null && mSelectedAccount != null) {
            switch (type) {
                case TYPE_CALL:
                    // With confirm dialing, the number is sent to the dialer screen instead of
                    // being called. This counts as success, so the dialog is dismissed below.
                    if (getSettings().getBool(ESetting.FeatureConfirmDialing)) {
                        Bundle b = new Bundle(1);
                        b.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), number);

                        firePresenterEvent(Events.SHOW_DIALER, b);
                        mActionSuccess = true;
                    }
                    else {
                        mActionSuccess = getPhoneCtrl().call(number, mSelectedAccount, mContactDisplayName);
                    }
                    break;
                case TYPE_PREFIX:
                    mActionSuccess = getPhoneCtrl().prefixCall(number, mSelectedAccount, mContactDisplayName);
                    break;
                case TYPE_VIDEO:
                    mActionSuccess = getPhoneCtrl().callVideo(number, mSelectedAccount, mContactDisplayName);
                    break;
            }
            // On failure the dialog stays open, and an info message is shown only if the phone
            // controller has a last error.
            if (!mActionSuccess) {
                BriaError error = getPhoneCtrl().getLastError();
                if (error != null) {
                    firePresenterEvent(Events.SHOW_INFO, error.getDescription());
                }
            }
            else {
                firePresenterEvent(Events.DISMISS_DIALOG);
            }
        }
    }

    /**
     * The callback result is not checked, and no event is fired, so the dialog is not dismissed
     * here.
     */
    protected void callBack(String number) {
        if (mPhoneNumber != null) {
            getPhoneCtrl().callBack(number);
        }
    }

    protected void transferCall(String number) {
        if (mPhoneNumber != null) {
            // The dialog is dismissed before the transfer is tried. With any call count other than
            // one, nothing further happens. If the single call cannot be transferred, a
            // resource-id info message is shown instead.
            firePresenterEvent(Events.DISMISS_DIALOG);
            // An empty nickname is passed when no account is selected.
            String accName = mSelectedAccount != null ? mSelectedAccount.getNickname() : "";
            if (getPhoneCtrl().getCallCount() == 1) {
                CallData call = getPhoneCtrl().getCallListCopy().get(0);
                if (call.isTransferPossible()) {
                    getPhoneCtrl().transfer(call.getCallId(), number, accName, false);
                }
                else
                    firePresenterEvent(Events.SHOW_INFO, R.string.tPhoneTabTransferNotPossible);
            }
        }
    }

    protected void sendSMS() {
        // With the SMS API feature on, the first enabled SMS API account with IsSMS set becomes
        // the selected account. If there is none, the current account is kept.
        if (getSettings().getBool(ESetting.FeatureSMSApi)) {
            List<Account> smsApiAccounts = getAccounts().getAccounts(account -> account.getType() == EAccountType.SmsApi &&
                    account.getBool(EAccountSetting.IsSMS) &&
                    account.isEnabled());

            if (smsApiAccounts.size() > 0) {
                mSelectedAccount = smsApiAccounts.get(0);
            }
        }

        // Chat opens only for a registered account. Otherwise the else branch explains why through
        // SHOW_INFO.
        if (mSelectedAccount != null &&
                mPhoneNumber != null &&
                mSelectedAccount.getState() == ERegistrationState.Registered) {
            // go to chat
            String accountNickname = mSelectedAccount.getNickname();
            Bundle params = new Bundle();
            params.putString("KEY_ACCOUNT", accountNickname);
            ArrayList<String> smsNumbers = new ArrayList<>();
            if(mSelectedAccount.getType() == EAccountType.SmsApi) {
                params.putInt("CONVERSATION_TYPE", ChatType.SMS_API.getTypeId());
            } else {
                params.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
            }
            String number = mPhoneNumber.getNumber();
            // For SMS API accounts the account's dial plan is applied and written back into
            // mPhoneNumber. Later refreshes and SMS sends therefore start from the transformed
            // number.
            if(mSelectedAccount.getType() == EAccountType.SmsApi) {
                String newNumber = DialPlanHelper.applyDialPlan(number, mSelectedAccount);
                mPhoneNumber.setNumber(newNumber);
                smsNumbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount));
            } else {
                smsNumbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount));
            }
            params.putStringArrayList("SMS_NUMBERS", smsNumbers);
            firePresenterEvent(Events.GO_TO_CHAT, params);
        } else {
            // Without a context the info text stays empty, but SHOW_INFO is still fired.
            String info = "";
            if(getContext() != null){
                // Under WiFi-only registration while not on WiFi, the not-on-WiFi message is used.
                // Otherwise the generic no-SMS-account message is shown.
                if (getSettings().getBool(ESetting.FeatureWifiOnlyRegistration) &&
                        BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI)
                info = getContext().getString(R.string.tNotConnectedToWiFi);
                else
                    info = getContext().getString(R.string.tNoBuddiesToastAccountsSMS);
            }

            firePresenterEvent(Events.SHOW_INFO, info);
        }
    }

    @Override
    protected void onUnsubscribe() {
        // Clearing the flag on unsubscribe means a success recorded while subscribed does not
        // carry into the next subscription.
        mActionSuccess = false;
        super.onUnsubscribe();
    }

    /**
     * SHOW_INFO is fired with either a String or a string resource id. SHOW_DIALER and GO_TO_CHAT
     * carry a Bundle, and REFRESH_SCREEN follows every list rebuild.
     */
    public enum Events implements IPresenterEventTypeEnum {
        REFRESH_SCREEN,
        SHOW_INFO,
        SHOW_DIALER,
        DISMISS_DIALOG,
        GO_TO_CHAT;
    }

    /**
     * These accessors read from BriaGraph on every call and keep no cached reference.
     */
    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private VideoController getVideoController() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private LicenseController getLicenseController() {
        return BriaGraph.INSTANCE.getLicenseController();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }
}
