/*
 * Monitors calls the telecom system reports to this in-call service. It logs each call when it is
 * added and when it is removed, and does nothing else with them.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.os.Build;
import android.telecom.Call;
import android.telecom.InCallService;

import androidx.annotation.RequiresApi;

import com.lanvino.common.controller.phone.telecom.TelecomLog;

@RequiresApi(api = Build.VERSION_CODES.M)
public class BriaInCallService extends InCallService {

    private static final String TAG = "BriaInCallService";

    @Override
    public void onCallAdded(Call call) {
        // super runs before the log line, so the base InCallService handles the call first.
        super.onCallAdded(call);
        TelecomLog.d(TAG, "onCallAdded: " + call.toString());
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        TelecomLog.d(TAG, "onCallRemoved: " + call.toString());
    }
}
