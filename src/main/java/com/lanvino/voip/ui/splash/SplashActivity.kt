package com.lanvino.voip.ui.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.activities.IActivityEnum
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The launcher. It waits until MainActivityDependencies has preloaded what the first screen reads,
 * then hands over to the first screen: the first-run wizard while it has pages to show (unless the
 * intent carries AVOID_WIZARD), else the login when provisioning asks for one, else the main
 * activity. The intent's action and extras go along; a link (sip:, tel:, a conference link) goes to
 * the main activity whole, or to the login under ORIGINAL_INTENT.
 */
class SplashActivity : Activity() {

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = MainActivityDependencies.stepsObservable
            .filter { it >= MainActivityDependencies.STEP_COUNT }
            .firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showFirstScreen() }, { Log.e(TAG, "Start-up failed", it) })
    }

    private fun showFirstScreen() {
        val next = firstScreen()
        Log.d(TAG, "First screen: $next")
        if (intent.data == null || next == EPhoneActivityList.WIZARD) {
            Orion.get().showActivity(this, next, intent.action, intent.extras, true)
            return
        }
        // A link: the main activity gets it whole, the login holds it under ORIGINAL_INTENT.
        val link = Intent(intent).setClass(this, EPhoneActivityList.MAIN.activityClass)
        if (next == EPhoneActivityList.LOGIN) {
            Orion.get().showActivity(this, next, Bundle().apply { putParcelable("ORIGINAL_INTENT", link) }, true)
        } else {
            startActivity(link)
            finish()
        }
    }

    private fun firstScreen(): IActivityEnum {
        val settings = BriaGraph.settings
        val avoidWizard = intent.getBooleanExtra(EXTRA_AVOID_WIZARD, false)
        return when {
            !avoidWizard && WizardManager.get(this, settings).isNotEmpty() -> EPhoneActivityList.WIZARD
            settings.getBool(ESetting.FeatureProvisioning)
                    && BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn -> EPhoneActivityList.LOGIN
            else -> EPhoneActivityList.MAIN
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SplashActivity"
        private const val EXTRA_AVOID_WIZARD = "AVOID_WIZARD"
    }
}
