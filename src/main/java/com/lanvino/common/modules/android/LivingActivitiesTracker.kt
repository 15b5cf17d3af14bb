/*
 * Keeps a list of created, not yet destroyed activities and derives the app's foreground state
 * from their lifecycles, feeding it to BackgroundOrForegroundObservable. track registers the
 * callbacks and should be called once; until then the list stays empty. Start and resume report
 * Foreground directly. A stop recomputes the state from all living activities, so moving between
 * activities does not report Background. After shutDown, new activities are no longer added and
 * start or resume no longer report Foreground, but stops and destroys are still handled.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter
import com.lanvino.common.util.Log

class LivingActivitiesTracker(
    private val application: Application,
    private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable
) {
    private val mLivingActivities: MutableList<Activity>
    private var mShuttingDown = false

    /**
     * Returns the backing list itself, not a copy, so callers see later additions and removals.
     */
    fun getLivingActivities(): List<Activity> {
        return mLivingActivities
    }

    fun shutDown() {
        mShuttingDown = true
    }

    fun track() {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.d("LivingActivitiesTracker", "On activity created: " + activity.toString())
                if (mShuttingDown) return
                mLivingActivities.add(activity)
            }
            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                Log.d("LivingActivitiesTracker", "onActivityStarted: " + activity)
                if (mShuttingDown) return
                backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
            }

            override fun onActivityResumed(activity: Activity) {
                Log.d("LivingActivitiesTracker", "On activity resumed: " + activity.toString())
                if (mShuttingDown) return
                if (activity is AbstractActivity) {
                    AbstractActivity.setFocusedActivity(activity)
                }

                backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
            }


            // If another tracked activity is still at least STARTED when one stops, the result
            // stays Foreground and notify emits nothing. When no tracked activity is started,
            // Background is sent.
            override fun onActivityStopped(activity: Activity) {
                Log.d("LivingActivitiesTracker", "onActivityStopped: " + activity)
                //notify Background only when no tracked activity is at least started
                recalcBackgroundOrForegroundState()
                super.onActivityStopped(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.d("LivingActivitiesTracker", "onActivityDestroyed: " + activity.toString())
                mLivingActivities.remove(activity)
            }
        })
    }

    private fun recalcBackgroundOrForegroundState() {
        // Activities that are not LifecycleOwner are ignored, so if none qualify the result is
        // Background.
        val lifecycleOwnerList = getLivingActivities().filterIsInstance<LifecycleOwner>()
        val anyInForeground = lifecycleOwnerList
            .map { it.lifecycle.currentState }
            .any { it.isAtLeast(Lifecycle.State.STARTED) }
        if(anyInForeground) {
            backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
        } else {
            backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    init {
        mLivingActivities = ArrayList<Activity>()
    }
}
