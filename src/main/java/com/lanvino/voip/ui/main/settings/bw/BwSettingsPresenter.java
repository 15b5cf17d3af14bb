/*
 * Each screen key is resolved in two steps: keys in SETTINGS go to the app's stored settings, and
 * any other key is matched against each service's "<element>Enabled" and "<element>Number" forms
 * to pick the service and its field. Service fields are fetched once at creation, with one
 * background request per service, and cached in mServices. setValue sends a one-field change to
 * the server and merges it into that cache only when the call succeeds. The cache is written on io
 * threads and read on the main thread, so every access takes its lock, and each finished read or
 * write fires VALUES_CHANGED on the main thread so the screen reads its values again.
 */
package com.lanvino.voip.ui.main.settings.bw;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The BroadWorks settings: the user's XSI services (do not disturb, call forwarding, remote office,
 * simultaneous ring, BroadWorks Anywhere), read from and written to the XSI server through the
 * service controller; the XSI account and the enterprise call log are settings of the app. A page's
 * preference keys are its GUI element's name with "Enabled" (the service's active flag) or
 * "Number" (its number).
 */
public class BwSettingsPresenter extends AbstractPresenter implements AbstractPreferenceScreen.IValues {

    private static final String TAG = "BwSettingsPresenter";
    private static final String ENABLED = "Enabled";
    private static final String NUMBER = "Number";
    /**
     * Name of the field that holds a service's on/off flag as text; getValue parses it to a
     * Boolean and setValue writes it with String.valueOf, so true goes to the server as "true".
     */
    private static final String ACTIVE = "active";

    public enum Events implements IPresenterEventTypeEnum {
        SHOW_MESSAGE_LONG,
        VALUES_CHANGED
    }

    /** Each page's XSI service, and the element of its number (null when it has none). */
    private static final Map<EGuiElement, String[]> SERVICES = new EnumMap<>(EGuiElement.class);

    static {
        // The second entry names the field behind the page's Number key; DoNotDisturb has null
        // there, so "BroadworksDoNotDisturbNumber" matches no field, reads as null and is ignored
        // on write.
        SERVICES.put(EGuiElement.BroadworksAnywhere, new String[]{"BroadWorksAnywhere", "phoneNumber"});
        SERVICES.put(EGuiElement.BroadworksCallForwardAlways, new String[]{"CallForwardingAlways", "forwardToPhoneNumber"});
        SERVICES.put(EGuiElement.BroadworksCallForwardBusy, new String[]{"CallForwardingBusy", "forwardToPhoneNumber"});
        SERVICES.put(EGuiElement.BroadworksCallForwardNoAnswer, new String[]{"CallForwardingNoAnswer", "forwardToPhoneNumber"});
        SERVICES.put(EGuiElement.BroadworksDoNotDisturb, new String[]{"DoNotDisturb", null});
        SERVICES.put(EGuiElement.BroadworksRemoteOffice, new String[]{"RemoteOffice", "remoteOfficeNumber"});
        SERVICES.put(EGuiElement.BroadworksSimultaneousRing, new String[]{"SimultaneousRingPersonal", "address"});
    }

    /** The settings of the app that the account and enterprise call pages show, by key. */
    private static final Map<String, ESetting> SETTINGS = new HashMap<>();

    static {
        SETTINGS.put("BroadworksAccountUserName", ESetting.BroadWorksXsiUsername);
        SETTINGS.put("BroadworksAccountPassword", ESetting.BroadWorksXsiPassword);
        // This key is the Enabled form of the enterprise call page, so getValue and setValue serve
        // that page from the app settings, which they check before SERVICES.
        SETTINGS.put(EGuiElement.BroadworksEnterpriseCalls.name() + ENABLED, ESetting.BroadWorksEnterpriseCallLog);
    }

