package com.lanvino.common.sdkwrapper;

import android.media.AudioManager;
import android.media.ToneGenerator;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Plays the app's tones and DTMF feedback and routes them to the chosen output; tells who listens
 * when the audio output changes.
 */
public class SoundManager {

    private static final String TAG = "SoundManager";
    private static final Subject<EPhoneAudioOutput> sAudioOutputChanges = PublishSubject.<EPhoneAudioOutput>create().toSerialized();

    private final AudioManager mAudioManager;
    private boolean mSpeakerMuted;
    private ToneGenerator mToneGenerator;
    private boolean mToneLooping;

    SoundManager(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    @NonNull
    public static Observable<EPhoneAudioOutput> getAudioOutputChangeObservable() {
        return sAudioOutputChanges;
    }

    /** Called by whoever changes the output. */
    public static void publishAudioOutputChange(@NonNull EPhoneAudioOutput output) {
        sAudioOutputChanges.onNext(output);
    }

    public boolean isSpeakerMuted() {
        return mSpeakerMuted;
    }

    public void setSpeakerMute(boolean muted) {
        mSpeakerMuted = muted;
        // Only a looping tone is cut here; a finite tone that is already playing ends by itself.
        if (muted && mToneLooping) {
            releaseTone();
        }
    }

    private void releaseTone() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Plays a sound given as "tone:ID;duration=MS" (ID a ToneGenerator tone) on the stream; the
     * speaker output turns the speakerphone on first. Nothing plays while the speaker is muted.
     */
    public void playSound(@NonNull EPhoneAudioOutput output, int stream, @NonNull String sound, boolean loop) {
        if (mSpeakerMuted || !sound.startsWith("tone:")) {
            return;
        }
        int tone;
        int duration = -1;
        try {
            String[] parts = sound.substring("tone:".length()).split(";");
            tone = Integer.parseInt(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("duration=")) {
                    duration = Integer.parseInt(parts[i].substring("duration=".length()).trim());
                }
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "playSound - bad sound " + sound);
            return;
        }
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(output == EPhoneAudioOutput.eSpeakerPhone);
        }
        try {
            releaseTone();
            ToneGenerator generator = new ToneGenerator(stream, ToneGenerator.MAX_VOLUME / 2);
            mToneGenerator = generator;
            mToneLooping = loop;
            generator.startTone(tone, loop ? -1 : duration);
        } catch (RuntimeException e) {
            Log.w(TAG, "playSound - no tone generator: " + e);
        }
    }
}
