/*
 * Static Android helpers held in a class that cannot be instantiated. Several helpers branch on
 * Build.VERSION.SDK_INT to use the newer platform call where it exists and the older one below it.
 * getDeviceType relies on the nested Screen class, which classifies a device by its smallest
 * screen width. Starting a service and reading a raw resource log their failures instead of
 * throwing them.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Android helpers shared by the app.
 */
public final class AndroidUtils {

    private static final String TAG = "AndroidUtils";

    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_TABLET = 2;
    /** A watch or another screen too small for pictures. */
    public static final int DEVICE_TYPE_WATCH = 3;

    private AndroidUtils() {
    }

    /**
     * Starts the service, as a foreground service from Android O on; a refusal is logged.
     */
    public static void startServiceCompat(Context context, Intent intent, String tag) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a background app cannot use startService, and a service
                // started this way must call startForeground soon after it starts.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // A refusal, such as IllegalStateException or SecurityException, is logged under the
            // caller's tag and not rethrown.
            Log.e(tag, "Could not start service " + intent, e);
        }
    }

    public static boolean isThisMainThread() {
        // True only on the main thread. A thread without a looper has a null myLooper and gives
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getDeviceType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The watch UI mode is checked first, so a watch is never classed by its screen width.
        if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH) {
            return DEVICE_TYPE_WATCH;
        }
        return Screen.isTablet(context) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Locale getCurrentLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first entry of the user's locale list. Before N, the single deprecated
            // locale field is read instead.
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * A text that names a string resource ("@string/name" or "string/name") is replaced by that
     * string; any other text is returned as it is.
     */
    public static String replaceStringResource(Context context, String text) {
        if (text == null) return null;
        // "@string/app_name" gives "string/app_name", and "app_name" is then looked up in this
        // package.
        String name = text.startsWith("@") ? text.substring(1) : text;
        if (!name.startsWith("string/")) return text;
        int id = context.getResources().getIdentifier(name.substring("string/".length()), "string", context.getPackageName());
        // An unknown name resolves to id 0, and the original text is returned.
        return id != 0 ? context.getString(id) : text;
    }

    public static boolean isRawResourceEmpty(Context context, @RawRes int id) {
        // A resource holding only whitespace, or one that cannot be read, counts as empty.
        return readRawResource(context, id).trim().isEmpty();
    }

    /**
     * The raw resource as UTF-8 text; empty when it cannot be read.
     */
    public static String readRawResource(Context context, @RawRes int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not read raw resource " + id, e);
            // Any read failure gives "", so callers cannot tell an empty resource from a failed
            // read.
            return "";
        }
    }

    /**
     * True when the app is exempt from battery optimisation (Doze), or the system has none.
     */
    public static boolean checkDozeModeWhitelist(Context context) {
        // There is no Doze before M, so the app is treated as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is also treated as exempt.
        return powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static float convertDpsToPixels(Context context, int dps) {
        // At a display density of 2.0, 16 dp gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

    public static void setPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    public static void setHtml(TextView textView, String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the behaviour of the older one-argument fromHtml used
            // below N.
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
    }

    public static boolean canHandleIntent(Intent intent, Context context) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Tints one compound drawable of the text view: 0 start/left, 1 top, 2 end/right, 3 bottom.
     */
    public static void setTintOnTextViewImage(Context context, TextView textView, int position, int color) {
        Drawable[] drawables = textView.getCompoundDrawables();
        // An out-of-range position or an empty drawable slot leaves the view unchanged.
        if (position < 0 || position >= drawables.length || drawables[position] == null) return;
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable tinted = DrawableCompat.wrap(drawables[position].mutate());
        DrawableCompat.setTint(tinted, color);
        DrawableCompat.setTintMode(tinted, PorterDuff.Mode.SRC_IN);
        drawables[position] = tinted;
        // All four drawables are set again so the tinted one replaces the old one. The
        // intrinsic-bounds variant resets their bounds to their intrinsic sizes.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static final class Screen {

        private Screen() {
        }

        public static boolean isTablet(Context context) {
            // 600 dp of smallest width is the dividing line: a device at 599 dp counts as a phone,
            // one at 600 dp as a tablet.
            return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }

        public static boolean isPhone(Context context) {
            return !isTablet(context);
        }
    }
}
