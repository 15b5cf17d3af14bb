/*
 * Creates a LivingActivitiesTracker from the graph's application and its
 * backgroundOrForegroundObservable, and registers no shutdown action.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.LivingActivitiesTracker

internal object LivingActivitiesTrackerProvider : () -> LivingActivitiesTracker {
    override fun invoke() = with(BriaGraph) {
        LivingActivitiesTracker(
            application = application,
            backgroundOrForegroundObservable = backgroundOrForegroundObservable,
        )
    }
}
