package com.lanvino.voip

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.lanvino.common.BriaApplication
import org.robolectric.Robolectric

/**
 * BriaApplication, with what Android does before its onCreate and Robolectric does not: the
 * content providers that the manifest names are created first.
 */
class HostedBriaApplication : BriaApplication() {
    override fun onCreate() {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (provider in packageManager.getPackageInfo(packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        super.onCreate()
    }
}
