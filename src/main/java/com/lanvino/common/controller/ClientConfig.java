package com.lanvino.common.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * How this build of the client runs: debug mode (a debuggable build) and the visibility of user
 * interface parts. init(Context) is called once when the application starts.
 */
public final class ClientConfig {
    private static final ClientConfig INSTANCE = new ClientConfig();

    private final Subject<Boolean> mDevMode = BehaviorSubject.createDefault(false).toSerialized();
    private volatile boolean mDebugMode;
    @Nullable
    private volatile Context mContext;

    private ClientConfig() {
    }

    @NonNull
    public static ClientConfig get() {
        return INSTANCE;
    }

    public void init(@NonNull Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mContext = app;
        mDebugMode = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mDevMode.onNext(mDebugMode);
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    /** Extra checks that only a developer wants; not part of any build of this client. */
    public boolean isStrictMode() {
        return false;
    }

    /** TLS certificates are always verified unless a setting says otherwise. */
    public boolean shouldForceSslIgnore() {
        return false;
    }

    /** The debug mode now and on every change. */
    @NonNull
    public Observable<Boolean> getDevModeObservable() {
        return mDevMode.distinctUntilChanged();
    }

    @NonNull
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
        Context context = mContext;
        if (context == null) {
            return new EnumMap<>(EGuiElement.class);
        }
        return new GuiVisibilityStore(Settings.get(context)).getGuiVisibilities();
    }

    /** Enabled unless the branding hides the element. */
    @NonNull
    public EGuiVisibility getGuiVisibility(@NonNull EGuiElement element) {
        EGuiVisibility visibility = getGuiVisibilities().get(element);
        return visibility == null ? EGuiVisibility.Enabled : visibility;
    }
}
