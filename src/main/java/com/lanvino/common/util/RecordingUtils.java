/*
 * Resolves call recording files in a Recordings folder under the app's external files directory,
 * or internal files when that is unavailable. A recording starts as temp_call_<callId>.wav, and
 * renameTempFile moves it to the name from getFileNameFromCallLogId. The delete, URI and duration
 * helpers take that bare file name and resolve it in the same folder.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Where call recordings live: a call is recorded into a temp file named after its call id, which
 * is renamed after the call log entry it belongs to once the call is logged. The recording folder
 * also holds the file transfer folders.
 */
public final class RecordingUtils {

    private static final String TAG = "RecordingUtils";
    private static final String FOLDER = "Recordings";
    private static final String TEMP_PREFIX = "temp_call_";
    private static final String FILE_PREFIX = "call_";
    private static final String EXTENSION = ".wav";

    private RecordingUtils() {
    }

    @NonNull
    public static String getRecordingFolder(@NonNull Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, FOLDER).getAbsolutePath();
    }

    public static boolean createRecordingFolder(@NonNull Context context) {
        File folder = new File(getRecordingFolder(context));
        return folder.isDirectory() || folder.mkdirs();
    }

    @NonNull
    public static String getTempFileAbsolutePath(@NonNull Context context, int callId) {
        return new File(getRecordingFolder(context), TEMP_PREFIX + callId + EXTENSION).getAbsolutePath();
    }

    @NonNull
    public static String getFileNameFromCallLogId(int callLogId) {
        return FILE_PREFIX + callLogId + EXTENSION;
    }

    public static boolean renameTempFile(@NonNull Context context, int callId, @NonNull String fileName) {
        File temp = new File(getTempFileAbsolutePath(context, callId));
        // False when there is no temp file for this call id or when the rename fails.
        return temp.isFile() && temp.renameTo(new File(getRecordingFolder(context), fileName));
    }

    public static boolean deleteFile(@NonNull Context context, @Nullable String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(getRecordingFolder(context), fileName);
        // A file that does not exist counts as deleted and gives true; only an empty name or a
        // failed delete gives false.
        return !file.exists() || file.delete();
    }

    @Nullable
    public static Uri getFileUri(@NonNull Context context, @Nullable String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(getRecordingFolder(context), fileName);
        // The package name is used as the FileProvider authority, so the manifest's provider must
        // be declared under it, and the folder must be within the provider's configured paths or
        // FileProvider throws.
        return file.isFile() ? FileProvider.getUriForFile(context, context.getPackageName(), file) : null;
    }

    /** Length of a recording (a PCM WAV file), from its header. */
    public static long getDurationMillis(@NonNull Context context, @NonNull String fileName) throws IOException {
        File file = new File(getRecordingFolder(context), fileName);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[44];
            in.readFully(header);
            // Reads the little-endian 32-bit byte rate at offset 28 and data chunk size at offset
            // 40 of a canonical 44-byte WAV header.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            long dataBytes = (header[40] & 0xffL) | (header[41] & 0xffL) << 8 | (header[42] & 0xffL) << 16 | (header[43] & 0xffL) << 24;
            if (byteRate <= 0) {
                throw new IOException("not a PCM recording: " + fileName);
            }
            // The sum is done in long. For 16 kHz mono 16-bit audio the byte rate is 32000, so
            // 320000 data bytes give 10000 ms.
            return dataBytes * 1000 / byteRate;
        }
    }
}
