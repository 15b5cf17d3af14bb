/*
 * Wizard step that requests the fine location permission. The right button asks the system with
 * code 127, and the left button skips to the next page. When the answer arrives, a denial may mark
 * the screen as never to be shown again. The flow moves on whether the permission was granted or
 * denied.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.annotation.MainThread
import androidx.core.app.ActivityCompat
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.LocationServicePresenter

@Layout(R.layout.wizard_permission_layout)
class LocationServiceScreen : AbstractPermissionScreen<LocationServicePresenter>() {
    override fun getPresenterClass(): Class<out LocationServicePresenter> {
        return LocationServicePresenter::class.java
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This step has no checkbox. Whether to show the screen again is decided by the system
        // rationale check instead.
        mCheckBox!!.setVisibility(View.GONE)
    }

    @SuppressLint("InlinedApi")
    @MainThread
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.getId()) {
            R.id.wizard_button_right -> ActivityCompat.requestPermissions(
                getActivity(),
                arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                127
            )

            R.id.wizard_button_left -> coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    @SuppressLint("NewApi")
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is matched by the permission name in the first slot, not by the request code.
        // An empty result leaves the screen in place.
        if (grantResults.size > 0 && permissions.size > 0
            && Manifest.permission.ACCESS_FINE_LOCATION == permissions[0]
        ) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Stop showing the screen once the system no longer offers a rationale
                presenter.storeNeverShowScreen(!getActivity().shouldShowRequestPermissionRationale(permissions[0]))
            }
            // Granted and denied answers both move on, but only a denial updates the stored flag.
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
}
