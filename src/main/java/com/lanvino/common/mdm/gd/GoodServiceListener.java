package com.lanvino.common.mdm.gd;

import com.lanvino.common.util.Log;

/** Hears the management library's service client; this build has none, so nothing arrives. */
public class GoodServiceListener {

    private static final String TAG = "GoodServiceListener";

    public GoodServiceListener() {
        Log.d(TAG, "created; no management library in this build");
    }
}
