/*
 * Listens for this app's package-scoped CALL broadcast carrying a tel or sip URI and forwards it
 * to the module's service. Registration happens in the constructor and lasts until shutdown.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

class BrandableCallActionReceiver(private val application: Application) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.getAction()
        // The filter already limits the action, and this check also rejects a null intent before
        // the non-null assertion below.
        if (action == context.getPackageName() + ".action.CALL") {
            Log.d(TAG, "onReceive() matched action: $action")
            val packageName = context.getPackageName()
            val className = ModuleClassFinder.instance.serviceClass.name
            Log.d(TAG, "onReceive() calling startService, package: $packageName, class: $className")

            // Reuses the incoming intent, so its action and tel or sip data reach the service
            // unchanged. Only the target component and a source extra are added.
            intent!!.setClass(context, ModuleClassFinder.instance.serviceClass)
            intent.putExtra("EXTRA_INTENT_SOURCE", "BrandableCallActionReceiver#1 source=$this")
            AndroidUtils.startServiceCompat(context, intent, "BrandableCallActionReceiver")
        }
    }

    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app (Android 13 and later).
        // The call's number comes as the intent's data, e.g. tel:3004 or sip:bob@example.com.
        val filter = IntentFilter(application.getPackageName() + ".action.CALL")
        filter.addDataScheme("tel")
        filter.addDataScheme("sip")
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(this, filter)
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so call this at most once per
     * instance.
     */
    fun shutdown() {
        application.unregisterReceiver(this)
    }

    companion object {
        private val TAG: String = "BrandableCallActionReceiver"
    }
}
