package com.lanvino.voip

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.good.GoodAuthActivity
import com.lanvino.voip.ui.login.LoginActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.ptt.PttActivity
import com.lanvino.voip.ui.splash.SplashActivity
import com.lanvino.voip.ui.wizard.WizardActivity

/**
 * Registers the voip activities and service with ModuleClassFinder, so the common code can start
 * them without depending on this module. Android creates the providers of the manifest before it
 * calls Application.onCreate, so the classes are known however the process starts (launcher,
 * notification, service restart). The provider serves no data.
 */
class VoipModuleClasses : ContentProvider() {

    override fun onCreate(): Boolean {
        ModuleClassFinder.init(
            ModuleClassFinder(
                splashActivityClass = SplashActivity::class.java,
                mainActivityClass = MainActivity::class.java,
                callActivityClass = CallActivity::class.java,
                loginActivityClass = LoginActivity::class.java,
                wizardActivityClass = WizardActivity::class.java,
                pttActivityClass = PttActivity::class.java,
                goodAuthActivityClass = GoodAuthActivity::class.java,
                serviceClass = BriaVoipService::class.java,
            )
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
