/*
 * Times 1000 rounds of three reads (a boolean, a string and an int setting), then one transaction
 * that writes ImPresence's current value back, and logs both durations in microseconds.
 */
package com.lanvino.common.controller.settings.core.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

/**
 * Developer tool: times reads and a write of the settings and logs the result. The value
 * written is the one read, so no setting changes.
 */
public class Benchmark {
    private static final String TAG = "SettingsBenchmark";
    private static final int ROUNDS = 1000;

    public void startBenchmark(@NonNull Context context) {
        Settings settings = Settings.get(context);
        long start = System.nanoTime();
        int count = 0;
        for (int i = 0; i < ROUNDS; i++) {
            if (settings.getBool(ESetting.ImPresence)) {
                // Rounds where ImPresence is true are counted and logged, so the boolean reads
                // have a visible result.
                count++;
            }
            settings.getStr(ESetting.ProvisioningUsername);
            settings.getInt(ESetting.ContactSortOrder);
        }
        long reads = System.nanoTime() - start;
        start = System.nanoTime();
        Settings.Transaction t = settings.startTransaction();
        t.set(ESetting.ImPresence, settings.getBool(ESetting.ImPresence));
        t.commitUpdates();
        long write = System.nanoTime() - start;
        // Nanoseconds divided by 1000 give microseconds, and 3 * ROUNDS is 3000 reads.
        Log.i(TAG, "startBenchmark - " + (3 * ROUNDS) + " reads: " + reads / 1000 + " us ("
                + count + " true), one write: " + write / 1000 + " us");
    }
}
