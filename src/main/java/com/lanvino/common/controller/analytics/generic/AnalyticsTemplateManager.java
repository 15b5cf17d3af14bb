/*
 * Builds the analytics report as one XML string with XmlSerializer. The root element carries user,
 * app, version, device and user-agent attributes, followed by general, accounts and calls sections
 * filled from AnalyticsDatabaseHelper. Inside each section, element() writes every map entry as a
 * child element named after its key. getInstance creates a single instance on first use and keeps
 * the settings and database helper given then.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/** Writes the analytics report, an XML document of what AnalyticsDatabaseHelper holds for a user. */
public class AnalyticsTemplateManager {

    private static final String TAG = "AnalyticsTemplateManager";
    /**
     * Created on the first getInstance call and never replaced, so arguments to later calls have
     * no effect.
     */
    private static AnalyticsTemplateManager sInstance;

    @NonNull private final ISettingsReader<ESetting> mSettings;
    @NonNull private final AnalyticsDatabaseHelper mDbHelper;

    /**
     * synchronized, so concurrent first calls still create only one instance; only the first
     * call's settings and dbHelper are kept.
     */
    @NonNull
    public static synchronized AnalyticsTemplateManager getInstance(@NonNull Context context, @NonNull ISettingsReader<ESetting> settings,
                                                                    @NonNull IAccounts accounts, @NonNull AnalyticsDatabaseHelper dbHelper) {
        if (sInstance == null) {
            sInstance = new AnalyticsTemplateManager(settings, dbHelper);
        }
        return sInstance;
    }

    private AnalyticsTemplateManager(@NonNull ISettingsReader<ESetting> settings, @NonNull AnalyticsDatabaseHelper dbHelper) {
        mSettings = settings;
        mDbHelper = dbHelper;
    }

    /** The report for userName with at most maxCalls calls; "" when it cannot be written. */
    @NonNull
    public String parseTemplate(@NonNull Context context, int maxCalls, @NonNull String userName) {
        // Any IOException or RuntimeException while building is logged and turns the whole report
        // into "", so callers get either a finished document or an empty string, never a partial
        // one.
        try {
            StringWriter out = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "analytics");
            xml.attribute(null, "user", userName);
            xml.attribute(null, "app", Utils.Build.getApplicationName(context));
            xml.attribute(null, "version", Utils.Build.getFullVersion(context));
            xml.attribute(null, "device", Utils.getDevice(context).getDeviceModelVerbose());
            xml.attribute(null, "userAgent", mSettings.getStr(ESetting.HttpUserAgent));

            xml.startTag(null, "general");
            // Each key becomes an element name and its value the text; an entry k→v gives
            // <k>v</k>.
            for (Map.Entry<String, String> entry : mDbHelper.getAllMiscData().entrySet()) {
                element(xml, entry.getKey(), entry.getValue());
            }
            xml.endTag(null, "general");

            xml.startTag(null, "accounts");
            // Writes one account element per map the helper returns for userName; with none, an
            // empty accounts element is still written.
            for (Map<String, String> account : mDbHelper.getUserAccounts(userName)) {
                xml.startTag(null, "account");
                for (Map.Entry<String, String> entry : account.entrySet()) {
                    element(xml, entry.getKey(), entry.getValue());
                }
                xml.endTag(null, "account");
            }
            xml.endTag(null, "accounts");

            // The limit is left to getUserCalls; the loop writes whatever list it returns.
            List<AnalyticsDO> calls = mDbHelper.getUserCalls(userName, maxCalls);
            xml.startTag(null, "calls");
            for (AnalyticsDO call : calls) {
                xml.startTag(null, "call");
                for (Map.Entry<String, String> entry : call.getValues().entrySet()) {
                    element(xml, entry.getKey(), entry.getValue());
                }
                xml.endTag(null, "call");
            }
            xml.endTag(null, "calls");

            xml.endTag(null, "analytics");
            // endDocument closes any open tags and flushes the serializer, so the writer holds the
            // full text only after this call.
            xml.endDocument();
            return out.toString();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "parseTemplate - failed", e);
            return "";
        }
    }

    /**
     * A null value still writes the element, with empty text.
     */
    private static void element(@NonNull XmlSerializer xml, @NonNull String name, String value) throws IOException {
        xml.startTag(null, name);
        xml.text(value == null ? "" : value);
        xml.endTag(null, name);
    }
}
