/*
 * Callbacks for an outgoing call attempt: success supplies the resulting call's data, failed
 * reports that the attempt did not go through.
 */
package com.lanvino.common.controller.phone.telecom.actions;

import com.lanvino.common.sdkwrapper.CallData;

public interface IOutgoingCallActions {
    CallData success();

    void failed();
}
