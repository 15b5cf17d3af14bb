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
 * service listener, which is obtained in onCreate or, failing that, when first needed.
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
        // If the application service was already running, polls up to 100 times at 200 ms each, so
        // onCreate blocks for at most about 20 seconds waiting for the framework. A service started
        // here cannot initialize while the main thread is blocked, so no polling is done then.
        // An interrupt is ignored and the countdown continues.
        int counter = 100;
        while (telecomFw == null && applicationServiceRunning && counter > 0) {
            try {
                TelecomLog.i(TAG, "onCreate - Waiting for application service...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            telecomFw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
            --counter;
        }

        // If the framework is not available yet, mListener stays null and the connection callbacks
        // below look the listener up again when they are called.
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

    private IBriaConnectionServiceListener getListener() {
        IBriaConnectionServiceListener listener = mListener != null ? mListener.get() : null;
        if (listener == null) {
            ITelecomFramework telecomFw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
            if (telecomFw != null) {
                listener = telecomFw.getServiceListener();
                mListener = new WeakReference<>(listener);
            }
        }
        return listener;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateIncomingConnection");
        IBriaConnectionServiceListener listener = getListener();
        // Returning null fails the connection, as the listener itself does when it cannot make one.
        return listener != null ? listener.onCreateIncomingConnection(connectionManagerPhoneAccount, request) : null;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateIncomingConnectionFailed");
        IBriaConnectionServiceListener listener = getListener();
        if (listener != null) {
            listener.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateOutgoingConnection");
        IBriaConnectionServiceListener listener = getListener();
        return listener != null ? listener.onCreateOutgoingConnection(connectionManagerPhoneAccount, request) : null;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        TelecomLog.dv(TAG, "onCreateOutgoingConnectionFailed");
        IBriaConnectionServiceListener listener = getListener();
        if (listener != null) {
            listener.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
        }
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
