/*
 * Declares the telephony entry points the app uses: checks for telecom support and enablement,
 * audio output selection, incoming and outgoing call handling through callback objects, native
 * dialing, access to the phone and connection-service listeners, and teardown.
 */
package com.lanvino.common.controller.phone.telecom;

import android.net.Uri;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.telecom.actions.IIncomingCallActions;
import com.lanvino.common.controller.phone.telecom.actions.IOutgoingCallActions;
import com.lanvino.common.controller.phone.telecom.phone.IPhoneListener;
import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionServiceListener;

public interface ITelecomFramework {

    boolean isTelecomSupported();

    boolean isTelecomEnabled();

    void setAudioOutput(EPhoneAudioOutput audioOutput);

    void incomingCall(IIncomingCallActions callActions);

    void outgoingCall(Uri address, IOutgoingCallActions callActions);

    void dialNative(String number);

    IPhoneListener getPhoneListener();

    /**
     * BriaConnectionService keeps the returned listener only through a weak reference, so that
     * reference does not keep the listener alive.
     */
    IBriaConnectionServiceListener getServiceListener();

    void destroy();

}
