// Stand-in for the SDK: callbacks of a SIP account's registration.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Account;

public interface SipAccountHandler {

	void onAccountStatusChanged(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event);
}
