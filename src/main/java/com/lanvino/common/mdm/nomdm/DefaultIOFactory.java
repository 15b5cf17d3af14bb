/*
 * Implements IOFactory by handing each call straight to the matching java.io constructor, Context
 * file or preferences method, or PreferenceManager, with no extra checks, buffering or caching.
 * Failures surface as the underlying FileNotFoundException, unchanged.
 */
package com.lanvino.common.mdm.nomdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DefaultIOFactory implements IOFactory {
    @Override
    @NonNull
    public File newFile(String pathname) {
        return new File(pathname);
    }

    @Override
    @NonNull
    public File newFile(File parent, String child) {
        return new File(parent, child);
    }

    @Override
    @NonNull
    public File newFile(String parent, String child) {
        return new File(parent, child);
    }

    @Override
    @NonNull
    public FileInputStream newFileInputStream(String name) throws FileNotFoundException {
        return new FileInputStream(name);
    }

    @Override
    @NonNull
    public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * The path is opened in the app's private files directory through Context.openFileInput, not
     * as an absolute path.
     */
    @Override
    @NonNull
    public FileInputStream openInputStream(Context context, String pathInPrivateStorage) throws FileNotFoundException {
        return context.openFileInput(pathInPrivateStorage);
    }

    @Override
    @NonNull
    public FileOutputStream newFileOutputStream(String name) throws FileNotFoundException {
        return new FileOutputStream(name);
    }

    @Override
    @NonNull
    public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * The mode is passed unchanged to Context.openFileOutput, so it takes that method's mode
     * flags, such as private or append.
     */
    @Override
    @NonNull
    public FileOutputStream openOutputStream(Context context, String s, int mode) throws FileNotFoundException {
        return context.openFileOutput(s, mode);
    }

    @Override
    @NonNull
    public SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    @Override
    @NonNull
    public SharedPreferences getDefaultSharedPreferences(Context context) {
        // Returns the app's default preferences file, which is separate from the named files that
        // getSharedPreferences returns.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    @NonNull
    public String getSharedPreferencesRootPath(Context context) {
        // Takes the parent of the files directory and appends the preferences folder. For example,
        // a files directory of /data/data/app/files gives /data/data/app/shared_prefs/. The
        // trailing slash is included, so callers can append a file name directly.
        return context.getFilesDir().getParent() + "/shared_prefs/";
    }
}
