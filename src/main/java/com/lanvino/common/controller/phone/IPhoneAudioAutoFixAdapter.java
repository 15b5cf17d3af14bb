package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.network.INetworkObserver;

/**
 * One account's audio fix for one network type: tried step by step, and reverted to the account's
 * original settings.
 */
public interface IPhoneAudioAutoFixAdapter {

    /** @return false once there is no further fix to try. */
    boolean tryFixAudio();

    void revertToOriginal();

    Account getAccount();

    INetworkObserver.ENetworkType getNetworkType();
}
