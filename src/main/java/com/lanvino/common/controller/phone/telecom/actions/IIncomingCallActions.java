package com.lanvino.common.controller.phone.telecom.actions;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * What the telecom framework does with a pending incoming call once the system has answered its
 * request: accept hands back the call to connect, decline drops it.
 */
public interface IIncomingCallActions {
    CallData accept();

    void decline();
}
