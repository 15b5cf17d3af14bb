package com.lanvino.voip.ui.wizard

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.lanvino.common.util.LocalString
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * On a fresh install (with the device registration, which checks for Play services) the phone
 * permission granted on the wizard's first page moves on to the next page, the subscription's
 * introduction (a start of its own).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class WizardFirstPageTest {
    @Test
    fun grantingThePhonePermissionMovesOnToTheNextPage() {
        Host.runService()
        val wizard = Host.launch().second.get()
        Host.await("the phone state page") { LocalString.getExtStr(app, R.string.tPhoneStateDescription) in Host.visibleTexts(wizard) }
        wizard.findViewById<View>(R.id.wizard_button_right).performClick()
        val asked = shadowOf(wizard).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), asked.requestedPermissions)
        // The user allows it in the system's prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Host.await("the next page") { wizard.findViewById<View>(R.id.subscription_next)?.isShown == true }
    }
}
