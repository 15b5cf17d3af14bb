/*
 * Receives the system's connection requests from the connection service. The two create methods
 * answer an incoming or outgoing request with the Connection to hand back to the system. The two
 * failed methods pass on a request the system could not fulfil, and no Connection is returned for
 * those.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;

/**
 * BriaConnectionService hands the system's connection requests to this.
 */
public interface IBriaConnectionServiceListener {
    Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerAccount, ConnectionRequest request);

    void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerAccount, ConnectionRequest request);

    Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerAccount, ConnectionRequest request);

    void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerAccount, ConnectionRequest request);
}
