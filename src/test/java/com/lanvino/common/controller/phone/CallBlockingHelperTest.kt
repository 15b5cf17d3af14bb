/*
 * Checks the call block list that the helper reads from and writes to settings. User entries and
 * provisioned entries are kept apart. A provisioned entry does not stop the user adding the same
 * number, removal touches only user entries, and the user part is capped. Settings are destroyed
 * after each test, so the next one starts from a fresh store.
 */
package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The block list kept in settings, and the unknown-callers switch. */
@RunWith(RobolectricTestRunner::class)
class CallBlockingHelperTest {
    private val settings = Settings.get(RuntimeEnvironment.getApplication())
    private val helper = CallBlockingHelper(settings)

    @After
    fun tearDown() = settings.destroy()

    @Test
    fun blockedNumberIsListedOthersPassAndUnknownCallersFollowTheSetting() {
        // True while no user entry for the number exists.
        assertTrue(helper.shouldAddCallBlockingItem("alice@example.com"))
        assertTrue(helper.addCallBlockingItem(CallBlockingItem("alice@example.com", false)))
        // A provisioned entry for a number does not count as the user's own entry.
        assertTrue(helper.addCallBlockingItem(CallBlockingItem("bob", true)))
        assertFalse(helper.shouldAddCallBlockingItem("alice@example.com"))
        // Only a provisioned entry exists for bob, so the user may still add it.
        assertTrue(helper.shouldAddCallBlockingItem("bob"))
        assertTrue(helper.shouldAddCallBlockingItem("carol@example.com"))
        assertEquals(listOf("alice@example.com", "bob@example.com"),
                helper.getBlockedListWithDomain("example.com").map { it.number })
        // The list is read back from settings, not held by the helper.
        assertEquals(2, CallBlockingHelper(settings).getBlockedListClean().size)

        assertFalse(helper.isAnonymousBlockCallEnabled())
        settings.set(ESetting.CallBlockingUnknownEnabled, true)
        assertTrue(helper.isAnonymousBlockCallEnabled())
    }

    @Test
    fun userEntriesAreCappedAndOnlyTheUsersEntryIsRemoved() {
        helper.addCallBlockingItem(CallBlockingItem("100", true))
        helper.addCallBlockingItem(CallBlockingItem("5", true))
        // Fills the user part to the cap; the two provisioned entries above do not count towards
        // it.
        for (i in 0 until CallBlockingHelper.MAX_USER_ENTRIES_SIZE) {
            assertTrue(helper.addCallBlockingItem(CallBlockingItem("$i", false)))
        }
        assertFalse(helper.addCallBlockingItem(CallBlockingItem("11", false)))
        // A full user part refuses any further item, provisioned ones too.
        assertFalse(helper.addCallBlockingItem(CallBlockingItem("12", true)))
        // Removes the user's "5" but not the provisioned "5"; removing "100" finds no user entry
        // and changes nothing.
        helper.removeCallBlockingItem("5")
        helper.removeCallBlockingItem("100")
        assertEquals(listOf("100", "5"), helper.getProvisionableBlockedList().map { it.number })
        // One user entry removed from a full part leaves 9, so the cap is 10.
        assertEquals(9, helper.getBlockedListEntriesByUser().size)
        assertTrue(helper.shouldAddCallBlockingItem("5"))
    }
}
