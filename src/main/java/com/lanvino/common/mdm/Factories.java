package com.lanvino.common.mdm;

import androidx.annotation.NonNull;

import com.lanvino.common.mdm.nomdm.DefaultDBFactory;
import com.lanvino.common.mdm.nomdm.DefaultHttpClientFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

/**
 * The factories the app opens databases, files and HTTP connections through. This is the no-MDM
 * build, so each one hands straight to the platform.
 */
public final class Factories {
    private static final DBFactory sDBFactory = new DefaultDBFactory();
    private static final IOFactory sIOFactory = new DefaultIOFactory();
    private static final HttpClientFactory sHttpClientFactory = new DefaultHttpClientFactory();

    private Factories() {
    }

    @NonNull
    public static DBFactory getDBFactory() {
        return sDBFactory;
    }

    @NonNull
    public static IOFactory getIOFactory() {
        return sIOFactory;
    }

    @NonNull
    public static HttpClientFactory getHttpClientFactory() {
        return sHttpClientFactory;
    }
}