    /** The services' fields as last read or written. */
    private final Map<EGuiElement, Map<String, String>> mServices = new EnumMap<>(EGuiElement.class);
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    private BWServiceMgtController getServiceController() {
        return BriaGraph.INSTANCE.getBwServiceMgtController();
    }

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadServices();
    }

    @Override
    public void onDestroy() {
        mDisposables.dispose();
        super.onDestroy();
    }

    private void loadServices() {
        // One independent request per service: the seven reads run in parallel and finish in any
        // order, and each success fires its own VALUES_CHANGED.
        for (Map.Entry<EGuiElement, String[]> service : SERVICES.entrySet()) {
            mDisposables.add(Completable.fromAction(() -> {
                        // The fetched map is copied so later writes merge into the presenter's own
                        // map; a null result would make the HashMap constructor throw and end in
                        // the warning below.
                        Map<String, String> fields = getServiceController().getService(service.getValue()[0]);
                        synchronized (mServices) {
                            mServices.put(service.getKey(), new HashMap<>(fields));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> firePresenterEvent(Events.VALUES_CHANGED),
                            e -> Log.w(TAG, "Cannot read " + service.getValue()[0] + ": " + e.getMessage())));
        }
    }

    /** The summary of a page's entry on the main page: on or off, with the number if any. */
    @Nullable
    public String getStringValue(@Nullable EGuiElement element) {
        if (element == EGuiElement.BroadworksAccount) {
            return getSettings().getStr(ESetting.BroadWorksXsiUsername);
        }
        // A null Enabled value means the service has not been read yet, its read failed, or the
        // element has no such key.
        if (element == null || getValue(element.name() + ENABLED) == null) {
            return null;
        }
        // For example, Enabled true and Number "1234" give the tOn text followed by ", 1234"; the
        // enterprise call page, whose Number key matches nothing, shows only on or off.
        String state = getString(Boolean.TRUE.equals(getValue(element.name() + ENABLED)) ? R.string.tOn : R.string.tOff);
        Object number = getValue(element.name() + NUMBER);
        return number == null || number.toString().isEmpty() ? state : state + ", " + number;
    }

    @Nullable
    @Override
    public Object getValue(@NonNull String key) {
        ESetting setting = SETTINGS.get(key);
        if (setting != null) {
            // A setting whose type is the same object as BroadWorksEnabled's type is read with
            // getBool; any other, such as the user name and password, is read with getStr.
            return setting.getType() == ESetting.BroadWorksEnabled.getType() ? (Object) getSettings().getBool(setting) : getSettings().getStr(setting);
        }
        for (Map.Entry<EGuiElement, String[]> service : SERVICES.entrySet()) {
            String field = key.equals(service.getKey().name() + ENABLED) ? ACTIVE
                    : key.equals(service.getKey().name() + NUMBER) ? service.getValue()[1] : null;
            if (field != null) {
                synchronized (mServices) {
                    Map<String, String> fields = mServices.get(service.getKey());
                    String value = fields == null ? null : fields.get(field);
                    // Boolean.parseBoolean turns "true" in any letter case into true and any other
                    // text into false; a missing flag stays null rather than false, and a number
                    // is returned as the raw string.
                    return ACTIVE.equals(field) && value != null ? (Object) Boolean.parseBoolean(value) : value;
                }
            }
        }
        return null;
    }

    /** Settings of the app are stored at once; a service's change is sent to the XSI server. */
    @Override
    public void setValue(@NonNull String key, @Nullable Object value) {
        ESetting setting = SETTINGS.get(key);
        if (setting != null) {
            // App settings are saved synchronously and reported at once, with no server call.
            getSettings().set(setting, value);
            firePresenterEvent(Events.VALUES_CHANGED);
            return;
        }
        for (Map.Entry<EGuiElement, String[]> service : SERVICES.entrySet()) {
            String field = key.equals(service.getKey().name() + ENABLED) ? ACTIVE
                    : key.equals(service.getKey().name() + NUMBER) ? service.getValue()[1] : null;
            if (field == null) {
                continue;
            }
            Map<String, String> change = new HashMap<>();
            // The change carries only this field; a Boolean becomes "true" or "false", which
            // getValue parses back, and a null value becomes the text "null".
            change.put(field, String.valueOf(value));
            mDisposables.add(Completable.fromAction(() -> {
                        getServiceController().setService(service.getValue()[0], change);
                        // The cache is updated only after setService returns without throwing, so
                        // a failed write leaves the shown value as it was.
                        synchronized (mServices) {
                            Map<String, String> fields = mServices.get(service.getKey());
                            // A missing map means the service's read has not finished or has
                            // failed; if that read finishes later, it puts its whole fetched map
                            // in place of this one.
                            if (fields == null) {
                                mServices.put(service.getKey(), fields = new HashMap<>());
                            }
                            fields.putAll(change);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> firePresenterEvent(Events.VALUES_CHANGED),
                            e -> firePresenterEvent(Events.SHOW_MESSAGE_LONG, e.getMessage())));
            // Only the first service whose key form matches is written; a key that matches none is
            // ignored and fires no event.
            return;
        }
    }
}
