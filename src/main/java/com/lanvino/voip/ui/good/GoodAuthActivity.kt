package com.lanvino.voip.ui.good

import android.app.Activity
import android.os.Bundle
import com.lanvino.common.util.Log

/**
 * Stand-in for the Good Dynamics sign-in screen, which only a Good Dynamics build shows. That
 * sign-in service is not part of this build, so this screen authorizes nothing: it says so in the
 * log and closes.
 */
class GoodAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "Good Dynamics sign-in is not available in this build")
        finish()
    }

    companion object {
        private const val TAG = "GoodAuthActivity"
    }
}
