/*
 * Static helpers for Android runtime permissions: checking grants, remembering in Settings that
 * the user chose not to be asked again, and passing permission requests to registered observers on
 * the main thread. READ_CONTACTS and WRITE_CONTACTS form one group that shares a single never-ask
 * setting, and group checks pass if either is granted. Every other permission maps to no setting,
 * so the never-ask checks return false for it and the save methods write nothing.
 */
package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashSet;
import java.util.Set;

public class PermissionHandler {
	private static final String TAG = "PermissionHandler";
	/**
	 * One observer list, shared across the process by the static attach, detach and notify
	 * methods.
	 */
	private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

	/**
	 * Helper function that passes given list of permissions and return list of those not granted
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@CheckResult
	public static Set<String> checkMultiplePermissions(@NonNull Context context, Set<String> permissions) {

		// Holds only the denied permissions; an empty input or all granted yields an empty set,
		// never null.
		Set<String> rejectPerms = new HashSet<>();
		for (String permission : permissions) {
			if (!checkPermission(context, permission)) {
				rejectPerms.add(permission);
			}
		}
		return rejectPerms;
	}

	/**
	 * Check if single permission is granted or not
	 */
	@CheckResult
	public static boolean checkPermission(@NonNull Context context, @NonNull String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only ever writes false: a granted contacts permission clears the never-ask flag, while a
	 * denied one or a permission with no setting leaves settings unchanged.
	 */
	public static void setPermissionSetting(@NonNull Context context, @NonNull String permission, @NonNull Settings settings) {
		ESetting keyNeverAsk = matchPermissionWithSetting(permission);
		if (keyNeverAsk != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			settings.set(keyNeverAsk, false);
		}
	}

	public static void attachObserver(IPermissionObserver observer) {
		observers.attachWeakObserver(observer);
	}

	public static void detachObserver(IPermissionObserver observer) {
		observers.detachObserver(observer);
	}

	@SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
    public static void notify(String permission, int permissionCode, String warningMessage) {

		// The action runs on the main thread once subscribed and forwards all three arguments to
		// observers; the subscription is not kept, so it cannot be cancelled.
		Completable.fromAction(
				() -> observers.notifyObserverUniqueClass(observer -> {
					observer.onPermissionRequest(permission, permissionCode, warningMessage);
				})
		).subscribeOn(AndroidSchedulers.mainThread())
				.subscribe();
	}

	private static boolean isPermissionNeverAskCheckedSingle(AbstractActivity activity, String permission) {
		ESetting keyNeverAsk = matchPermissionWithSetting(permission);
		if (keyNeverAsk != null) {
			boolean neverAsk = Settings.get(activity.getApplicationContext()).getBool(keyNeverAsk);
			// Never-ask holds only when the stored flag is set and Android no longer offers a
			// rationale: flag true and rationale false gives true, while flag true and rationale
			// true gives false.
			boolean retVal = neverAsk && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

			return retVal;
		}
		return false;
	}

	public static boolean checkPermissionForGroup(AbstractActivity activity, String permission) {

		// The two contacts permissions satisfy each other, so READ_CONTACTS passes when only
		// WRITE_CONTACTS is granted; any other permission returns false unchecked.
		if ((permission.equals(Manifest.permission.WRITE_CONTACTS)) || (permission.equals(Manifest.permission.READ_CONTACTS))) {

			boolean result = checkPermission(activity, Manifest.permission.WRITE_CONTACTS)
					|| checkPermission(activity, Manifest.permission.READ_CONTACTS);

			return result;
		}

		return false;
	}

	public static boolean isPermissionNeverAskChecked(AbstractActivity activity, String permission) {

		if ((permission.equals(Manifest.permission.WRITE_CONTACTS)) || (permission.equals(Manifest.permission.READ_CONTACTS))) {
			// Either contacts permission being locked counts for the whole group.
			return isPermissionNeverAskCheckedSingle(activity, Manifest.permission.WRITE_CONTACTS) || isPermissionNeverAskCheckedSingle(activity, Manifest.permission.READ_CONTACTS);
		}

		return isPermissionNeverAskCheckedSingle(activity, permission);
	}

	@Nullable
	private static ESetting matchPermissionWithSetting(String permission) {
		switch (permission) {
			case Manifest.permission.WRITE_CONTACTS:
			case Manifest.permission.READ_CONTACTS:
				return ESetting.ContactPermissionNeverAsk;
			default:
				return null;
		}
	}

	public static void savePermissionSetting(Activity activity, String permission, boolean denied, @NonNull Settings settings) {

		// A denial with no rationale offered is stored as never-ask: denied true with rationale
		// false stores true, and any grant stores false.
		boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && denied;
        ESetting setting = matchPermissionWithSetting(permission);
		if (setting != null) {
			settings.set(setting, neverAsk);
		}
	}
}
