package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Utils
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job C2: the contacts root shows its tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ContactRootScreenTest {
    @Test
    fun theContactRootShowsItsTabs() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        BriaGraph.licenseController.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual))
        Host.runService()
        val main = Host.launch().second.get() as AbstractActivity

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        val contacts = app.getString(R.string.tSwitchToContacts)
        val favorites = app.getString(R.string.tFavorites)
        Host.await("the contact tabs") { Host.visibleTexts(main).containsAll(listOf(contacts, favorites)) }
    }
}
