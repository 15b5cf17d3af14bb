/*
 * Counts consecutive calls of proven quality and signals when the rating dialog should be shown.
 * initialize() subscribes to the call-quality stream only for debug or Android Market builds with
 * the prompt setting on. Each emission updates a counter kept in settings, so it survives
 * restarts. Reaching the threshold resets the counter and emits on the subject. A user answer
 * saves the current version as rated, and that stops counting for this version.
 */
package com.lanvino.common.modules.store

import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Counts calls of proven good quality and signals when the application rating dialog should be shown.
 */
class GoodReviewDriver(private val settings: ISettings<ESetting>, private val appVersion: String, private val callQualityObservable: Observable<GoodCallQualityProvenObservable.CallQuality>, private val isDebugMode: Boolean, private val appBaseLicenseType: EBaseLicenseType) {
    private var disposable: Disposable? = null

    private val LOG_TAG = "GoodReviewDriver"
    private val GOOD_CALLS_THRESHOLD = 5

    public fun initialize() {
        val featureEnabled = settings.getBool(ESetting.FeatureApplicationRaterPrompt)

        // Both parts must hold: the build condition and the feature setting. Otherwise disposable
        // stays null and no emission is ever handled.
        if ((isDebugMode || appBaseLicenseType == EBaseLicenseType.eAndroidMarket) && featureEnabled) {
            disposable = (callQualityObservable
                    .subscribe(
                            { callQuality -> handleCallQualityEmission(callQuality) },
                            { error -> CrashInDebug.with(LOG_TAG, error) }
                    ))
        } else {
            Log.d(LOG_TAG, "Not a play store build or feature disabled, no need to subscribe.")
        }
    }

    public fun shutdown() {
        // This does nothing when initialize() did not subscribe, because disposable is still null.
        disposable?.dispose()
    }

    private fun getCurrentNumberOfQualityProvenCalls() = settings.getInt(ESetting.AppRatingCallCounter)
    private fun setCurrentNumberOfQualityProvenCalls(value: Int) {
        settings.set(ESetting.AppRatingCallCounter, value)
    }

    private fun handleCallQualityEmission(callQuality: GoodCallQualityProvenObservable.CallQuality) {
        Log.d(LOG_TAG, "Call quality is " + callQuality)

        if (wasAppRatedByUser()) {
            Log.d(LOG_TAG, "Current version of the application is already rated.")
            return
        }
        Log.d(LOG_TAG, "Current number of quality proven calls is: " + getCurrentNumberOfQualityProvenCalls())
        // Any result other than Proven resets the counter, so only an unbroken run counts. For
        // example, four Proven calls followed by one other call leave the counter at 0.
        if (callQuality != GoodCallQualityProvenObservable.CallQuality.Proven) {
            setCurrentNumberOfQualityProvenCalls(0)
        } else {
            setCurrentNumberOfQualityProvenCalls(
                    getCurrentNumberOfQualityProvenCalls() + 1)
        }
        // With a threshold of 5, the fifth Proven call in a row raises the counter to 5. The
        // counter is then set back to 0 and one signal is emitted, so the prompt repeats every
        // five proven calls until the app is rated.
        if (getCurrentNumberOfQualityProvenCalls() >= GOOD_CALLS_THRESHOLD) {
            setCurrentNumberOfQualityProvenCalls(0)
            mPublishSubject.onNext(Object())
        }
    }

    /**
     * Rating is tracked per version string, so a different appVersion starts counting again.
     */
    public fun wasAppRatedByUser() = appVersion == settings.getStr(ESetting.AppVersionRated)

    private fun markAsRated() = settings.set(ESetting.AppVersionRated, appVersion)

    /**
     * Only subscribers that are already attached receive a signal; nothing is replayed. Being
     * serialized, onNext calls from different threads are delivered one at a time.
     */
    private val mPublishSubject = PublishSubject.create<Any>().toSerialized()
    public fun getShowAppRatingDialogObservable(): Observable<Any> = mPublishSubject

    public fun handleUserAction(userAction: UserAction) {
        Log.d(LOG_TAG, "User action: " + userAction)
        when (userAction) {
            GoodReviewDriver.UserAction.Rated -> {
                markAsRated()
                Log.i(LOG_TAG, "User decided to rate this application (version $appVersion)")
            }
            // WantsToBeReminded falls through to else and stores nothing, so counting goes on.
            GoodReviewDriver.UserAction.NotEnjoying -> markAsRated()
            GoodReviewDriver.UserAction.DoesNotWantToRate -> markAsRated()
            else -> {}
        }
    }

    enum class UserAction {
        NotEnjoying, Rated, DoesNotWantToRate, WantsToBeReminded
    }

}
