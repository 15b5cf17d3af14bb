/*
 * Checks when GoodReviewDriver asks for an app rating. It counts runs of proven-quality calls from
 * the shared GoodCallQualityProvenObservable and stores the count in the AppRatingCallCounter
 * setting. Five proven calls in a row emit one prompt and reset the count, while a NotProven call
 * resets it without a prompt. The user's answer decides what happens next: asking to be reminded
 * keeps counting, while declining records the version as rated and stops counting until a driver
 * with a new version starts. Counting only happens with the rater feature on and the
 * eAndroidMarket licence type, unless the build is a debug build.
 */
package com.lanvino.common.modules.store

import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable.CallQuality.NotProven
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable.CallQuality.Proven
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app-rating prompt after five proven calls in a row. */
@RunWith(RobolectricTestRunner::class)
class GoodReviewDriverTest {
    private val settings = Settings.get(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = settings.destroy()

    // As the graph builds it: the application's settings and the app-wide call quality stream.
    private fun driver(version: String = "1.0", debug: Boolean = false, type: EBaseLicenseType = EBaseLicenseType.eAndroidMarket) =
        GoodReviewDriver(settings, version, GoodCallQualityProvenObservable.observable, debug, type).apply { initialize() }

    /**
     * Each quality value is pushed into the app-wide observable, which the current driver has
     * subscribed to.
     */
    private fun calls(vararg quality: GoodCallQualityProvenObservable.CallQuality) =
        quality.forEach { GoodCallQualityProvenObservable.publishValue(it) }

    private val count get() = settings.getInt(ESetting.AppRatingCallCounter)

    @Test
    fun fiveProvenCallsInARowPromptOnceUntilRated() {
        settings.set(ESetting.FeatureApplicationRaterPrompt, true)
        val driver = driver()
        val prompts = driver.getShowAppRatingDialogObservable().test()
        // Four proven calls followed by NotProven bring the count back to 0 without a prompt.
        calls(Proven, Proven, Proven, Proven, NotProven)
        assertEquals(0, count)
        // Five in a row give exactly one prompt, and the count restarts from 0.
        calls(Proven, Proven, Proven, Proven, Proven)
        prompts.assertValueCount(1)
        assertEquals(0, count)
        calls(Proven, Proven, Proven)
        assertEquals(3, count)

        // A reminder request keeps counting, so one more call takes the count from 3 to 4.
        driver.handleUserAction(GoodReviewDriver.UserAction.WantsToBeReminded)
        calls(Proven)
        assertEquals(4, count)
        // Declining stores "1.0" as the rated version. Later calls leave the count at 4 and bring
        // no new prompt.
        driver.handleUserAction(GoodReviewDriver.UserAction.DoesNotWantToRate)
        assertEquals("1.0", settings.getStr(ESetting.AppVersionRated))
        calls(Proven, Proven)
        assertEquals(4, count)
        prompts.assertValueCount(1)
        driver.shutdown()

        // A new version is prompted again: the count kept while rated reaches five with one call.
        val next = driver("2.0")
        val nextPrompts = next.getShowAppRatingDialogObservable().test()
        calls(Proven)
        nextPrompts.assertValueCount(1)
        assertEquals(0, count)
        next.shutdown()
    }

    @Test
    fun nothingSubscribesWithTheFeatureOffOrAnotherLicenceType() {
        settings.set(ESetting.FeatureApplicationRaterPrompt, false)
        // With the feature off, a proven call leaves the count at 0.
        driver().also { calls(Proven) }.shutdown()
        assertEquals(0, count)

        settings.set(ESetting.FeatureApplicationRaterPrompt, true)
        // The eTrial and eFree licence types do not count either, so the count stays at 0.
        driver(type = EBaseLicenseType.eTrial).also { calls(Proven) }.shutdown()
        driver(type = EBaseLicenseType.eFree).also { calls(Proven) }.shutdown()
        assertEquals(0, count)
        // A debug build counts whatever its licence type.
        driver(debug = true, type = EBaseLicenseType.eFree).also { calls(Proven) }.shutdown()
        assertEquals(1, count)
    }
}
