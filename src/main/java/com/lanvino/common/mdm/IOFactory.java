package com.lanvino.common.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Creates files, streams and preferences, so that a managed (MDM) build can hand out its secure
 * container's versions instead of the platform's. The no-MDM build uses DefaultIOFactory.
 */
public interface IOFactory {
    @NonNull
    File newFile(String pathname);

    @NonNull
    File newFile(File parent, String child);

    @NonNull
    File newFile(String parent, String child);

    @NonNull
    FileInputStream newFileInputStream(String name) throws FileNotFoundException;

    @NonNull
    FileInputStream newFileInputStream(File file) throws FileNotFoundException;

    /** Opens a file of the app's private files directory. */
    @NonNull
    FileInputStream openInputStream(Context context, String pathInPrivateStorage) throws FileNotFoundException;

    @NonNull
    FileOutputStream newFileOutputStream(String name) throws FileNotFoundException;

    @NonNull
    FileOutputStream newFileOutputStream(File file) throws FileNotFoundException;

    /** Opens a file of the app's private files directory for writing, with a Context mode. */
    @NonNull
    FileOutputStream openOutputStream(Context context, String name, int mode) throws FileNotFoundException;

    @NonNull
    SharedPreferences getSharedPreferences(Context context, String name, int mode);

    @NonNull
    SharedPreferences getDefaultSharedPreferences(Context context);

    /** The folder that holds the preference files, ending with a slash. */
    @NonNull
    String getSharedPreferencesRootPath(Context context);
}
