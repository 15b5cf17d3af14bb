package com.lanvino.common.controller.phone;

/**
 * Where the call audio is played. eDefault leaves the choice to the system.
 */
public enum EPhoneAudioOutput {
    eHandsetEarpiece,
    eSpeakerPhone,
    eWiredHeadset,
    eBluetooth,
    eDefault
}
