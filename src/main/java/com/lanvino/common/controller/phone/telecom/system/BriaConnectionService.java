package com.lanvino.common.controller.phone.telecom.system;

import android.content.Intent;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;

import androidx.annotation.RequiresApi;

import com.lanvino.common.controller.phone.telecom.ITelecomFramework;
import com.lanvino.common.controller.phone.telecom.TelecomLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;

import java.lang.ref.WeakReference;

/**
 * Receives connection requests from the telecom system and passes them to the telecom framework's
 * service listener, which is obtained in onCreate.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class BriaConnectionService extends ConnectionService {

    private static final String TAG = "BriaConnectionService";

    private WeakReference<IBriaConnectionServiceListener> mListener;

    @Override
    public void onCreate() {
        // if application service isn't running, start it
        TelecomLog.dv(TAG, "onCreate");
        // The system may create this service while ControllersService is not running. It is
        // started here so the phone controller's telecom framework can become available.
        boolean applicationServiceRunning = ControllersService.get() != null;
        if (!applicationServiceRunning) {
            TelecomLog.i(TAG, "onCreate - Launching application service");
            Intent intent = new Intent(this, ModuleClassFinder.instance.getServiceClass());
            // Records who started the service, including this instance's toString, for tracing.
            intent.putExtra("EXTRA_INTENT_SOURCE",
                    "BriaConnectionService intSrcThis=" + toString());
            AndroidUtils.startServiceCompat(this, intent, TAG);
        }

        ITelecomFramework telecomFw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
        // Polls up to 100 times at 200 ms each, so onCreate blocks for at most about 20 seconds
        // waiting for the framework. An interrupt is ignored and the countdown continues.
        int counter = 100;
        while (telecomFw == null && counter > 0) {
            try {
                TelecomLog.i(TAG, "onCreate - Waiting for application service...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            telecomFw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
            --counter;
        }

        // If the framework never appears, mListener stays null. The connection callbacks below
        // dereference it, so they depend on this branch having run.
        if (telecomFw != null) {
            // Held weakly, so the framework keeps ownership of its listener.
            mListener = new WeakReference<>(telecomFw.getServiceListener());
        } else {
            TelecomLog.w(TAG, "onCreate - Telecom framework is not available");
        }
    }

    @Override
    public void onDestroy() {
        TelecomLog.dv(TAG, "onDestroy");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateIncomingConnection");
        return mListener.get().onCreateIncomingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateIncomingConnectionFailed");
        mListener.get().onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateOutgoingConnection");
        return mListener.get().onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateOutgoingConnectionFailed");
        mListener.get().onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateIncomingHandoverConnection(PhoneAccountHandle pm, ConnectionRequest connectionRequest) {
        TelecomLog.dv(TAG, "onCreateIncomingHandoverConnection");
        // Returning null declines incoming handover.
        return null;
    }

    @Override
    public Connection onCreateOutgoingHandoverConnection(PhoneAccountHandle fromPhoneAccountHandle, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateOutgoingHandoverConnection");
        // Returning null declines outgoing handover.
        return null;
    }

    @Override
    public void onHandoverFailed(ConnectionRequest request, int error) {
        TelecomLog.dv(TAG, "onHandoverFailed");
    }

    @Override
    public void onConference(Connection connection1, Connection connection2) {
        TelecomLog.dv(TAG, "onConference");
    }

    @Override
    public void onRemoteConferenceAdded(RemoteConference conference) {
        TelecomLog.dv(TAG, "onRemoteConferenceAdded");
    }

    @Override
    public void onRemoteExistingConnectionAdded(RemoteConnection connection) {
        TelecomLog.dv(TAG, "onRemoteExistingConnectionAdded");
    }

    @Override
    public void onConnectionServiceFocusLost() {
        TelecomLog.dv(TAG, "onConnectionServiceFocusLost");
    }

    @Override
    public void onConnectionServiceFocusGained() {
        TelecomLog.dv(TAG, "onConnectionServiceFocusGained");
    }
}
