package com.lanvino.common.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * The app's handler of uncaught exceptions: it writes the stack trace to a file in the app's
 * private storage and hands on to the handler that was there before. At the next start,
 * checkIfCrashed() logs what the previous run left and deletes it.
 */
public final class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CpcExceptionHandler";
    private static final String CRASH_FILE = "last_crash.txt";

    @NonNull private final File mFile;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CpcExceptionHandler(@NonNull File file, Thread.UncaughtExceptionHandler previous) {
        mFile = file;
        mPrevious = previous;
    }

    public static void register(@NonNull Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CpcExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(new File(context.getFilesDir(), CRASH_FILE), current));
    }

    /** True when the previous run crashed; its report is logged and removed. */
    public static boolean checkIfCrashed(@NonNull Context context) {
        File file = new File(context.getFilesDir(), CRASH_FILE);
        if (!file.exists()) {
            return false;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) Math.min(file.length(), 64 * 1024)];
            int n = in.read(data);
            Log.e(TAG, "The previous run crashed:\n" + new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "checkIfCrashed - could not read the report", e);
        }
        if (!file.delete()) {
            Log.w(TAG, "checkIfCrashed - could not delete the report");
        }
        return true;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String report = "Thread " + thread.getName() + " at " + System.currentTimeMillis() + "\n" + trace;
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.e(TAG, "uncaughtException - could not write the report", e);
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
