package com.lanvino.common.controller.phone.telecom.phone;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;

/**
 * The phone controller tells the telecom framework about its calls through this.
 */
public interface IPhoneListener {
    void onCallStateChange(int callId);

    void onCallDataChanged(int callId);

    void onPhoneStateChange(IPhoneCtrlEvents.EPhoneState phoneState);
}
