package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.rendator.sdk.android.SipPhoneAndroid;

/**
 * The SDK's phone and the app's wrappers around it: calls (CallManager) and sounds (SoundManager).
 * One is made when the stack starts and is published through SipStackManagerInstanceObservable.
 */
public class SipStackManager {

    private final SipPhoneAndroid mSipPhone;
    private final CallManager mCallManager = new CallManager();
    private final SoundManager mSoundManager;

    public SipStackManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone) {
        mSipPhone = sipPhone;
        mSoundManager = new SoundManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @NonNull
    public SipPhoneAndroid getSipPhone() {
        return mSipPhone;
    }

    @NonNull
    public CallManager getCallManager() {
        return mCallManager;
    }

    @NonNull
    public SoundManager getSoundManager() {
        return mSoundManager;
    }
}
