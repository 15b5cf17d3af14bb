/*
 * Base class for screen brandings that subclasses finish by implementing brand(). It holds the
 * context only through a weak reference, so a branding object does not keep the context alive, and
 * it gives subclasses the settings reader.
 */
package com.lanvino.common.uiframework.screens;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.lang.ref.WeakReference;

public abstract class AbstractScreenBranding implements IScreenBranding {

    private WeakReference<Context>  mContextRef;

    protected final ISettingsReader<ESetting> mSettings;

    public AbstractScreenBranding(@NonNull Context context, ISettingsReader<ESetting> settings) {
        mContextRef = new WeakReference<>(context);
        mSettings = settings;
    }

    @NonNull
    protected final Context getContext() {
        // WeakReference.get() yields null once nothing else strongly holds the context.
        return mContextRef.get();
    }
}
