/*
 * Reads facts from the Context, the platform build fields and the settings, grouped into nested
 * holders for build, system, text and brand questions. The methods keep no state between calls;
 * apart from TAG, the only static field is the SecureRandom in Text. Several Build answers are
 * fixed constants rather than checks, and the version getters fall back to "" or "0" when the
 * package manager cannot find this package.
 */
package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.BuildConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/** Facts about the app, its build and the device. */
public final class Utils {

    private static final String TAG = "Utils";

    private Utils() {
    }

    @NonNull
    public static String getAppPkgName(@NonNull Context context) {
        return context.getPackageName();
    }

    /**
     * Android 12 and later refuse to start a foreground service while the app is in the
     * background, which the call heads need.
     */
    public static boolean isForegroundServiceNotAllowed(@NonNull Context context) {
        // Both conditions must hold: the app must target API 31 or later and run on API 31 or
        // later, so a target of 30 on an API 33 device gives false.
        return context.getApplicationInfo().targetSdkVersion >= 31 && android.os.Build.VERSION.SDK_INT >= 31;
    }

    @NonNull
    public static Device getDevice(@NonNull Context context) {
        // The context is not read; the three values come from the static platform build fields.
        return new Device(android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
    }

    /** The SDK's native libraries are not part of this build; there is nothing to load. */
    public static void loadCPLibraries(@NonNull Context context) {
        Log.d(TAG, "loadCPLibraries - no native libraries in this build");
    }

    /** The app's folder on external storage (files it receives go there), else its private files folder. */
    @NonNull
    public static String getExternalAppStorageDir(@NonNull Context context) {
        // getExternalFilesDir returns null when shared storage is not available, and the private
        // files folder is used instead, which keeps the result non-null.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The web help address that the settings give (HelpUrl), branded; "" when they give none. */
    @NonNull
    public static String getHelpUrl(@NonNull Context context, @NonNull ISettingsReader<ESetting> settings) {
        String url = settings.getStr(ESetting.HelpUrl);
        // An empty or null HelpUrl returns "" before LocalString is called.
        return TextUtils.isEmpty(url) ? "" : LocalString.getBrandedString(context, url);
    }

    public static final class Build {
        private Build() {
        }

        /** This is the build without mobile device management. */
        public static boolean isGoodDynamicsBuild(@NonNull Context context) {
            return false;
        }

        public static boolean isCpcCrashHandlerEnabled(@NonNull Context context) {
            return true;
        }

        /** Native crash reports need the native libraries, which this build does not have. */
        public static boolean isNdkCrashHandlerEnabled(@NonNull Context context) {
            return false;
        }

        /** Crash upload to an outside service is off in this build. */
        public static boolean isHockeyAppEnabled(@NonNull Context context) {
            return false;
        }

        @NonNull
        public static String getHockeyAppCrashDescription(@NonNull Context context) {
            // The text has the form "<name> <full version> on <model>, Android <firmware>", with
            // the last two taken from the Device that getDevice builds.
            Device device = getDevice(context);
            return getApplicationName(context) + " " + getFullVersion(context) + " on "
                    + device.getDeviceModelVerbose() + ", Android " + device.getFirmwareVersion();
        }

        @NonNull
        public static String getApplicationName(@NonNull Context context) {
            ApplicationInfo info = context.getApplicationInfo();
            // When loadLabel yields null the package name stands in, so the result is never null.
            CharSequence label = info.loadLabel(context.getPackageManager());
            return label == null ? context.getPackageName() : label.toString();
        }

        @NonNull
        public static String getProjectName(@NonNull Context context) {
            return getApplicationName(context);
        }

        @NonNull
        public static String getLongVendorName(@NonNull Context context) {
            return "Lanvino";
        }

        /** The version name, e.g. "6.1.2"; "" when unknown. */
        @NonNull
        public static String getVersion(@NonNull Context context) {
            PackageInfo info = packageInfo(context);
            return info == null || info.versionName == null ? "" : info.versionName;
        }

        /** The version code as text. */
        @NonNull
        public static String getVersionCode(@NonNull Context context) {
            PackageInfo info = packageInfo(context);
            if (info == null) {
                return "0";
            }
            // From API 28 the long version code is read, which also carries the major part in its
            // upper 32 bits; older releases only have the int versionCode.
            return String.valueOf(android.os.Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        }

        /** The source revision the build was made from. */
        @NonNull
        public static String getRevision(@NonNull Context context) {
            return String.valueOf(BuildConfig.SVN_VERSION);
        }

        @NonNull
        public static String getFullVersion(@NonNull Context context) {
            return getVersion(context) + " build " + getRevision(context);
        }

        public static boolean isTabletBuild(@NonNull Context context) {
            // Decided by the running device's configuration, not by the build: a smallest width of
            // 600dp or more counts as a tablet, while 599dp does not.
            return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }

        private static PackageInfo packageInfo(@NonNull Context context) {
            try {
                // Flags 0 asks for the basic package record only; NameNotFoundException becomes
                // null, which getVersion and getVersionCode turn into "" and "0".
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    public static final class System {
        private System() {
        }

        public static boolean isChromebook(@NonNull Context context) {
            PackageManager pm = context.getPackageManager();
            // Either of the two feature names reported by the package manager is enough; a device
            // reporting neither gives false.
            return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
        }

        @SuppressLint("HardwareIds")
        @NonNull
        public static String getDeviceId(@NonNull Context context) {
            // Secure.getString may return null; that becomes "", so getHashedDeviceId always has a
            // string to digest.
            String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            return id == null ? "" : id;
        }

        /** The device ID, hashed so that it can be sent to servers (SHA-256, hex). */
        @NonNull
        public static String getHashedDeviceId(@NonNull Context context) {
            // The package name is appended after a colon before hashing, so two packages on one
            // device get different values; the output is 64 lower-case hex characters.
            return Text.sha256Hex(getDeviceId(context) + ":" + context.getPackageName());
        }

        public static boolean isMIUI(@NonNull Context context) {
            return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }

        public static boolean isEMUI(@NonNull Context context) {
            return "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }
    }

    public static final class Text {
        private static final SecureRandom RANDOM = new SecureRandom();

        private Text() {
        }

        /** "FeatureWebHelp" -> "Feature Web Help". */
        @NonNull
        public static String splitCamelCase(@NonNull String text) {
            // The first alternative splits after a lower-case letter or digit before a capital;
            // the second splits inside a run of capitals before a capital followed by a lower-case
            // letter, so "HTTPServer" becomes "HTTP Server" and "Version2Build" becomes "Version2
            // Build".
            return text.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
        }

        /** length random hex digits, lower case. */
        @NonNull
        public static String makeRandomHex(int length) {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                // Each digit is an independent draw from 0 to 15; forDigit yields lower-case
                // letters for 10 to 15, and a length of 0 gives "".
                sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
            }
            return sb.toString();
        }

        @NonNull
        static String sha256Hex(@NonNull String text) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    // %02x on a byte prints its unsigned value, so -1 becomes "ff" and 5 becomes
                    // "05", keeping exactly two characters per byte.
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this checked exception is wrapped
                // as an unchecked one rather than passed to callers.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Brands {
        private Brands() {
        }

        public static boolean isPhytterBrand(@NonNull Context context) {
            return isBrand(context, "phytter");
        }

        public static boolean isLuckyMobileBrand(@NonNull Context context) {
            return isBrand(context, "luckymobile");
        }

        public static boolean isMetaswitchBrand(@NonNull Context context) {
            return isBrand(context, "metaswitch");
        }

        /** Brands are told apart by their package name. */
        private static boolean isBrand(@NonNull Context context, @NonNull String brand) {
            // A substring test on the lower-cased package name, so any package name containing the
            // brand word matches, wherever it appears in the name.
            return context.getPackageName().toLowerCase(Locale.US).contains(brand);
        }
    }
}
